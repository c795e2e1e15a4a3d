package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.Random;

/**
 * Stand-in for the Baidu push Android SDK's manager (com.baidu.android.pushservice.PushManager),
 * which no registry serves. It plays the push service inside the app: startWork binds the app to
 * a channel for the api key and answers with the bind broadcast (app id, user id, channel id);
 * stopWork ends the work; while work runs, deliverMessage hands a pushed message to the app's
 * receiver as the message broadcast. Tests call deliverMessage to push.
 */
public class PushManager {
	private static boolean working = false;
	private static String apiKey;
	private static String userId;
	private static String channelId;

	public static synchronized void startWork(Context context, int loginType, String key) {
		if (userId == null) {
			Random random = new Random();
			userId = String.valueOf(1000000000L + Math.abs(random.nextInt()));
			channelId = String.valueOf(3000000000L + Math.abs(random.nextInt()));
		}
		apiKey = key;
		working = true;
		send(context, bindIntent());
	}

	public static synchronized void stopWork(Context context) {
		working = false;
	}

	/** Delivers one pushed message to the app's receiver; false when no push work runs. */
	public static synchronized boolean deliverMessage(Context context, String message) {
		if (!working) {
			return false;
		}
		Intent it = new Intent(PushConstants.ACTION_MESSAGE);
		it.putExtra(PushConstants.EXTRA_PUSH_MESSAGE, message);
		it.putExtra(PushConstants.EXTRA_CUSTOM_CONTENT, "");
		send(context, it);
		return true;
	}

	private static Intent bindIntent() {
		Intent it = new Intent(PushConstants.ACTION_RECEIVE);
		it.putExtra(PushConstants.EXTRA_METHOD, PushConstants.METHOD_BIND);
		it.putExtra(PushConstants.EXTRA_ERROR_CODE, 0);
		it.putExtra(PushConstants.EXTRA_APP_ID, String.valueOf(Math.abs(apiKey.hashCode())));
		it.putExtra(PushConstants.EXTRA_USER_ID, userId);
		it.putExtra(PushConstants.EXTRA_CHANNEL_ID, channelId);
		return it;
	}

	private static void send(Context context, Intent it) {
		it.setPackage(context.getPackageName());
		context.sendBroadcast(it);
	}
}
