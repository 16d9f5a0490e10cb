package com.zaltenor.zihome.service;

import android.content.DialogInterface;

final class ConfirmActionListener implements DialogInterface.OnClickListener {
    final ZihomeServiceMainActivity activity;

    ConfirmActionListener(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * When YES button is pressed
     *
     * @param dialog dialog
     * @param which  int
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Starts the delayed exit; which button fired is not checked.
        activity.exitWithDelay();
    }
}
