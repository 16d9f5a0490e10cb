/*
 * Runnable that logs and then posts a request naming a fixed package string through the main
 * activity's static postRequest.
 */
package com.zaltenor.zihome.service;

import android.util.Log;

final class PostPartnerPackageTask implements Runnable {
    final ZihomeServiceMainActivity activity;

    PostPartnerPackageTask(ZihomeServiceMainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        Log.i("Zihome", "Post com.zodianet");
        ZihomeServiceMainActivity.postRequest("com.zodianet");
    }
}
