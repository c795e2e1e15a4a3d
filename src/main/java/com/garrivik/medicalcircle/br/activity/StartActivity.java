package com.garrivik.medicalcircle.br.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.service.ClientController;

/**
 * The launcher: for a user saved under "userid" starts the message service and opens the main
 * screen, else the login screen; then finishes.
 */
public class StartActivity extends BaseNotifActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		if (TextUtils.isEmpty(userId)) {
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			ClientController controller = ClientController.getController(getApplicationContext());
			controller.startReceiveService();
			controller.goMainActivity(this);
		}
		finish();
	}
}
