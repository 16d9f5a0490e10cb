/*
 * Checks the string rules UsbDeviceDetector uses to sort a USB device into a kind, and that a
 * SerialConsole built without a callback still records a line from its second port. Robolectric
 * supplies the Android classes, so real UsbDevice objects can be built in a plain JVM test.
 */
package com.zaltenor.zihome.service.link;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbDeviceRulesTest {

    /**
     * Every device shares the same path, ids, serial and empty configuration list, so only the
     * maker and product strings differ between cases, and either may be null.
     */
    private static UsbDevice device(String maker, String product) {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1027, 0x6001, 0, 0, 0, maker, product, "1.0",
                new UsbConfiguration[0], "SN", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Where both strings must match, where one is enough, and where a string is missing. */
    @Test
    public void vendorAndProductStringsDecideTheKind() {
        assertTrue(UsbDeviceDetector.isTeleinfoDevice(device("FTDI", "FT230X Basic UART")));
        // The maker is the same as above but the product differs, so a product that is present
        // decides and the maker alone does not make a Teleinfo device.
        assertFalse(UsbDeviceDetector.isTeleinfoDevice(device("FTDI", "FT232R USB UART")));
        assertTrue(UsbDeviceDetector.isTeleinfoDevice(device("ftdi", null)));
        assertTrue(UsbDeviceDetector.isRfplayerDevice(device("Zaltenor", "RFPlayer")));
        assertFalse(UsbDeviceDetector.isRfplayerDevice(device("Zaltenor", "Other")));
        // A missing maker fails even with an upper-case product, while a missing product passes
        // below, so for RFPlayer the maker string must be there.
        assertFalse(UsbDeviceDetector.isRfplayerDevice(device(null, "RFPLAYER")));
        assertTrue(UsbDeviceDetector.isRfplayerDevice(device("ZALTENOR", null)));
        assertTrue(UsbDeviceDetector.isRfxcomDevice(device(null, "RFXtrx433")));
        assertTrue(UsbDeviceDetector.isRfxcomDevice(device("RFXCOM", "Other")));
        assertTrue(UsbDeviceDetector.isEnoceanDevice(device("Other", "EnOcean USB 300")));
        assertTrue(UsbDeviceDetector.isEnoceanDevice(device("EnOcean GmbH", null)));
        assertTrue(UsbDeviceDetector.isZwaveDevice(device("Z-Wave.Me", null)));
        assertTrue(UsbDeviceDetector.isZwaveDevice(device(null, "UZB Z-WAVE")));
        // This exact product counts as Z-Wave whatever the maker, but the same text with a suffix
        // does not.
        assertTrue(UsbDeviceDetector.isZwaveDevice(device("FTDI", "FT232R USB UART")));
        assertFalse(UsbDeviceDetector.isZwaveDevice(device("FTDI", "FT232R USB UART 2")));
        assertFalse(UsbDeviceDetector.isZwaveDevice(device(null, null)));
    }

    /** A console without a callback, as its field allows, still logs a line of its second port. */
    @Test
    public void consoleWithoutCallbackLogsLines() {
        SerialConsole console = new SerialConsole(null, 0, 0);
        new SecondaryLineListener(console).onBytes("hello".getBytes());
        // Only the end is checked: the line comes after text ending in a bracket and is followed
        // by a newline.
        assertTrue(console.getText().endsWith(") hello\n"));
    }
}
