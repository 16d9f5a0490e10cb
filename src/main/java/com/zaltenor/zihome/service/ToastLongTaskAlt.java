package com.zaltenor.zihome.service;

import android.widget.Toast;

final class ToastLongTaskAlt implements Runnable {
	private final String message;

    final ZihomeServiceMainActivity activity;
    
    ToastLongTaskAlt(ZihomeServiceMainActivity activityArg, String message) {
		this.activity = activityArg;
    	this.message = message;
	}
           
    @Override
    public final void run() {
        Toast.makeText(ZihomeServiceMainActivity.appContext, message, Toast.LENGTH_LONG).show();
	}
}
