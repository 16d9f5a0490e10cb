package com.zaltenor.zihome.service.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.Log;

public class ZihomeBroadcastReceiver extends BroadcastReceiver {

    private Context context;
    private boolean forceLaunch;

    /**
     * Returns true only for a writable mount. Read-only and every other state count as not
     * mounted.
     */
    public static boolean isSdCardMounted() {
        boolean ret = false; // Assume failure.
        String state = Environment.getExternalStorageState();
        Log.d("Zihome", "sdIsCardMounted"+": "+"state: " + state);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            ret = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            ret = false;
        } else { // unmounted, nofs, missing, shared, bad_removal,
            // removing, shared
            ret = false;
        }

        return ret;
    }

    /**
     * Lifecycle method, called from the framework , means one of the watched intents that we registered for has fired.
     *  the intents this receiver will get depend on action defined in manifest or on filters defined in code if any
     * @param context - provided by the framework
     * @param intent - one of the possible system broadcasts
     */
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||  UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            // The monitor thread reads this field after onReceive has returned.
            this.context = context;
            Log.d("Zihome", " **********************************************************");
            Log.d("Zihome", " onReceive ACTION_BOOT_COMPLETED/ACTION_USB_DEVICE_ATTACHED");
            Log.d("Zihome", " **********************************************************");

            SharedPreferences prefs = context.getSharedPreferences("com.zaltenor.zihome.service.PrefsFile", Context.MODE_PRIVATE);
            Boolean autoStart = prefs.getBoolean("auto", false);
            Boolean mode  =  prefs.getBoolean("networkless", false);

            // The auto preference defaults to false, so the app is launched only once the user has
            // enabled it.
            if (autoStart) {
                (new Thread(new SdCardMountMonitor())).start();
            }
        }
    }



    /**
     * Polls every 250 ms for up to one hour. It launches this package's entry activity once
     * storage is ready, then stops.
     */
    private final class SdCardMountMonitor implements Runnable {
        private SdCardMountMonitor() {
        }

        public final void run()  {
            long t0 = System.currentTimeMillis();
            while (true) {
                try {
                    long t1 = System.currentTimeMillis();
                    long diff = t1 - t0;
                    // launch once storage is mounted and the clock is past 2015-05-01 (or launch is forced)
                    if (isSdCardMounted() && (t1 >= 1430438400000L || forceLaunch)) {
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.zaltenor.zihome.service");
                        if (launchIntent != null) {
                            try {
                                // A failed launch is ignored, and the thread still returns, so
                                // there is no second attempt.
                                context.startActivity(launchIntent);
                            } catch (Exception e) {
                            }
                        } else {
                            Log.d("Zihome", "launchIntent null!");
                        }
                        return;
                    }
                    // Timeout is 60 × 60 × 1000 = 3,600,000 ms, measured from t0.
                    if (diff >= 60L * 60L * 1000L) {
                        // Timeout
                        Log.d("Zihome", "SDCardMountStatusMonitor TIMEOUT!");
                        return;
                    }
                    Thread.sleep(250L);
                } catch (InterruptedException e) {
                    // After an interrupt the loop keeps polling. Only the launch or the timeout
                    // ends it.
                    Log.e("Zihome", "SDCardMountStatusMonitor InterruptedException! ", e);
                }
            }
        }
    }
}
