/*
 * Logs in on a worker thread while a dialog that cannot be canceled blocks the screen. The
 * server's answer counts as success only if code is 2 and logincode is 1. The worker saves the
 * user to "config" before it sends the message. The handler always closes the dialog, then either
 * starts the receive service and opens the main screen, or toasts the failure text carried in
 * msg.obj.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.medicalcircle.br.Globals;
import com.garrivik.medicalcircle.br.R;
import com.garrivik.service.ClientController;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.JsonUtils;

import org.json.JSONObject;

/**
 * Login with account (mobile) and password. On success the user is saved in "config", the
 * message service starts and the main screen opens.
 */
public class LoginActivity extends BaseNotifActivity implements View.OnClickListener {

	private EditText accountEdit, passwordEdit;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		accountEdit = (EditText) findViewById(R.id.account);
		passwordEdit = (EditText) findViewById(R.id.password);
		findViewById(R.id.login_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the login button has this listener, so every click here is a login attempt. Both
		// fields are trimmed before the empty check.
		final String account = accountEdit.getText().toString().trim();
		final String password = passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			toast(getString(R.string.login_null));
			return;
		}
		// Not cancelable, so the dialog stays until the handler dismisses it.
		dialog = ProgressDialog.show(this, null, getString(R.string.logining), false, false);
		new Thread() {
			public void run() {
				// The default is a failure with the "cannot connect" text, which covers a null or
				// empty response.
				Message msg = handler.obtainMessage(Globals.MSG_FAILURE, getString(R.string.cannot_connection_server));
				try {
					String json = HttpUserService.login(account, password);
					if (!TextUtils.isEmpty(json)) {
						JSONObject jo = new JSONObject(json);
						if (jo.getInt("code") == 2) {
							JSONObject result = jo.getJSONObject("result");
							// The user object sits in a second "result" nested inside the outer
							// "result".
							if (JsonUtils.getJSONInt(result, "logincode", 0) == 1) {
								// This is saved on the worker before the message is sent, so
								// "userid" is already stored when the main screen opens.
								save(account, result.getJSONObject("result"));
								msg.what = Globals.MSG_SUCCESS;
							} else {
								msg.obj = getString(R.string.login_failure);
							}
						} else {
							msg.obj = jo.getString("desc");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Exceptions become failure text too, so the handler only ever sees
					// MSG_SUCCESS or MSG_FAILURE.
					msg.obj = getString(R.string.contection_excption) + e.getMessage();
				}
				// The message is always sent, so the dialog is always dismissed.
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void save(String account, JSONObject user) {
		// commit writes at once. ChatDetailActivity and CheckListActivity read "userid" back from
		// the same "config" file.
		getSharedPreferences("config", MODE_PRIVATE).edit()
				.putString("userid", JsonUtils.getJSONString(user, "id"))
				.putString("nickname", JsonUtils.getJSONString(user, "name"))
				.putString("headimg", JsonUtils.getJSONString(user, "imgurl"))
				.putString("mobile", JsonUtils.getJSONString(user, "mobile"))
				.putString("username", JsonUtils.getJSONString(user, "username"))
				.putString("height", JsonUtils.getJSONString(user, "height"))
				.putString("account", account)
				.commit();
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dialog.dismiss();
			if (msg.what == Globals.MSG_SUCCESS) {
				ClientController controller = ClientController.getController(getApplicationContext());
				// The receive service starts before the main screen opens and this screen
				// finishes.
				controller.startReceiveService();
				controller.goMainActivity(LoginActivity.this);
				finish();
			} else {
				toast((String) msg.obj);
			}
		}
	};
}
