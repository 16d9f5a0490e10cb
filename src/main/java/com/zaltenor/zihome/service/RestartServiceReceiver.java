/*
 * Starts NotifService with the application context on every broadcast this receiver gets, whatever
 * its action.
 */
package com.zaltenor.zihome.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RestartServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("Zihome", "RestartServiceReceiver onReceive");
		context.startService(new Intent(context.getApplicationContext(), NotifService.class));
	}

}
