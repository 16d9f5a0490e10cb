/*
 * Shows a short toast saying the voice recognizer is not present, using the static application
 * context.
 */
package com.zaltenor.zihome.service;

import android.widget.Toast;

final class VoiceMissingToast implements Runnable {

	final ZihomeServiceMainActivity activity;
       
    VoiceMissingToast(ZihomeServiceMainActivity activityArg) {
    	this.activity = activityArg;
	}

    @Override
    public final void run() {
    	Toast.makeText(ZihomeServiceMainActivity.appContext, "Voice recognizer not present",Toast.LENGTH_SHORT).show();
	}
}
