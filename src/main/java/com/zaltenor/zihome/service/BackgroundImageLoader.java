/*
 * Runnable that decodes an image file into a bitmap and sets it as the background of a given
 * RelativeLayout. It picks the background setter by API level. The file is read on whatever thread
 * runs this, so posting it to the UI thread puts the decoding there too.
 */
package com.zaltenor.zihome.service;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.widget.RelativeLayout;

import java.io.File;

final class BackgroundImageLoader implements Runnable {
    final ZihomeServiceMainActivity activity;
    private final File imageFile;
    private final RelativeLayout container;

    BackgroundImageLoader(final ZihomeServiceMainActivity activity, final File imageFile, final RelativeLayout container) {
        this.activity = activity;
        this.imageFile = imageFile;
        this.container = container;
    }

    /**
     * Load external background image
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    @Override
    public final void run() {
        // Decodes the whole file at full size, with no sampling options.
        final Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        final BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        // API levels above JELLY_BEAN use setBackground. Older ones fall back to the deprecated
        // setBackgroundDrawable, which the annotations on run() silence.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) container.setBackground(drawable);
        else container.setBackgroundDrawable(drawable);
    }
}
