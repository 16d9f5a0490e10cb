/*
 * Calls the activity's restartProcess when run, so that call can be handed around as a task.
 */
package com.zaltenor.zihome.service;

final class MainActivityInitTask implements Runnable {

	final ZihomeServiceMainActivity activity;
       
    MainActivityInitTask(ZihomeServiceMainActivity activityArg) {
    	this.activity = activityArg;
	}

    @Override
    public final void run() {
    	activity.restartProcess();
	}
}
