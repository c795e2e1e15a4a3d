package com.garrivik.service;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.garrivik.thread.BindBaiduAccountThread;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.LogUtils;

/**
 * 百度推送的接收者：绑定成功后把推送帐号提交到服务器，收到的消息交给ChatUtils处理
 */
public class PushReceiver extends PushMessageReceiver {
	public static final String TAG = PushReceiver.class.getSimpleName();

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId,
			String channelId, String requestId) {
		LogUtils.d(TAG, "onBind errorCode=" + errorCode + " userId=" + userId + " channelId=" + channelId);
		if (errorCode == 0) {
			new BindBaiduAccountThread(context, appid, userId, channelId).start();
		}
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		LogUtils.d(TAG, "onMessage message=" + message);
		ChatUtils.processMessage(context, message);
	}
}
