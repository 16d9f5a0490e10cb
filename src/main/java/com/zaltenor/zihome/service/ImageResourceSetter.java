/*
 * Runnable that holds an ImageView and a drawable resource id captured at construction. When run,
 * it sets that resource as the view's image, so the update happens on whichever thread runs it,
 * such as a UI handler.
 */
package com.zaltenor.zihome.service;

import android.widget.ImageView;

final class ImageResourceSetter implements Runnable {
    final ZihomeServiceMainActivity activity;
    private final ImageView imageView;
    private final int resourceId;

    ImageResourceSetter(final ZihomeServiceMainActivity activity, final ImageView imageView, final int resourceId) {
        this.activity = activity;
        this.imageView = imageView;
        this.resourceId = resourceId;
    }

    @Override
    public final void run() {
        imageView.setImageResource(resourceId);
    }
}
