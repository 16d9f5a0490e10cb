/*
 * Runnable that only sets the main activity's keyReady flag to true whenever it is run.
 */
package com.zaltenor.zihome.service;

final class EnableFlagTask implements Runnable {
    final ZihomeServiceMainActivity activity;

    EnableFlagTask(ZihomeServiceMainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.keyReady = true;
    }
}
