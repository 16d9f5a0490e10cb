/*
 * On click, sends push0 and a newline through the static server connection, but only while the
 * options menu is not active.
 */
package com.zaltenor.zihome.service;

import android.view.View;

final class PushButtonListener implements View.OnClickListener {

	final ZihomeServiceMainActivity activity;
	
    PushButtonListener(ZihomeServiceMainActivity activityArg) {
    	this.activity = activityArg;
		}
           
    @Override
    public final void onClick(View v) {
    	if(!activity.isOptionMenuActive()) {
    		ZihomeServiceMainActivity.server.sendText("push0\n");
    	}
	}
}
