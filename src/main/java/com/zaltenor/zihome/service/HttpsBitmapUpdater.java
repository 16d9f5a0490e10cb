/*
 * Runnable that shows the static overlayBitmap in the activity's overlayView. If the bitmap has
 * not been set, it logs an error instead.
 */
package com.zaltenor.zihome.service;

import android.util.Log;

final class HttpsBitmapUpdater implements Runnable {
    final ZihomeServiceMainActivity activity;

    HttpsBitmapUpdater(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Replace image resource by bitmap
     */
    @Override
    public final void run() {
        // The static field is read when this runs, so it shows whichever bitmap was stored last
        // before that moment.
        if (ZihomeServiceMainActivity.overlayBitmap == null) {
            Log.e("Zihome", "drawHttps bitmapPaint null");
        } else {
            activity.overlayView.setImageBitmap(ZihomeServiceMainActivity.overlayBitmap);
        }
    }
}
