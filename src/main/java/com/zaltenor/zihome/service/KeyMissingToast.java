/*
 * Runnable that shows a short "Key doesn't exist" toast through the static appContext. Like any
 * toast, it needs a Looper thread such as the UI thread.
 */
package com.zaltenor.zihome.service;

import android.widget.Toast;

final class KeyMissingToast implements Runnable {
    final ZihomeServiceMainActivity activity;

    KeyMissingToast(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Key doesn't exist
     *
     */
    @Override
    public final void run() {
        Toast.makeText(ZihomeServiceMainActivity.appContext, "Key doesn't exist", Toast.LENGTH_SHORT).show();
    }
}
