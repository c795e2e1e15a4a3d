/*
 * Shared QQ login constants: the authorization scope and the app id.
 */
package com.tencent.sdk;

public interface QQConstants {
	/**
	 * QQ授权登录的id和scope
	 */
	public final static String SCOPE = "get_user_info,get_simple_userinfo";
	public final static String AppId = "YOUR_QQ_APP_ID";//获取APPID

}
