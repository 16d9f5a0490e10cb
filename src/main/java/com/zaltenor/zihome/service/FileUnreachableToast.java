/*
 * Runnable that shows a short "File unreachable" toast through the static appContext. It needs a
 * Looper thread, such as the UI thread.
 */
package com.zaltenor.zihome.service;

import android.widget.Toast;

final class FileUnreachableToast implements Runnable {
    final ZihomeServiceMainActivity activity;

    FileUnreachableToast(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Toast when File is unreachable
     */
    @Override
    public final void run() {
        Toast.makeText(ZihomeServiceMainActivity.appContext, "File unreachable", Toast.LENGTH_SHORT).show();
    }
}
