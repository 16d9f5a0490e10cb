package com.zaltenor.zihome.service;

import android.widget.Toast;

final class OnlineLinkToast implements Runnable {
    final ZihomeServiceMainActivity activity;

    OnlineLinkToast(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Toast to notify that online links cannot be added to favorites
     *
     */
    @Override
    public final void run() {
        // Shown through the static app context; the activity reference is not used for it.
        Toast.makeText(ZihomeServiceMainActivity.appContext, "Cannot add online links", Toast.LENGTH_SHORT).show();
    }
}
