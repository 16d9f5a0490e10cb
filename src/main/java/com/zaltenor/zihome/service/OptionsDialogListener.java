/*
 * On a dialog click, opens the log dialog through the activity; unlike DialogConfirmListener, it
 * leaves logDialogOpen unchanged.
 */
package com.zaltenor.zihome.service;

import android.content.DialogInterface;

final class OptionsDialogListener implements android.content.DialogInterface.OnClickListener {

	final ZihomeServiceMainActivity activity;
       
    OptionsDialogListener(ZihomeServiceMainActivity activityArg) {
    	this.activity = activityArg;
	}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    	activity.showLogDialog();
	}
}
