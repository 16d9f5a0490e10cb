/*
 * Runnable that shows a short "Remove from Favorites" toast through the static appContext. It
 * needs a thread with a Looper, such as the UI thread.
 */
package com.zaltenor.zihome.service;

import android.widget.Toast;

final class RemoveFavoriteToast implements Runnable {
    final ZihomeServiceMainActivity activity;

    RemoveFavoriteToast(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Toast to notify that the favorite is deleted
     *
     */
    @Override
    public final void run() {
        Toast.makeText(ZihomeServiceMainActivity.appContext, "Remove from Favorites", Toast.LENGTH_SHORT).show();
    }
}
