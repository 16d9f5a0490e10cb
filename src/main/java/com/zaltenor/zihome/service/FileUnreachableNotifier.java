/*
 * Runnable that shows a short "File unreachable" toast through the static appContext when posted
 * to the UI thread.
 */
package com.zaltenor.zihome.service;

import android.widget.Toast;

final class FileUnreachableNotifier implements Runnable {
    final ZihomeServiceMainActivity activity;

    FileUnreachableNotifier(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(ZihomeServiceMainActivity.appContext, "File unreachable", Toast.LENGTH_SHORT).show();
    }
}
