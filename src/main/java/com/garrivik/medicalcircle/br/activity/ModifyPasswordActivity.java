/*
 * Lets the signed-in user change their password. validateInfo checks the three fields on the main
 * thread. doRequest then starts a worker thread that sends the stored user id with the old and new
 * password and posts one Message to defalutHandler. The handler closes the progress dialog and
 * either shows a toast or finishes the screen. A 20-second defalutTimeout races the worker, and
 * whichever reaches the handler first clears the timeout and sets isRequesting false, so a later
 * worker result is never posted.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseNotifActivity implements
		View.OnClickListener {
	private Button backBtn;
	private Button nextBtn;
	private EditText editText01;
	private EditText editText02;
	private EditText editText03;
	private String userId;
	private ProgressDialog dialog;
	/**
	 * Shared with the worker thread, which posts its result only while this is still true. It is
	 * cleared when the handler finishes a message or the dialog is cancelled.
	 */
	private boolean isRequesting = true;
	private String password;
	private String newPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		SharedPreferences sharedPref;
		sharedPref = getSharedPreferences("config", Context.MODE_PRIVATE);
		// Empty string when no user id is stored; the value is sent to the server unchanged.
		userId = sharedPref.getString("userid", "");
		initViews();
		setListeners();

	}

	// //////////////////////////////////////////////////////////////////////////
	// override Activity's methods
	// //////////////////////////////////////////////////////////////////////////
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back_button:
			finish();
			break;
		case R.id.next_button:
			if (validateInfo()) {
				doRequest();
			}
			break;
		default:
			break;
		}
	}

	// //////////////////////////////////////////////////////////////////////////
	// private
	// //////////////////////////////////////////////////////////////////////////
	private void initViews() {

		backBtn = (Button) findViewById(R.id.back_button);
		nextBtn = (Button) findViewById(R.id.next_button);
		editText01 = (EditText) findViewById(R.id.editText01);
		editText02 = (EditText) findViewById(R.id.editText02);
		editText03 = (EditText) findViewById(R.id.editText03);

	}

	private void setListeners() {

		backBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
	}

	/**
	 * Checks run in a fixed order, and only the first failing field gets an error, so one message
	 * shows at a time. For example, old "abc" with new "12345" fails the length rule (5 < 6)
	 * before the confirmation is compared. Also stores the trimmed old and new passwords in fields
	 * that the worker thread reads, so it must run before doRequest.
	 */
	private boolean validateInfo() {
		boolean qualified = false;

		password = editText01.getText().toString().trim();
		newPassword = editText02.getText().toString().trim();
		String newPassword2 = editText03.getText().toString().trim();

		if (TextUtils.isEmpty(password)) {
			editText01.setError(getResources().getString(R.string.pwd_null));
		} else if (TextUtils.isEmpty(newPassword)) {
			editText02.setError(getResources().getString(R.string.pwd_null));
		} else if (newPassword.length() < 6) {
			editText02.setError(getResources().getString(R.string.pwd_length_mid));
		} else if  (!newPassword.equals(newPassword2)) {
			editText03.setError(getResources().getString(R.string.pwd_not_match));
		} else {
			qualified = true;
		}

		return qualified;
	}

	/**
	 * show toast to user
	 * 
	 * @param text
	 */
	private void toastInfo(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * default progress Dialog of this activity
	 * 
	 * @param msg
	 * @param cancelable
	 */
	private void getDefalutProgressDialog(String msg, boolean cancelable) {
		// Replaces any earlier dialog reference. The cancel listener undoes the timeout and
		// request flag, though doRequest passes cancelable false.
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				defalutHandler.removeCallbacks(defalutTimeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}

	private void doRequest() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefalutProgressDialog(getString(R.string.modifing), false);
			// The timeout is armed before the thread starts, so a reply slower than 20000 ms
			// yields the timeout toast and the late reply is dropped.
			defalutHandler.postDelayed(defalutTimeout, 20000L);
			isRequesting = true;

			new Thread() {
				public void run() {
					// Starts as a failure carrying the cannot-connect text, so an empty reply
					// falls through with that message.
					Message msg = new Message();
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = Globals.MSG_FAILURE;
					try {
						String json = HttpUserService.modifyPassword(userId,password,newPassword);
						if (!TextUtils.isEmpty(json)) {
							JSONObject jo = new JSONObject(json);
							int op_code = jo.getInt("code");
							// Only code 2 carries a result object; for any other code the server's
							// desc text becomes the failure message.
							if ( op_code == 2) {
								JSONObject resultObj = jo.getJSONObject("result");
								// A missing changepsw key defaults to 1, so it counts as success.
								int changepsw = JsonUtils.getJSONInt(resultObj, "changepsw", 1);
								if (changepsw == 1) { //1是修改成功
									msg.what = Globals.MSG_SUCCESS;
								} else if (changepsw == 2) { //2是原始密码错误
									msg.obj = getString(R.string.old_password_error);
								} else { //未知错误
									msg.obj = getString(R.string.unknow_error);
								}
							} else {
								msg.obj = jo.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Catches network errors as well as JSON errors such as a missing code,
						// result or desc key. The toast shows the exception message appended to
						// the resource text.
						msg.obj = getString(R.string.contection_excption) + e.getMessage();
					}
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}
				}
			}.start();

		} else {
			// Offline, no thread, dialog or timeout is started; the handler still clears the
			// timeout and resets isRequesting.
			defalutHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	/**
	 * the handler of this activity
	 */
	private Handler defalutHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Runs for every message, the timeout message included, so each request produces only
			// one visible outcome.
			removeCallbacks(defalutTimeout);// remove timeout whatever

			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			switch (msg.what) {
			case Globals.MSG_NETWORK_ERROR: // no connection
				toastInfo(getString(R.string.no_connection));
				break;
			case Globals.MSG_TIME_OUT: // timeout
				toastInfo(getString(R.string.connection_timeout));
				break;
			case Globals.MSG_SUCCESS: // password modified
				toastInfo(getString(R.string.modify_success));
				// On success the screen closes right after the toast; failures leave the fields
				// for another try.
				finish();
				break;
			case Globals.MSG_FAILURE: // error message in msg.obj
				toastInfo((String) msg.obj);
				break;
			default:
				break;
			}

			isRequesting = false;// finished request

		}
	};

	/**
	 * the timeout
	 */
	private final Runnable defalutTimeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			defalutHandler.sendMessage(msg);
		}
	};

	/**
	 * Finishes on the first back press but still passes the key to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
