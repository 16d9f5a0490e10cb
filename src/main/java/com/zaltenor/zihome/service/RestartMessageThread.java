/*
 * Shows restart notices from its own thread. It picks texts from resources depending on whether
 * the activity flags a restart as needed, logs them, and shows them as long toasts.
 */
package com.zaltenor.zihome.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

final class RestartMessageThread extends Thread {
    final ZihomeServiceMainActivity activity;
    private final String notice;

    RestartMessageThread(ZihomeServiceMainActivity mainActivity, String notice) {
        this.activity = mainActivity;
        this.notice = notice;
    }

    @Override
    public final void run() {
        String msg = null;
        String msgtoast = null;
        Log.e("Zihome", ">doOneDelayedRestart displays msg!");
        // When a restart is needed, the two texts come from different resources, so two different
        // toasts are shown.
        if (this.activity.restartNeeded) {
            msg = ZihomeServiceMainActivity.appContext.getResources().getString(R.string.restart_msg1);
            msg = msg + " (C code)";
            msgtoast = ZihomeServiceMainActivity.appContext.getResources().getString(R.string.restart_msg2);
        } else {
            msgtoast = ZihomeServiceMainActivity.appContext.getResources().getString(R.string.restart_msg3);
            // The source and notice are added in parentheses: source 'net' with notice 'x' gives
            // '...(net:x).'. The source is then cleared so the next notice does not repeat it.
            msgtoast = msgtoast + "(" + ZihomeServiceMainActivity.restartSource + ":" + this.notice + ").";
            ZihomeServiceMainActivity.restartSource = "";
            // On this path both variables hold the same text, so it is logged and shown twice.
            msg = msgtoast;
        }
        if (msg != null) {
            Log.e("Zihome", ">doOneDelayedRestart>" + msg);
        }
        if (msgtoast != null) {
            Log.e("Zihome", ">doOneDelayedRestart>" + msgtoast);
        }
        // The looper must be prepared before Toast.makeText, because a toast needs a looper on the
        // thread that creates it.
        Looper.prepare();
        if (msg != null) {
            Toast.makeText(this.activity.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
        if (msgtoast != null) {
            Toast.makeText(this.activity.getApplicationContext(), msgtoast, Toast.LENGTH_LONG).show();
        }
        // Runs this thread's queue so the toasts can be shown, then quits once their time is over,
        // so run() returns.
        new Handler().postDelayed(Looper.myLooper()::quitSafely, 7000);
        Looper.loop();
    }
}
