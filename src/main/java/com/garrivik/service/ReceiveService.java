package com.garrivik.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the message channel open while a user is logged in.
 */
public class ReceiveService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
