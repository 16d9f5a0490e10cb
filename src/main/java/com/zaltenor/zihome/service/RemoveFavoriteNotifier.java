/*
 * Runnable that shows a short "Remove from Favorites" toast through the static appContext when run
 * on the UI thread.
 */
package com.zaltenor.zihome.service;

import android.widget.Toast;

final class RemoveFavoriteNotifier implements Runnable {
    final ZihomeServiceMainActivity activity;

    RemoveFavoriteNotifier(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Toast.makeText(ZihomeServiceMainActivity.appContext, "Remove from Favorites", Toast.LENGTH_SHORT).show();
    }
}
