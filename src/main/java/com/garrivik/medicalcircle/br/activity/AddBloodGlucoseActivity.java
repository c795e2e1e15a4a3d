/*
 * Offers only a static jump that starts this screen for a result, passing the target id and a
 * pre-fill value as extras.
 */
package com.garrivik.medicalcircle.br.activity;

import android.app.Activity;
import android.content.Intent;

import com.garrivik.base.BaseNotifActivity;
import com.garrivik.service.ClientController;

/**
 * Placeholder: a screen that the app opens but that this build does not hold yet.
 */
public class AddBloodGlucoseActivity extends BaseNotifActivity {

	/**
	 * Opens with REQUEST_ADD_RECORD, like AddBodyWeightActivity; the value extra pre-fills the reading.
	 */
	public static void jump(Activity activity, String targetId, String value) {
		Intent it = new Intent(activity, AddBloodGlucoseActivity.class);
		it.putExtra("id", targetId);
		it.putExtra("value", value);
		// The caller gets the outcome in onActivityResult under
		// ClientController.REQUEST_ADD_RECORD.
		activity.startActivityForResult(it, ClientController.REQUEST_ADD_RECORD);
	}
}
