package com.zaltenor.zihome.service;

final class AppInitTask implements Runnable {
	
	final ZihomeServiceMainActivity activity;
	
    AppInitTask(ZihomeServiceMainActivity activityArg) {
    	this.activity = activityArg;
	}
           
    @Override
    public final void run() {
    	ZihomeServiceMainActivity.bleManager = new BleConnection(ZihomeServiceMainActivity.appContext);
	}
}
