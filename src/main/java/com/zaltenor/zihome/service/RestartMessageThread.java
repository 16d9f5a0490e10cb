package com.zaltenor.zihome.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Worker thread that logs and toasts the delayed-restart message, with wording chosen by
 * restartNeeded.
 */
final class RestartMessageThread extends Thread {
    final ZihomeServiceMainActivity activity;
    private final String mode;

    RestartMessageThread(ZihomeServiceMainActivity mainActivity, String label) {
        this.activity = mainActivity;
        this.mode = label;
    }

    @Override
    public final void run() {
        String msg = null;
        String msgtoast = null;
        Log.e("Zihome", ">doOneDelayedRestart displays msg!");
        if (this.activity.restartNeeded) {
            msg = ZihomeServiceMainActivity.appContext.getResources().getString(R.string.restart_msg1);
            msg = new StringBuilder(String.valueOf(msg)).append(" (C code)").toString();
            msgtoast = ZihomeServiceMainActivity.appContext.getResources().getString(R.string.restart_msg2);
        } else {
            msgtoast = ZihomeServiceMainActivity.appContext.getResources().getString(R.string.restart_msg3);
            msgtoast = new StringBuilder(String.valueOf(msgtoast)).append("(").append(ZihomeServiceMainActivity.restartSource).append(":").append(this.mode).append(").")
                    .toString();
            // Cleared once it has gone into the message, so the next restart message does not
            // carry it.
            ZihomeServiceMainActivity.restartSource = "";
            msg = msgtoast;
        }
        if (msg != null) {
            Log.e("Zihome", ">doOneDelayedRestart>" + msg);
        }
        if (msgtoast != null) {
            Log.e("Zihome", ">doOneDelayedRestart>" + msgtoast);
        }
        // A Looper is prepared because Toast.makeText is called from this non-main thread.
        Looper.prepare();
        if (msg != null) {
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.activity.getApplicationContext(), msg, 1).show();
        }
        if (msgtoast != null) {
            Toast.makeText(this.activity.getApplicationContext(), msgtoast, 1).show();
        }
        // Runs this thread's queue so the toasts can be shown, then quits once their time is over,
        // so run() returns.
        new Handler().postDelayed(Looper.myLooper()::quitSafely, 7000);
        Looper.loop();
    }
}
