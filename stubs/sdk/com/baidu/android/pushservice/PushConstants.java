package com.baidu.android.pushservice;

/**
 * Stand-in for the Baidu push Android SDK's constants (com.baidu.android.pushservice.PushConstants),
 * which no registry serves: the login type and the broadcast actions and extras that the stand-in
 * push service (PushManager) sends to the app's receiver (PushMessageReceiver).
 */
public class PushConstants {
	public static final int LOGIN_TYPE_API_KEY = 0;

	static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	static final String EXTRA_METHOD = "method";
	static final String METHOD_BIND = "method_bind";
	static final String EXTRA_ERROR_CODE = "error_msg";
	static final String EXTRA_APP_ID = "app_id";
	static final String EXTRA_USER_ID = "user_id";
	static final String EXTRA_CHANNEL_ID = "channel_id";
	static final String EXTRA_PUSH_MESSAGE = "message_string";
	static final String EXTRA_CUSTOM_CONTENT = "custom_content";
}
