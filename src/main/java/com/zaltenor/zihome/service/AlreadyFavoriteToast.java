/*
 * Runnable that shows a short "Already in Favorites" toast through the static appContext. A toast
 * needs a thread with a Looper, so this runs on the UI thread.
 */
package com.zaltenor.zihome.service;

import android.widget.Toast;

final class AlreadyFavoriteToast implements Runnable {
    final ZihomeServiceMainActivity activity;

    AlreadyFavoriteToast(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Already in Favorites!
     *
     */
    @Override
    public final void run() {
        Toast.makeText(ZihomeServiceMainActivity.appContext, "Already in Favorites", Toast.LENGTH_SHORT).show();
    }
}
