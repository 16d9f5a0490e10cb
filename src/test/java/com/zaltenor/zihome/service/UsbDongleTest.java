/*
 * Drives the app's USB dongle detection under Robolectric. Fake serial devices are registered in
 * the shadowed UsbManager, the app is started through AppTestSupport.startApp, and each test polls
 * with AppTestSupport.waitFor until the per-protocol modules in app.protocolModules report
 * connected. Helpers then read private fields by reflection (the module's serialDriver, its
 * connection and its session port) to check line settings and to pass bytes through the shadowed
 * UsbDeviceConnection. Devices attached before startApp are found by the first scan, and those
 * attached later test hot plugging. Every wait has a timeout, so a broken path fails an assertion
 * instead of hanging.
 */
package com.zaltenor.zihome.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zaltenor.zihome.service.link.ConnectionState;
import com.zaltenor.zihome.service.link.RadioProtocol;
import com.zaltenor.zihome.service.link.UsbDongleConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.EnumSet;
import java.util.Set;

import static com.zaltenor.zihome.service.link.RadioProtocol.*;

@RunWith(RobolectricTestRunner.class)
public class UsbDongleTest {

    /**
     * Set by each test from startApp; the helpers below read its modules, so they only work after
     * that call.
     */
    private ZihomeServiceMainActivity app;

    /** Scan threads of earlier starts would take this test's devices: let them end. */
    @Before
    public void endEarlierScans() throws Exception {
        // Threads are matched by simple class name. The detector's expectedDeviceCount is zeroed
        // before the interrupt, and join waits at most 5 s per thread, so a thread that does not
        // stop cannot hang the suite.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getSimpleName().equals("DeviceScanThread")) {
                ReflectionHelpers.setField(ReflectionHelpers.getField(t, "detector"), "expectedDeviceCount", 0);
                t.interrupt();
                t.join(5000);
            }
        }
    }

    /**
     * Builds one CDC data interface with two bulk endpoints, 0x81 (IN, bit 7 set) and 0x02 (OUT),
     * in a single configuration. n keeps the path and serial unique: for example, n=3 gives a path
     * ending in 003 and the serial SN3. The granted flag sets whether the shadowed UsbManager
     * already reports permission; false leaves the app to ask.
     */
    private static UsbDevice attach(int n, int vendor, int product, String maker, String name, boolean granted) {
        UsbInterface iface = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        iface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
        cfg.setInterfaces(new UsbInterface[] {iface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + n, vendor, product, 0, 0, 0, maker, name, "1.0",
                new UsbConfiguration[] {cfg}, "SN" + n, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private UsbDongleConnection module(RadioProtocol protocol) {
        return app.protocolModules.get(protocol);
    }

    /**
     * Reads every RadioProtocol value's module, so each value needs an entry in protocolModules.
     * The EnumSet result compares directly with EnumSet.of(...).
     */
    private Set<RadioProtocol> connected() {
        Set<RadioProtocol> result = EnumSet.noneOf(RadioProtocol.class);
        for (RadioProtocol protocol : RadioProtocol.values()) {
            if (module(protocol).connected) {
                result.add(protocol);
            }
        }
        return result;
    }

    private static Object driver(UsbDongleConnection module) {
        return ReflectionHelpers.getField(module, "serialDriver");
    }

    private static String lineSettings(UsbDongleConnection module) {
        Object d = driver(module);
        // Fields are read in the order baud, data bits, stop bits, parity: for example, a
        // 1200-baud, 7-bit, 1-stop, parity-1 opening gives "1200 7 1 1".
        return ReflectionHelpers.getField(d, "baudRate") + " " + ReflectionHelpers.getField(d, "dataBits") + " "
                + ReflectionHelpers.getField(d, "stopBits") + " " + ReflectionHelpers.getField(d, "parity");
    }

    /**
     * The shadow of this connection lets a test inject bytes from the dongle and read what the app
     * wrote to it.
     */
    private static UsbDeviceConnection usb(UsbDongleConnection module) {
        return ReflectionHelpers.getField(driver(module), "connection");
    }

    /** A client of the module's loopback port, once the module has accepted it. */
    private Socket client(RadioProtocol protocol) throws Exception {
        // the module's own port: under parallel builds the app's ports may differ from AppTestSupport.ports
        int port = ReflectionHelpers.getField(ReflectionHelpers.getField(module(protocol), "session"), "port");
        Socket socket = null;
        // Up to 101 attempts with 50 ms pauses (about 5 s) cover the time before the module binds
        // its port; on the 101st refusal the ConnectException is rethrown.
        for (int tries = 0; socket == null; tries++) {
            try {
                socket = new Socket("127.0.0.1", port);
            } catch (ConnectException notBoundYet) {
                if (tries == 100) {
                    throw notBoundYet;
                }
                Thread.sleep(50);
            }
        }
        // A 5 s read timeout makes a test waiting for bytes fail instead of blocking forever.
        socket.setSoTimeout(5000);
        // The TCP connect can succeed before the module has taken the client, so the socket is
        // returned only once the module's state reads CONNECTED.
        assertTrue(AppTestSupport.waitFor(() -> module(protocol).state == ConnectionState.CONNECTED, 5000));
        return socket;
    }

    /**
     * Counting matches, not just finding one, lets a test wait for the second occurrence of a
     * message that was already logged once.
     */
    private static boolean logged(String text, long times) {
        return ShadowLog.getLogsForTag("Zihome").stream().filter(log -> log.msg.contains(text)).count() >= times;
    }

    @Test
    public void detectsEachKnownDongleOncePerProtocol() {
        // Four devices are attached but only three protocols are expected, so one of these devices
        // opens no module.
        attach(1, 1027, 0x6015, "FTDI", "FT230X Basic UART", true);
        attach(3, 4292, 0xEA60, "Silicon Labs", "IM871A-USB", true);
        attach(4, 1624, 0x0200, "Maker", "Stick", true);
        attach(5, 0x067B, 0x2303, "FTDI", "Serial", true);
        app = AppTestSupport.startApp();
        Set<RadioProtocol> expected = EnumSet.of(ZWAVE, RFMBUS, TELEINFO);
        assertTrue(AppTestSupport.waitFor(() -> connected().equals(expected), 8000));
        // Kept so the end of the test can show that a second matching device does not replace the
        // driver the module already opened.
        Object teleinfoDriver = driver(module(TELEINFO));

        attach(2, 1027, 0x6015, "FTDI", "FT230X Basic UART", true);
        // Two detection lines mean the scan has seen the second matching device.
        assertTrue(AppTestSupport.waitFor(() -> logged("TELEINFO DETECTED", 2), 5000));
        // asked in a later pass than the second TELEINFO's, which is done with
        UsbDevice rfplayer = attach(6, 1027, 0x6015, "Zaltenor", "RFPLAYER", false);
        assertTrue(AppTestSupport.waitFor(() -> logged("requestPermission", 1), 5000));
        // The shadow never grants the permission the app asks for, so nothing new connects and the
        // connected set stays as before.
        assertFalse(usbManager().hasPermission(rfplayer));
        assertEquals(expected, connected());
        assertSame(teleinfoDriver, driver(module(TELEINFO)));
    }

    @Test
    public void opensEachDongleWithItsLineSettings() {
        // The stored RS232SERIAL value is read as baud, data bits, stop bits and parity, so
        // "9600,7,2,1" gives "9600 7 2 1". The other modules keep the fixed settings asserted
        // below.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zaltenor.zihome.service.PrefsFile", 0).edit()
                .putString("RS232SERIAL", "9600,7,2,1").commit();
        attach(1, 1027, 0x6001, "FTDI", "USB Serial", true);
        attach(2, 1027, 0x6015, "FTDI", "FT230X Basic UART", true);
        attach(3, 1027, 0x6001, "RFXCOM", "RFXtrx433", true);
        attach(4, 1027, 0x6001, "EnOcean GmbH", "USB 300", true);
        attach(5, 1027, 0x6015, "Zaltenor", "RFPLAYER", true);
        attach(6, 4292, 0xEA60, "Silicon Labs", "IM871A-USB", true);
        attach(7, 1624, 0x0042, "Maker", "Stick", true);
        app = AppTestSupport.startApp();
        // Seven devices and six protocols: one attached device opens no module.
        Set<RadioProtocol> expected = EnumSet.of(RS232SERIAL, TELEINFO, RFXCOM, ENOCEAN, RFPLAYER, RFMBUS);
        assertTrue(AppTestSupport.waitFor(() -> connected().equals(expected), 8000));
        assertEquals("9600 7 2 1", lineSettings(module(RS232SERIAL)));
        assertEquals("1200 7 1 1", lineSettings(module(TELEINFO)));
        assertEquals("38400 8 1 0", lineSettings(module(RFXCOM)));
        assertEquals("57600 8 1 0", lineSettings(module(ENOCEAN)));
        assertEquals("115200 8 1 0", lineSettings(module(RFPLAYER)));
        assertEquals("57600 8 1 0", lineSettings(module(RFMBUS)));
    }

    @Test
    public void bridgesDongleBytesToItsPortClient() throws Exception {
        attach(1, 1027, 0x6001, "RFXCOM", "RFXtrx433", true);
        app = AppTestSupport.startApp();
        assertTrue(AppTestSupport.waitFor(() -> module(RFXCOM).connected, 8000));
        try (Socket client = client(RFXCOM)) {
            UsbDeviceConnection usb = usb(module(RFXCOM));
            // Bytes injected as coming from the dongle must reach the socket client. The loop
            // keeps reading because one read may return fewer than 3 bytes, and the socket's 5 s
            // timeout bounds it.
            shadowOf(usb).writeIncomingData(new byte[] {1, 2, 3});
            byte[] got = new byte[3];
            for (int n = 0; n < 3; ) {
                n += client.getInputStream().read(got, n, 3 - n);
            }
            assertArrayEquals(new byte[] {1, 2, 3}, got);

            InputStream toDongle = shadowOf(usb).getOutgoingDataStream();
            client.getOutputStream().write(new byte[] {4, 5});
            // Polling until 2 bytes are available waits for the app to forward the whole client
            // write to the dongle.
            assertTrue(AppTestSupport.waitFor(() -> available(toDongle) == 2, 5000));
            byte[] sent = new byte[2];
            toDongle.read(sent);
            assertArrayEquals(new byte[] {4, 5}, sent);
        }
        // the client's close ends the session
        assertTrue(AppTestSupport.waitFor(() -> module(RFXCOM).state == ConnectionState.DISCONNECTED, 5000));
    }

    /**
     * -1 on any error keeps the polling predicate false instead of throwing out of the wait.
     */
    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void closedDongleStartsOneNoticeAndFlagsRestart() throws Exception {
        // These fields are static, so they are cleared first; a value left by an earlier test
        // could otherwise satisfy the waits below.
        ZihomeServiceMainActivity.pendingRestart = false;
        ZihomeServiceMainActivity.restartSource = "";
        UsbDevice device = attach(1, 1027, 0x6015, "FTDI", "FT230X Basic UART", true);
        app = AppTestSupport.startApp();
        assertTrue(AppTestSupport.waitFor(() -> module(TELEINFO).connected, 8000));
        try (Socket client = client(TELEINFO)) {
            UsbDeviceConnection usb = usb(module(TELEINFO));
            // With the interface released under the open driver, the client's next byte cannot
            // reach the dongle. The test expects this to flag a restart with a notice naming
            // 'TELEINFO' and the source "USB".
            usb.releaseInterface(device.getInterface(0));
            client.getOutputStream().write(1);
            assertTrue(AppTestSupport.waitFor(() -> ZihomeServiceMainActivity.pendingRestart, 5000));
            assertTrue(ZihomeServiceMainActivity.pendingNotice, ZihomeServiceMainActivity.pendingNotice.contains("'TELEINFO'"));
            assertEquals("USB", ZihomeServiceMainActivity.restartSource);
            int toasts = ShadowToast.shownToastCount();
            // A second failed write must add no toast: only one notice is raised.
            client.getOutputStream().write(2);
            // A predicate that is never true turns waitFor into a plain 1.5 s wait.
            AppTestSupport.waitFor(() -> false, 1500);
            assertEquals(toasts, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void pageLineSettingsReachTheRs232Dongle() throws Exception {
        // a stored setting with a non-numeric field: the dongle opens with the defaults
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zaltenor.zihome.service.PrefsFile", 0).edit()
                .putString("RS232SERIAL", "9600,8,one,0").commit();
        attach(1, 1027, 0x6001, "FTDI", "USB Serial", true);
        app = AppTestSupport.startApp();
        assertTrue(AppTestSupport.waitFor(() -> module(RS232SERIAL).connected, 8000));
        // The defaults replace the whole stored value, not just the bad field: 9600 is not kept
        // either.
        assertEquals("38400 8 1 0", lineSettings(module(RS232SERIAL)));
        // The bridge call takes baud, data bits and stop bits, and parity stays 0. The assertion
        // follows with no wait, so the new settings are applied within the call.
        ZihomeServiceMainActivity.webViews[0].deviceBridge.changeRs232SerialRecParams(19200, 7, 2);
        assertEquals("19200 7 2 0", lineSettings(module(RS232SERIAL)));
    }
}
