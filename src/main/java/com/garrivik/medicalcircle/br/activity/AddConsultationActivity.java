/*
 * Lets the user start a free consultation by choosing a department from a resource list and typing
 * a question, then submits it to the server. `onClick` validates the chosen department and the
 * content, then `addData` sends `userId`, `et_content_str` and `ks_name` on a worker thread. The
 * worker posts one outcome to `myHandler`, and a 30-second `timeout` runnable can post first;
 * `isRequesting` decides whether the worker's later reply is still delivered. A reply of "1"
 * finishes with RESULT_OK, and "3" reports that no consultation quota is left. The department
 * label is updated through the same handler, with the CHOICE_KS message, or from another screen's
 * result in `onActivityResult`.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpPatientService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.ListDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 添加新的会诊
 */
public class AddConsultationActivity extends Activity implements View.OnClickListener {

	/**
	 * Private message code telling `myHandler` to copy `ks_name` into the department label.
	 */
	private static final int CHOICE_KS = 0x3;

	private Button back_button, sub_button, right_button;
	private TextView tv_ks;
	private EditText et_content;
	/**
	 * Trimmed content captured when submit is pressed; the worker thread reads this copy later.
	 */
	private String et_content_str;
	private ProgressDialog dialog; // 与服务端交互时的loading动画, 交互过程不可点击

	private String userId;
	private String ks_name;
	private ClientController controller;
	private boolean base;
	private boolean isRequesting = false;	// 是否处于请求状态
	/**
	 * Filled once in onCreate by `getDoctorKS`; `showMenuDialog` maps the tapped position back to
	 * an entry by the same index.
	 */
	private List<String> list_doc = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_consultation);
		controller = ClientController.getController(getApplicationContext());
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		// The "base" extra defaults to false and only controls whether the right button is shown.
		base = getIntent().getBooleanExtra("base", false);
		initViews();
		setListener();
		getDoctorKS();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		sub_button = (Button) findViewById(R.id.sub_button);
		tv_ks = (TextView) findViewById(R.id.tv_ks);
		et_content = (EditText) findViewById(R.id.ed_content);
		right_button = (Button) findViewById(R.id.right_button);
		if (base) {
			right_button.setVisibility(View.VISIBLE);
		}
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		sub_button.setOnClickListener(this);
		tv_ks.setOnClickListener(this);
		right_button.setOnClickListener(this);
	}

	/**
	 * 提交数据 {@link AddConsultationActivity#addData}
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		case R.id.sub_button:
			et_content_str = et_content.getText().toString().trim();
			// A label still equal to the placeholder text means no department has been picked.
			if (tv_ks.getText().toString().trim().equals(getResources().getString(R.string.choice_ks))) {
				showToast(getResources().getString(R.string.choice_ks));
			} else {
				// Content that is empty or equal to the hint text counts as missing.
				if ("".equals(et_content_str) || et_content_str.equals(getResources().getString(R.string.add_consu_hint))) {
					showToast(getResources().getString(R.string.content_null));
				} else {
					addData();
				}
			}
			break;
		case R.id.tv_ks:
			showMenuDialog();
			break;
		case R.id.right_button:
			controller.goConsultationActivity(AddConsultationActivity.this, false);
			break;
		default:
			break;
		}
	}

	private void addData() { // 发起问诊请求
		if (NetworkUtils.isNetworkConnected(AddConsultationActivity.this)) { // 有网络
			isRequesting = true;
			// Here the timeout is scheduled before the loading dialog is shown, and the limit is
			// 30 s.
			myHandler.postDelayed(timeout, 30 * 1000L);
			getDefaultProgressDialog(getResources().getString(R.string.subing));
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000L);	// 等一秒再发起请求
						String result = HttpPatientService.addFreeConsult(userId, et_content_str, ks_name);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								// The value is read as a string for the handler and as an int for
								// the local check, e.g. "1" updates the stored consult record. Any
								// code-2 reply, including "3", is sent as MSG_SUCCESS and the
								// handler branches on the value.
								String res = obj.getJSONObject("result").getString("addFreeConsult");
								if (obj.getJSONObject("result").getInt("addFreeConsult") == 1) {
									// 提交成功后更新问诊记录
									ChatUtils.updateConsult(getApplicationContext(), userId, "0", 0, et_content_str);
								}
								msg.obj = res;
								msg.what = Globals.MSG_SUCCESS;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = Globals.MSG_EXCEPTION;
					}
					// When a timeout has already been handled, the flag is false and the reply is
					// dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else { // 没网络
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};

	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message, CHOICE_KS included, cancels the timeout and closes the loading
			// dialog, and `isRequesting` is reset after the switch.
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case CHOICE_KS:
				tv_ks.setText(ks_name);
				break;
			case Globals.MSG_NETWORK_ERROR:
				showToast(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case Globals.MSG_EXCEPTION:
				showToast(getString(R.string.contection_excption) + ((Exception)msg.obj).getMessage());
				break;
			case Globals.MSG_SUCCESS:
				// addFreeConsult=1表示提交成功
				String res = msg.obj.toString();
				if (res.equals("1")) {
					showToast(getResources().getString(R.string.sub_success));
					setResult(Activity.RESULT_OK);
					finish();
				} else if (res.equals("3")){ // 没有会诊额度
					showToast(getResources().getString(R.string.consulation_out));
				} else {
					showToast(getResources().getString(R.string.sub_failure));
				}
				break;
			case Globals.MSG_FAILURE:
				if (msg.obj != null) {
					showToast((String)msg.obj);
				}
				break;
			}
			isRequesting = false;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Branches on resultCode 1 rather than on the request code, taking the department name
		// from the "ks_name" extra.
		switch (resultCode) {
		case 1:
			ks_name = data.getExtras().getString("ks_name");
			System.out.println("ks_name22222---------->" + ks_name);
			tv_ks.setText(ks_name);
			break;
		default:
			break;
		}
	}

	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	private void showTipDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.new_consulitation_tip);
		builder.setMessage(R.string.new_consulitation_tip_message);
		builder.setNegativeButton(R.string.immediately_consulting, null);
		builder.setPositiveButton(R.string.perfect_information, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				controller.goUserInfoActivity(AddConsultationActivity.this);
			}
		});
		builder.show();
	}

	/**
	 * <p>显示请求时的loading动画
	 *
	 * @param: msg	显示的内容
	 */
	private void getDefaultProgressDialog(String msg) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		// Left cancelable, so the back key cancels it and removes the timeout, but `isRequesting`
		// stays true and the worker's reply is still shown.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	private void showMenuDialog() {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.choice_ks);
		// Items are added in list order, so `which` in the click listener indexes the same entry.
		for (int i = 0; i < list_doc.size(); i++) {
			builder.addItem(list_doc.get(i).toString());
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ks_name = list_doc.get(which).toString();
				System.out.println("ks_name-------->" + ks_name);
				// The label is set through the handler on the main thread rather than directly in
				// the listener.
				myHandler.sendEmptyMessage(CHOICE_KS);
			}
		});
		builder.show();
	}

	/**
	 * 获取科室名称
	 */
	private void getDoctorKS() {
		// Copies every department from the resource array except the literal entry "无".
		String[] array = getResources().getStringArray(R.array.departments_and_professional);
		for (String temp : array) {
			if (!temp.equals("无")) {
				list_doc.add(temp);
			}
		}
		System.out.println("list_doc.size()-------------->" + list_doc.size());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press finishes the activity; the event is still passed
		// to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
