/*
 * Download-ready callback. It checks the public Pictures directory for the named file, and if
 * drawing it succeeds, posts a PictureBitmapUpdater to the main handler. In every case it then
 * notifies the activity and sends DRAWHTTPREADY to the server.
 */
package com.zaltenor.zihome.service;

import android.os.Environment;

import java.io.File;

final class PictureReadyCallback implements HttpImageDownloader.ReadyCallback {
    final ZihomeServiceMainActivity activity;
    private final String fileName;
    private final String caption;

    PictureReadyCallback(final ZihomeServiceMainActivity activity, final String fileName, final String caption) {
        this.activity = activity;
        this.fileName = fileName;
        this.caption = caption;
    }

    /**
     * Callback for picture when ready
     */
    @Override
    public final void onReady() {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + fileName);
        // drawPicture is called only if the file exists, with the name and caption joined by a
        // space, for example "photo.png Hello". A false result skips the view update.
        if (file.exists())
            if (activity.drawPicture(fileName + " " + caption)) activity.mainHandler.post(new PictureBitmapUpdater(this));
        // These two steps run whether or not the file existed or was drawn, so the server gets the
        // ready line even then.
        ZihomeServiceMainActivity.onPictureReady(activity);
        ZihomeServiceMainActivity.server.sendText("DRAWHTTPREADY:ready\n");
    }
}
