package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Baidu push Android SDK's receiver base class
 * (com.baidu.android.pushservice.PushMessageReceiver), which no registry serves. The app's receiver
 * extends it and is declared in the manifest for the two actions of PushConstants; this class turns
 * the push service's broadcasts into the bind and message callbacks.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {

	public abstract void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	@Override
	public final void onReceive(Context context, Intent intent) {
		if (PushConstants.ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent.getStringExtra(PushConstants.EXTRA_PUSH_MESSAGE),
					intent.getStringExtra(PushConstants.EXTRA_CUSTOM_CONTENT));
		} else if (PushConstants.ACTION_RECEIVE.equals(intent.getAction())
				&& PushConstants.METHOD_BIND.equals(intent.getStringExtra(PushConstants.EXTRA_METHOD))) {
			onBind(context, intent.getIntExtra(PushConstants.EXTRA_ERROR_CODE, 0),
					intent.getStringExtra(PushConstants.EXTRA_APP_ID),
					intent.getStringExtra(PushConstants.EXTRA_USER_ID),
					intent.getStringExtra(PushConstants.EXTRA_CHANNEL_ID), "");
		}
	}
}
