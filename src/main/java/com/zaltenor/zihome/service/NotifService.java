/*
 * Returns START_STICKY, so the system recreates the service after killing it. On destroy, it
 * broadcasts an explicit intent aimed at RestartServiceReceiver.
 */
package com.zaltenor.zihome.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Background service started by the app and by RestartServiceReceiver; once stopped, it asks the
 * receiver to start it again.
 */
public class NotifService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("Zihome", "NotifService started");
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		sendBroadcast(new Intent(this, RestartServiceReceiver.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; only started use works.
		return null;
	}
}
