/*
 * On a dialog button click, opens the log dialog through the activity and then sets logDialogOpen
 * to true, whichever button was pressed.
 */
package com.zaltenor.zihome.service;

import android.content.DialogInterface;

final class DialogConfirmListener implements DialogInterface.OnClickListener {

	final ZihomeServiceMainActivity activity;
       
    DialogConfirmListener(ZihomeServiceMainActivity activityArg) {
    	this.activity = activityArg;
	}

    @Override
    public final void onClick(DialogInterface dialog, int id) {
    	activity.showLogDialog();
        activity.logDialogOpen = true;
    	
	}
}
