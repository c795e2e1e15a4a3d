package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Stand-in for the Sina Weibo SDK's AccessTokenKeeper, which no registry serves. Weibo sign-in
 * is not part of this build, so no token is ever kept: the token read is never valid.
 */
public class AccessTokenKeeper {

	public static Oauth2AccessToken readAccessToken(Context context) {
		return new Oauth2AccessToken();
	}

	public static void clear(Context context) {
	}
}
