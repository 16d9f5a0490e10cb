/*
 * Runnable that calls the activity's static refreshUpgradeStatus for this activity, so the refresh
 * can be queued on a handler.
 */
package com.zaltenor.zihome.service;

final class RefreshRunnable implements Runnable {
    final ZihomeServiceMainActivity activity;

    RefreshRunnable(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ZihomeServiceMainActivity.refreshUpgradeStatus(activity);
    }
}
