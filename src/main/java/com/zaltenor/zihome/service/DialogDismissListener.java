/*
 * Click handler for the log dialog's button. It clears logDialogOpen, then calls the activity's
 * static helpers to dismiss the log dialog and refresh afterwards.
 */
package com.zaltenor.zihome.service;

import android.content.DialogInterface;

/**
 * onClick on message box
 */
final class DialogDismissListener implements DialogInterface.OnClickListener {
    final ZihomeServiceMainActivity activity;

    DialogDismissListener(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int buttonId) {
        // Cleared before the dismiss and refresh calls so that both of them see the dialog as
        // closed.
        activity.logDialogOpen = false;
        ZihomeServiceMainActivity.dismissLogDialog(activity);
        ZihomeServiceMainActivity.refreshAfterLog(activity);
    }
}
