/*
 * Routes SystemClock.sleep by thread under Robolectric's paused looper: on the main thread it
 * moves the shadow clock forward at once, while other threads really block, so background polling
 * loops run at a real pace.
 */
package com.zaltenor.zihome.service;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

import java.time.Duration;

/**
 * SystemClock.sleep really sleeps off the main thread, so the app's polling threads (socket
 * reader, USB scan and read loops) wait as on a device instead of spinning.
 */
@Implements(SystemClock.class)
public class SleepingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        // Blocking here would stall the looper the test drives, so on the main thread the sleep
        // only advances time.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ShadowPausedSystemClock.advanceBy(Duration.ofMillis(ms));
            return;
        }
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
