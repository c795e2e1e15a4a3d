package com.garrivik.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.garrivik.utils.CommonUtils;

/**
 * Keeps the message channel open while a user is logged in.
 */
public class ReceiveService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
		// 开启百度推送
		PushManager.startWork(getApplicationContext(), PushConstants.LOGIN_TYPE_API_KEY,
				CommonUtils.getMetaValue(this, "push_api_key"));
	}

	@Override
	public void onDestroy() {
		// 停止百度推送
		PushManager.stopWork(getApplicationContext());
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
