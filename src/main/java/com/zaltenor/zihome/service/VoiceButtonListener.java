/*
 * Click handler for the voice button. It logs the click and sends "push1" and a newline to the
 * server, but only on devices that are not Android TV and report a microphone.
 */
package com.zaltenor.zihome.service;

import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

final class VoiceButtonListener implements View.OnClickListener {
    final ZihomeServiceMainActivity activity;

    VoiceButtonListener(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    /**
     * Not Android TV - look for mic input
     *
     * @param v View object
     */
    @Override
    public final void onClick(final View v) {
        Log.i("Zihome", "Voice Button");
        // Both conditions must hold. On Android TV, or without the microphone feature, the click
        // is only logged.
        if (!ZihomeServiceMainActivity.androidTv && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            ZihomeServiceMainActivity.server.sendText("push1\n");
        }
    }
}
