/*
 * Checks that startApp leaves a log containing "started", and that a click on the push button
 * reaches a connected core as a line containing "push0". The core connection is opened before the
 * click because its reader only collects lines written after it connects.
 */
package com.zaltenor.zihome.service;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startConnectsCoreAndConsole() throws Exception {
        ZihomeServiceMainActivity activity = AppTestSupport.startApp();
        assertTrue(activity.getLogText(), activity.getLogText().contains("started"));
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            activity.findViewById(R.id.pushButton).performClick();
            assertTrue(core.readUntil("push0") != null);
        }
    }
}
