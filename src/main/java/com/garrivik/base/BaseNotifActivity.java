/*
 * Base activity whose lifecycle hooks report each screen's start, stop and destruction to
 * BackgroundNotification, and which offers a short toast helper.
 */
package com.garrivik.base;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.garrivik.download.BackgroundNotification;

/**
 * Base of the app's screens: each one is tracked by BackgroundNotification, which shows the
 * "running" notification when the app goes to the background.
 */
public class BaseNotifActivity extends FragmentActivity {

	@Override
	protected void onStart() {
		super.onStart();
		// Becoming visible cancels both the background notification and the message notification.
		BackgroundNotification.cancelBackgroudNotificationIf(this);
		BackgroundNotification.cancelMsgNotificationIf(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// isFinishing is passed so that a screen that is closing can be told apart from one that
		// is merely hidden.
		BackgroundNotification.showBackgroudNotificationIf(this, isFinishing());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BackgroundNotification.removeActivityFromRemainList(this);
	}

	/**
	 * Short toast helper, used by adapters such as MessageAdapter through their host activity.
	 */
	public void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
}
