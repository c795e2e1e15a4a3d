/*
 * Lets the user record a body-weight reading and upload it with the height saved in the "config"
 * preferences as a type-5 check record. `jump` starts it for a result; the user edits the weight
 * through an input dialog, and the bottom button validates the weight and height before calling
 * `doRequest`. `doRequest` calls the server on a worker thread and posts one outcome message to
 * `myHandler` on the main thread, racing a 20-second `timeout` runnable. The `isRequesting` flag,
 * shared by the worker, the timeout and the handler, lets only the first of those outcomes reach
 * the user. On success the activity returns a `CheckItem` to its caller and finishes.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.bean.CheckItem;
import com.garrivik.medicalcircle.br.CommonApp;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.InputDialog;

import org.json.JSONObject;

/**
 * 体重录入
 */
public class AddBodyWeightActivity extends BaseNotifActivity implements View.OnClickListener {

	private static String TAG = "AddBodyWeightActivity";

	private Button bottom_button, back_button;
	private LinearLayout layout01, layout02;
	private TextView textView01, textView02;
	private ClientController controller;

	private String targetId;
	/**
	 * Raw weight text exactly as typed or passed in, e.g. "72.5"; this string, not a parsed
	 * number, is uploaded and returned.
	 */
	private String weight;
	private String userId;

	/**
	 * True only between onResume and onPause, so `showToast` drops messages that arrive while the
	 * screen is in the background.
	 */
	private boolean isResume = false;

	private ProgressDialog dialog; // 与服务端交互时的loading动画, 交互过程不可点击

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_body_weight);
		CommonApp.getInstance().addActivity(this);
		controller = ClientController.getController(getApplicationContext());

		// Extras written by `jump`; "value" preloads an existing weight so the form opens filled
		// in.
		targetId = getIntent().getStringExtra("id");
		weight = getIntent().getStringExtra("value");
		// Falls back to "" when no user id has been saved.
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");

		initViews();
		setListener();
	}

	private void initViews() {
		bottom_button = (Button) findViewById(R.id.bottom_button);
		back_button = (Button) findViewById(R.id.back_button);
		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);

		// Shows the current time using `fromMilliseconds2`, while the upload and the returned item
		// use `fromMilliseconds`.
		textView01.setText(TimeUtils.fromMilliseconds2(System.currentTimeMillis()));
		if (!TextUtils.isEmpty(weight)) {
			textView02.setText(weight + "kg");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a press finishes; auto-repeat events do not, and the event is
		// still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.layout02:
			showInputDialog(weight);
			break;
		case R.id.bottom_button:
			if (TextUtils.isEmpty(weight)) {
				toast(getString(R.string.please_entry_weight));
				break;
			}

			String height = getHeight();
			// Height must already be saved and valid; otherwise the tip dialog offers to open the
			// user-info screen instead of uploading.
			if (checkHeight(height)) {
				doRequest(weight, height);
			} else {
				showTipDialog();
			}
			break;
		}
	}

	private void showInputDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.weight);
		builder.setMessage(text);
		builder.setHitMessage(R.string.weight_hint);
		// Numeric keyboard with a decimal point and no sign key.
		builder.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String temp = ((InputDialog) dialog).getInput();
				if (TextUtils.isEmpty(temp)) {
					toast(getString(R.string.content_is_null));
				} else {
					float value;
					try {
						value = Float.parseFloat(temp);
					} catch (NumberFormatException e) {
						toast(getString(R.string.weight_error));
						return;
					}
					// Accepts 0 to 200 inclusive: "72.5" passes, while "250" shows the error and
					// leaves the dialog open, because dismiss runs only on the valid branch.
					if (value < 0 || value > 200) {
						toast(getString(R.string.weight_error));
					} else {
						dialog.dismiss();
						weight = temp;
						textView02.setText(weight + "kg");
					}
				}
			}
		});
		builder.show();
	}

	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		isResume = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isResume = false;
		super.onPause();
	}

	/**
	 * Set just before the worker starts and cleared after any handled message, so when a timeout
	 * at 20 s is handled first, a reply arriving later sees false and is not posted.
	 */
	private boolean isRequesting = false;
	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every outcome first cancels the pending timeout and closes the loading dialog.
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR:
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION:
				// `msg.obj` holds the Exception the worker caught.
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS:
				// 录入成功: 通知刷新数据
				showToast(getString(R.string.entry_success));
				Intent it = new Intent();
				// Rebuilds the submitted record for the caller, reading the height from
				// preferences again and stamping the time now, so the time can differ from the
				// upload by the length of the request.
				CheckItem item = new CheckItem();
				item.setType(5); // 指标类别
				item.setDate(TimeUtils.fromMilliseconds(System.currentTimeMillis())); // 指标提交时间
				item.setValue1(weight); // 指标值1
				item.setValue2(getHeight()); // 指标值2
				it.putExtra("data", item);
				setResult(Activity.RESULT_OK, it);
				finish();
				break;
			case Globals.MSG_FAILURE:
				// 出错
				if (msg.obj != null) {
					showToast((String)msg.obj);
				}
				break;
			}
			isRequesting = false;
		}
	};

	// 上传超时处理
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};

	private void setListener() {
		bottom_button.setOnClickListener(this);
		back_button.setOnClickListener(this);
		layout02.setOnClickListener(this);
	}

	private void doRequest(final String weight, final String height) {
		if (NetworkUtils.isNetworkConnected(this)) { // 有网络
			getDefaultProgressDialog(getString(R.string.saving), false);
			isRequesting = true;
			// The timeout is queued before the worker starts, so a hung request still ends the
			// loading state.
			myHandler.postDelayed(timeout, 20 * 1000L);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// Defaults to a failure with the "cannot connect" text, which is what the
					// handler gets when `addCheck` returns null.
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000L);
						String result = HttpPatientService.addCheck(userId, 5, TimeUtils.fromMilliseconds
								(System.currentTimeMillis()), weight, height, "");
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Code 2 means the server processed the call; `result.addCheck` equal
							// to 1 means the record was saved, and any other code reports the
							// server's "desc".
							if (obj.getInt("code") == 2) {
								if (obj.getJSONObject("result").getInt("addCheck") == 1) {
									msg.what = Globals.MSG_SUCCESS;
								} else {
									msg.obj = getString(R.string.entry_failure);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception, including malformed JSON, becomes MSG_EXCEPTION.
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// Without a network no dialog or timeout is created, so the handler only shows the
			// toast.
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		// `doRequest` passes false, so the back key cannot dismiss the loading dialog during a
		// request.
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	/* @return: true->dismissed loading-dialog, false->otherwise. */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	private String getHeight() {
		return getSharedPreferences("config", MODE_PRIVATE).getString("height", "");
	}

	/**
	 * Requires an integer from 1 to 299: "170" passes, while "170.5" (parse error), "0", "300" and
	 * "" fail.
	 */
	private boolean checkHeight(String height) {
		boolean re = false;
		if (!TextUtils.isEmpty(height)) {
			try {
				int h = Integer.parseInt(height);
				if (h > 0 && h < 300) {
					re = true;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return re;
	}

	private void showTipDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.height_tip1);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				controller.goUserInfoActivity(AddBodyWeightActivity.this);
			}
		});
		CustomDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Requests REQUEST_ADD_RECORD; on success the caller receives RESULT_OK with the `CheckItem`
	 * under "data".
	 */
	public static void jump(Activity activity, String targetId, String value) {
		Intent it = new Intent(activity, AddBodyWeightActivity.class);
		it.putExtra("id", targetId);
		it.putExtra("value", value);
		activity.startActivityForResult(it, ClientController.REQUEST_ADD_RECORD);
	}

}
