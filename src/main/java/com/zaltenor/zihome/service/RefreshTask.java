/*
 * Reapplies the activity's stored centralIconsState to the central icons through
 * setCentralIconState.
 */
package com.zaltenor.zihome.service;

final class RefreshTask implements Runnable {
	
    final ZihomeServiceMainActivity activity;
    
    RefreshTask(ZihomeServiceMainActivity activityArg) {
    		this.activity = activityArg;
		}
           
    @Override
    public final void run() {
		ZihomeServiceMainActivity.setCentralIconState(activity, activity.centralIconsState);
	}
}
