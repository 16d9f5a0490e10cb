/*
 * Runnable posted by PictureReadyCallback that shows the static overlayBitmap in the owning
 * activity's overlayView. If the bitmap is null, it logs an error instead.
 */
package com.zaltenor.zihome.service;

import android.util.Log;

final class PictureBitmapUpdater implements Runnable {
    final PictureReadyCallback owner;

    PictureBitmapUpdater(final PictureReadyCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (ZihomeServiceMainActivity.overlayBitmap == null) {
            Log.e("tag", "bitmapPaint  null");
        } else {
            owner.activity.overlayView.setImageBitmap(ZihomeServiceMainActivity.overlayBitmap);
        }
    }
}
