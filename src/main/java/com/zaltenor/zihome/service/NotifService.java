package com.zaltenor.zihome.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Background service started by RestartServiceReceiver; it stays until the system stops it.
 */
public class NotifService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("Zihome", "NotifService started");
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
