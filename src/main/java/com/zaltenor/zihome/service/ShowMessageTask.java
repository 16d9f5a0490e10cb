/*
 * A Runnable that shows its message in a long toast over its activity, meant to be posted to the
 * main thread.
 */
package com.zaltenor.zihome.service;

import android.app.Activity;
import android.widget.Toast;

final class ShowMessageTask implements Runnable {
    final Activity activity;
    private final String message;

    ShowMessageTask(final Activity activity, final String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
