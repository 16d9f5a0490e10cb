/*
 * Creates a BleConnection on the application context and stores it in the static bleManager,
 * replacing any earlier one.
 */
package com.zaltenor.zihome.service;

final class AppInitTask implements Runnable {
	
	final ZihomeServiceMainActivity activity;
	
    AppInitTask(ZihomeServiceMainActivity activity) {
    	this.activity = activity;
	}
           
    @Override
    public final void run() {
    	ZihomeServiceMainActivity.bleManager = new BleConnection(ZihomeServiceMainActivity.appContext);
	}
}
