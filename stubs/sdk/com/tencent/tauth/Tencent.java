package com.tencent.tauth;

import android.content.Context;

/**
 * Stand-in for the Tencent QQ open SDK's sign-in entry (com.tencent.tauth.Tencent), which no
 * registry serves. QQ sign-in is not part of this build, so an instance never holds a session.
 */
public class Tencent {

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	/** No QQ session is ever signed in here. */
	public boolean isSessionValid() {
		return false;
	}

	public void logout(Context context) {
	}
}
