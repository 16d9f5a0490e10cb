/*
 * Runnable that shows a short "File unreachable" toast through the static appContext. A toast
 * needs a Looper, so this runs on the UI thread.
 */
package com.zaltenor.zihome.service;

import android.widget.Toast;

final class FileUnavailableToast implements Runnable {
    final ZihomeServiceMainActivity activity;

    FileUnavailableToast(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * File unreachable message
     *
     */
    @Override
    public final void run() {
        Toast.makeText(ZihomeServiceMainActivity.appContext, "File unreachable", Toast.LENGTH_SHORT).show();
    }
}
