package com.garrivik.medicalcircle.br.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.service.ClientController;

/**
 * The launcher: opens the main screen when a user is saved under "userid", else the login
 * screen, and finishes.
 */
public class StartActivity extends BaseNotifActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		if (TextUtils.isEmpty(userId)) {
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			ClientController.getController(getApplicationContext()).goMainActivity(this);
		}
		finish();
	}
}
