/*
 * Opens the activity's options menu when the view it is attached to is clicked.
 */
package com.zaltenor.zihome.service;

import android.view.View;

final class MenuClickListener implements View.OnClickListener {
	
    final ZihomeServiceMainActivity activity;
    
    MenuClickListener(ZihomeServiceMainActivity activityArg) {
    		this.activity = activityArg;
		}
           
    @Override
    public final void onClick(View v) {
    	activity.openOptionsMenu();		
	}
}
