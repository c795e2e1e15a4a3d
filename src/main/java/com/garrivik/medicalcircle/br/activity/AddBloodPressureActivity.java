/*
 * Builds the launch intent for the blood pressure entry screen. The target user id goes in extra
 * "id", and the two pre-filled readings go in "value1" and "value2".
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.content.Intent;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.service.ClientController;

/**
 * Placeholder: a screen that the app opens but that this build does not hold yet.
 */
public class AddBloodPressureActivity extends BaseNotifActivity {

	/**
	 * Opens with REQUEST_ADD_RECORD, like AddBodyWeightActivity; the two values pre-fill the
	 * systolic and diastolic pressure.
	 */
	public static void jump(Activity activity, String targetId, String value1, String value2) {
		Intent it = new Intent(activity, AddBloodPressureActivity.class);
		it.putExtra("id", targetId);
		it.putExtra("value1", value1);
		it.putExtra("value2", value2);
		// It is started for a result, so the caller's onActivityResult gets this request code back
		// when the screen finishes.
		activity.startActivityForResult(it, ClientController.REQUEST_ADD_RECORD);
	}
}
