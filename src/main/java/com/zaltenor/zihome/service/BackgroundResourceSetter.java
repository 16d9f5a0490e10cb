/*
 * Runnable that sets the given RelativeLayout's background to the app_background drawable resource
 * when run, for example from a handler.
 */
package com.zaltenor.zihome.service;

import android.widget.RelativeLayout;

final class BackgroundResourceSetter implements Runnable {
    final ZihomeServiceMainActivity activity;
    private final RelativeLayout container;

    BackgroundResourceSetter(final ZihomeServiceMainActivity activity, final RelativeLayout container) {
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final void run() {
        container.setBackgroundResource(R.drawable.app_background);
    }
}
