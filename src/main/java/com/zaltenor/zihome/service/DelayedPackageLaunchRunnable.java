/*
 * Runnable that logs an info line and then asks the activity's launchPackage to start the package
 * whose name is written in the code below.
 */
package com.zaltenor.zihome.service;

import android.util.Log;

final class DelayedPackageLaunchRunnable implements Runnable {
    final ZihomeServiceMainActivity activity;

    DelayedPackageLaunchRunnable(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Log.i("Zihome", "Post Delayed com.zodianet.zas");
        activity.launchPackage("com.zodianet.zas");
    }
}
