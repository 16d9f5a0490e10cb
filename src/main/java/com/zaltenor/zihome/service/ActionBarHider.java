/*
 * Fetches the activity's action bar, stores it in activity.actionBar and hides it; a null bar is
 * stored but left alone.
 */
package com.zaltenor.zihome.service;

final class ActionBarHider implements Runnable {

	final ZihomeServiceMainActivity activity;
	
    ActionBarHider(ZihomeServiceMainActivity activityArg) {
    	this.activity = activityArg;
	}
           
    @Override
    public final void run() {
    	activity.actionBar = activity.getActionBar();
		if(activity.actionBar != null) {     			 
			activity.actionBar.hide();
		}
	}
}
