/*
 * Runs UsbDeviceScanner against folder trees built in a temporary folder, with one subfolder per
 * device and one file per attribute. The scanner's two paths are static and writable, so each test
 * points them at its own tree, calls listDevices and checks the map, which is keyed by folder
 * name. The paths are put back after every test so that one test's folders never reach the next.
 */
package com.zaltenor.zihome.service.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UsbDeviceScannerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These are read when JUnit builds the instance for each test, before the test writes the
     * statics, so they hold the scanner's starting values.
     */
    private final String devicesPath = UsbDeviceScanner.devicesPath;
    private final String fallbackPath = UsbDeviceScanner.fallbackPath;

    @After
    public void restorePaths() {
        UsbDeviceScanner.devicesPath = devicesPath;
        UsbDeviceScanner.fallbackPath = fallbackPath;
    }

    /** A device folder holding name=value attribute files; the root's path. */
    private static String device(File root, String name, String... attributes) throws Exception {
        File dir = new File(root, name);
        dir.mkdirs();
        for (String attribute : attributes) {
            String[] kv = attribute.split("=");
            Files.write(new File(dir, kv[0]).toPath(), (kv[1] + "\n").getBytes("UTF-8"));
        }
        return root.getPath() + "/";
    }

    @Test
    public void listDevicesKeepsFoldersWithBusAndDeviceNumbers() throws Exception {
        File sys = tmp.newFolder("sys");
        // Neither decoy is listed, because the interface folder has no bus number and usb2 has no
        // device number.
        device(sys, "1-1:1.0", "bInterfaceClass=02");
        device(sys, "usb2", "busnum=2");
        // The spaces around the product and the file's newline are trimmed, as the later check
        // shows.
        UsbDeviceScanner.devicesPath = device(sys, "1-1", "busnum=1", "devnum=4", "product= Z-Wave stick ", "manufacturer=M1");

        HashMap<String, UsbDeviceInfo> devices = new UsbDeviceScanner().listDevices();

        assertEquals(1, devices.size());
        UsbDeviceInfo stick = devices.get("1-1");
        assertEquals("1", stick.getBusnum());
        assertEquals("4", stick.getDevnum());
        assertEquals("Z-Wave stick", stick.getProduct());
        assertEquals("M1", stick.getManufacturer());
    }

    @Test
    public void fallbackOnlyWhenFirstFolderEmptyAndEachScanStartsAfresh() throws Exception {
        // An existing but empty folder is what sends the scanner to the fallback path.
        UsbDeviceScanner.devicesPath = tmp.newFolder("empty").getPath() + "/";
        UsbDeviceScanner.fallbackPath = device(tmp.newFolder("dev"), "001", "busnum=1", "devnum=2");
        UsbDeviceScanner scanner = new UsbDeviceScanner();
        assertTrue(scanner.listDevices().containsKey("001"));

        // A missing folder does not use the fallback, and the same scanner returns nothing rather
        // than the last scan's device.
        UsbDeviceScanner.devicesPath = tmp.getRoot() + "/absent/";
        assertTrue(scanner.listDevices().isEmpty());
    }

    @Test
    public void scannedDeviceSurvivesParcel() throws Exception {
        // in the order the parcel holds them
        String[] attributes = {"idVendor=0658", "idProduct=0200", "product=stick", "manufacturer=M1", "serial=S1",
                "speed=12", "bDeviceClass=2", "bDeviceProtocol=5", "bMaxPower=100mA", "bDeviceSubClass=3",
                "busnum=1", "devnum=4", "version=2.00"};
        UsbDeviceScanner.devicesPath = device(tmp.getRoot(), "1-2", attributes);
        Parcel parcel = Parcel.obtain();
        new UsbDeviceScanner().listDevices().get("1-2").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        UsbDeviceInfo copy = UsbDeviceInfo.CREATOR.createFromParcel(parcel);

        // the copy writes every field back, each in its place
        Parcel again = Parcel.obtain();
        // Writing the copy again and comparing it with the source text checks that every value
        // read back lands where the write put it.
        copy.writeToParcel(again, 0);
        again.setDataPosition(0);
        for (String attribute : attributes) {
            assertEquals(attribute.split("=")[1], again.readString());
        }
        // The device's folder comes last, made from devicesPath, the folder name and a slash.
        assertEquals(tmp.getRoot() + "/1-2/", again.readString());
    }
}
