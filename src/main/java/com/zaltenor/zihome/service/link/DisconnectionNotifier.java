/*
 * Shows a dongle-disconnection warning as toasts on a dedicated looper thread and flags the main
 * activity for a restart. The message is built from two string resources placed around the
 * dongle's protocol name, and the advice text is picked by Android API level. The notice, the
 * restart source and the restart flag are then stored in static fields of
 * ZihomeServiceMainActivity.
 */
package com.zaltenor.zihome.service.link;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zaltenor.zihome.service.R;
import com.zaltenor.zihome.service.ZihomeServiceMainActivity;

final class DisconnectionNotifier extends Thread {
	final UsbDongleConnection dongle;

	DisconnectionNotifier(UsbDongleConnection dongle) {
		this.dongle = dongle;
	}

	@Override
	public final void run() {
		// Toast.makeText and new Handler() need a Looper on the calling thread; without this call
		// they throw a RuntimeException.
		Looper.prepare();
		String messageStart = dongle.context.getResources().getString(R.string.dongle_disconnection_a);
		String messageEnd = dongle.context.getResources().getString(R.string.dongle_disconnection_b);
		String advice;
		// API 21 and 22 get dongle_disconnection_d; every other level gets dongle_disconnection_c.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
				advice = dongle.context.getResources().getString(R.string.dongle_disconnection_d);
			} else {
				advice = dongle.context.getResources().getString(R.string.dongle_disconnection_c);
			}
		} else {
			advice = dongle.context.getResources().getString(R.string.dongle_disconnection_c);
		}

		// A null deviceType, or any protocol not listed below, keeps "UNKNOWN" in the message.
		String dongleName = "UNKNOWN";
		if (dongle.deviceType == RadioProtocol.RFMBUS) {
			dongleName = "RFMBUS";
		} else if (dongle.deviceType == RadioProtocol.RFPLAYER) {
			dongleName = "RFPLAYER";
		} else if (dongle.deviceType == RadioProtocol.RS232SERIAL) {
			dongleName = "RS232SERIAL";
		} else if (dongle.deviceType == RadioProtocol.RFXCOM) {
			dongleName = "RFXCOM";
		} else if (dongle.deviceType == RadioProtocol.ENOCEAN) {
			dongleName = "ENOCEAN";
		} else if (dongle.deviceType == RadioProtocol.ZWAVE) {
			dongleName = "ZWAVE";
		} else if (dongle.deviceType == RadioProtocol.TELEINFO) {
			dongleName = "TELEINFO";
		}

		// For a ZWAVE dongle this gives messageStart + " 'ZWAVE' " + messageEnd.
		String message = messageStart + " '" + dongleName + "' " + messageEnd;

		Toast.makeText(dongle.context, message, Toast.LENGTH_LONG).show();
		Toast.makeText(dongle.context, message, Toast.LENGTH_LONG).show();
		Toast.makeText(dongle.context, advice, Toast.LENGTH_LONG).show();

		ZihomeServiceMainActivity.pendingNotice = message + "\n" + advice;
		ZihomeServiceMainActivity.restartSource = "USB";
		ZihomeServiceMainActivity.pendingRestart = true;
		// Blocks until the looper quits, keeping this thread alive while the toasts show (three long
		// toasts, 3.5 s each), then ends.
		new Handler().postDelayed(Looper.myLooper()::quitSafely, 11000);
		Looper.loop();
	}
}
