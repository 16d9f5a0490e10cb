/*
 * Runnable that clears the activity's exitConfirmed flag and then runs its back-press handling.
 */
package com.zaltenor.zihome.service;

final class BackPressRunnable implements Runnable {
    final ZihomeServiceMainActivity activity;

    BackPressRunnable(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The flag is cleared before onBackPressed so that handler sees it as false.
        activity.exitConfirmed = false;
        activity.onBackPressed();
    }
}
