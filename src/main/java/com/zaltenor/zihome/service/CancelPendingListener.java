package com.zaltenor.zihome.service;

import android.content.DialogInterface;

final class CancelPendingListener implements DialogInterface.OnClickListener {
    final ZihomeServiceMainActivity activity;

    CancelPendingListener(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * When NO button is pressed - stop all pending commands
     *
     * @param dialog dialog
     * @param which  int
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Passing null removes every queued callback and message, including a pending delayed
        // exit.
        activity.exitHandler.removeCallbacksAndMessages(null);
        activity.exitConfirmed = false;
        // bleManager may be null; pending commands are cancelled only when it exists.
        if (ZihomeServiceMainActivity.bleManager != null) ZihomeServiceMainActivity.bleManager.cancelPending();
    }
}
