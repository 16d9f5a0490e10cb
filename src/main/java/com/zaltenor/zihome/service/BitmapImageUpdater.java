/*
 * Runnable that puts the shared static overlayBitmap into the activity's overlayView. If no bitmap
 * is set, it logs an error and leaves the view unchanged.
 */
package com.zaltenor.zihome.service;

import android.util.Log;

final class BitmapImageUpdater implements Runnable {
    final ZihomeServiceMainActivity activity;

    BitmapImageUpdater(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * To update graphic bitmap
     */
    @Override
    public final void run() {
        // The static field is read at run time, so the view gets the bitmap stored last before
        // this runs, not the one present when it was posted.
        if (ZihomeServiceMainActivity.overlayBitmap == null) {
            Log.e("Zihome", "Draw Graphics bitmapPaint null");
        } else {
            activity.overlayView.setImageBitmap(ZihomeServiceMainActivity.overlayBitmap);
        }
    }
}
