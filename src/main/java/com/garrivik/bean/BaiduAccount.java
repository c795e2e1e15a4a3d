/*
 * Static helpers that read and write push-binding flags in the private "config" preferences and
 * stop the push service on logout.
 */
package com.garrivik.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.android.pushservice.PushManager;

/**
 * Push binding state, kept in the "config" preferences: "binded" holds the user id bound to
 * the push channel, "conflict" is set when the account was signed in elsewhere.
 */
public class BaiduAccount {

	private static SharedPreferences getConfig(Context context) {
		return context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * commit() writes synchronously, so the value is stored by the time the call returns.
	 */
	public static void bindUser(Context context, String uid) {
		getConfig(context).edit().putString("binded", uid).commit();
	}

	public static boolean isBindUser(Context context, String uid) {
		// uid must not be null. With nothing bound, the stored value is null and the result is
		// false.
		return uid.equals(getConfig(context).getString("binded", null));
	}

	public static boolean isConflict(Context context) {
		return getConfig(context).getBoolean("conflict", false);
	}

	public static void setConflict(Context context, boolean conflict) {
		getConfig(context).edit().putBoolean("conflict", conflict).commit();
	}

	public static void logout(Context context) {
		// Stops push work through the application context, then removes both keys in one commit.
		PushManager.stopWork(context.getApplicationContext());
		getConfig(context).edit().remove("binded").remove("conflict").commit();
	}
}
