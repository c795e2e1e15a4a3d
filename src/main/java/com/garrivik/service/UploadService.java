package com.garrivik.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garrivik.bean.UploadTask;
import com.garrivik.thread.UploadThread;

/**
 * 上传附件：取出 "data" 里的 UploadTask，交给 UploadThread 上传后发送消息。
 */
public class UploadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		UploadTask task = (UploadTask) intent.getSerializableExtra("data");
		new UploadThread(getApplicationContext(), task).start();
		return START_NOT_STICKY;
	}
}
