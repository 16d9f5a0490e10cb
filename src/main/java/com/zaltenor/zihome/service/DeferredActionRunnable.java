/*
 * Runnable that calls the activity's exitWithDelay, so the call can be posted to a handler and run
 * later.
 */
package com.zaltenor.zihome.service;

final class DeferredActionRunnable implements Runnable {
    final ZihomeServiceMainActivity activity;

    DeferredActionRunnable(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.exitWithDelay();
    }
}
