/*
 * Robolectric tests for the app's broadcast receivers and watchdog service. The tests check that
 * boot and USB-attach launch the main activity only with the auto preference set and storage
 * writable. They also check that NotifService is started again after it is destroyed, and that a
 * Bluetooth intent is forwarded to the core as text.
 */
package com.zaltenor.zihome.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import com.zaltenor.zihome.service.support.BleBroadcastReceiver;
import com.zaltenor.zihome.service.support.ZihomeBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String main = ZihomeServiceMainActivity.class.getName();

    /**
     * commit writes synchronously, so the receiver sees auto set at once.
     */
    private void setAuto() {
        app.getSharedPreferences("com.zaltenor.zihome.service.PrefsFile", Context.MODE_PRIVATE)
                .edit().putBoolean("auto", true).commit();
    }

    /** The class of the activity started within the time, or null. */
    private String startedWithin(long ms) {
        // Peeking does not consume the start; getNextStartedActivity then removes it, so a later
        // call sees only newer starts.
        AppTestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, ms);
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void bootWithAutoLaunchesAppOnceStorageIsWritable() {
        setAuto();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        new ZihomeBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(startedWithin(700));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The same boot broadcast, with no second onReceive, leads to the launch once storage
        // becomes writable.
        assertEquals(main, startedWithin(5000));
    }

    @Test
    public void launchNeedsAutoAndAWatchedAction() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ZihomeBroadcastReceiver receiver = new ZihomeBroadcastReceiver();
        receiver.onReceive(app, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)); // auto not set
        setAuto();
        receiver.onReceive(app, new Intent(Intent.ACTION_POWER_CONNECTED));
        // USB without auto and power-connected with auto both leave the app unlaunched.
        assertNull(startedWithin(700));

        receiver.onReceive(app, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertEquals(main, startedWithin(5000));
    }

    @Test
    public void appStartsWatchdogServiceAndReceiverStartsItAgain() {
        AppTestSupport.startApp();
        assertEquals(NotifService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Destroying the service, followed by an idle, leads to another start of it.
        Robolectric.buildService(NotifService.class).create().destroy();
        AppTestSupport.idle();
        assertEquals(NotifService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bleIntentGoesToCore() throws Exception {
        AppTestSupport.startApp();
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            new BleBroadcastReceiver().onReceive(app,
                    new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra("address", "00:11"));
            // The action and extras reach the core as INTENT:action:key=value.
            assertEquals("INTENT:" + BluetoothDevice.ACTION_ACL_CONNECTED + ":address=00:11", core.readUntil("INTENT:"));
        }
    }
}
