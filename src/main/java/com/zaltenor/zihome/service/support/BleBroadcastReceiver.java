/*
 * Forwards each received broadcast intent to the server through the main activity, but only when
 * the activity's static context has been set.
 */
package com.zaltenor.zihome.service.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltenor.zihome.service.ZihomeServiceMainActivity;
import com.zaltenor.zihome.service.link.SerialConsole;

public class BleBroadcastReceiver extends BroadcastReceiver {

	Context appContext = ZihomeServiceMainActivity.appContext;
	private SerialConsole console = ZihomeServiceMainActivity.server;
	private String bleAddress = null;
	private String bleName = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		// appContext is copied when this receiver is constructed, so this check sees the
		// activity's state at that moment rather than at delivery.
		if( appContext != null )
			ZihomeServiceMainActivity.forwardToServer(intent);
	}

}
