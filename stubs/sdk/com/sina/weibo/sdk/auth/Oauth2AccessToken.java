package com.sina.weibo.sdk.auth;

/**
 * Stand-in for the Sina Weibo SDK's Oauth2AccessToken, which no registry serves: the token of a
 * build without Weibo sign-in, never valid.
 */
public class Oauth2AccessToken {

	public boolean isSessionValid() {
		return false;
	}
}
