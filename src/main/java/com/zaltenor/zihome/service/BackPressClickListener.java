/*
 * Dialog click handler that, for any button, runs the main activity's back-press handling as if
 * the user had pressed Back.
 */
package com.zaltenor.zihome.service;

import android.content.DialogInterface;

final class BackPressClickListener implements DialogInterface.OnClickListener {
    final ZihomeServiceMainActivity activity;

    BackPressClickListener(ZihomeServiceMainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.onBackPressed();
    }
}
