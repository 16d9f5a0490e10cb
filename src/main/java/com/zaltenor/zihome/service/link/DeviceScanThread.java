/*
 * Polls the USB device list on its own thread until the owning UsbDeviceDetector has reported as
 * many devices as its expectedDeviceCount. Each unseen device is classified by vendor ID and by
 * its reported names. A device of a new type that already has permission goes to the detector's
 * listener, and its name, its type and the found count are recorded in the detector's shared
 * state. Without permission, a request is sent and the thread pauses. Because filterDuplicate
 * rejects any type already in detectedDeviceTypes, each reported device has a distinct protocol
 * type.
 */
package com.zaltenor.zihome.service.link;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.util.Log;

final class DeviceScanThread extends Thread {
	final UsbDeviceDetector detector;

	DeviceScanThread(UsbDeviceDetector detector) {
		this.detector = detector;
	}

	@Override
	public final void run() {
		Log.d("Zihome", "USB: waiting devices");
		// The count is read fresh on each pass; with the default expectedDeviceCount of 4, the
		// loop runs until four devices have been reported.
		while (detector.foundDeviceCount < detector.expectedDeviceCount) {
			Log.d("Zihome", "USB: waiting devices loop:" + detector.foundDeviceCount);
			SystemClock.sleep(2000L);

			for (UsbDevice device: detector.usbManager.getDeviceList().values()) {
				RadioProtocol deviceType = this.findProtocol(device);
				Log.d("Zihome", "getDeviceList() loop...");
				if (deviceType != null) {

					PendingIntent pendingIntent = PendingIntent.getBroadcast(detector.activity, 0,
						new Intent("com.zaltenor.zihome.service.USB_PERMISSION"), 0);

					Boolean permission = false;
					if (detector.usbManager.hasPermission(device)) {
						Log.d("Zihome", "USB:   hasPermission!");
						permission = true;
					} else {
						Log.d("Zihome", "USB:     ==> requestPermission");
						// No device is reported on this pass. The 10-second sleep below blocks the
						// whole scan, and because the name was not recorded, the device is checked
						// again on a later pass.
						detector.usbManager.requestPermission(device, pendingIntent);
					}
					Log.d("Zihome", "permission=" + permission);
					if (permission) {
						detector.listener.onDeviceDetected(deviceType, device);
						// Recording the name makes findProtocol return null for this device on
						// every later pass, so it is reported once.
						detector.detectedDeviceNames.add(device.getDeviceName());
						Log.d("Zihome", "detectedUsbDeviceNames=" + detector.detectedDeviceNames);

						detector.detectedDeviceTypes.add(deviceType);
						detector.foundDeviceCount++;
					} else {
						Log.d("Zihome", "USB: waiting permission");
						SystemClock.sleep(10000L);
					}
				}
			}
		}
	}

	/**
	 * Returns null for a device name already recorded, for vendor IDs other than 1624, 4292 and
	 * 1027, and for a type already detected; otherwise it returns the protocol picked from the
	 * reported vendor and product strings.
	 */
	private RadioProtocol findProtocol(UsbDevice device) {
		String deviceName = device.getDeviceName();
		if (!detector.detectedDeviceNames.contains(deviceName)) {

			if (device.getVendorId() == 1624 || device.getVendorId() == 4292) {
				Log.d("Zihome", "USB:CDC_ACM or CP210X ZWAVE DETECTED!");

				String manufacturer = UsbDeviceDetector.getVendorName(device);
				Log.d("Zihome", "USB: getReportedVendorName:" + manufacturer);
				boolean isMBUS = false;
				if (manufacturer != null) {
					isMBUS = manufacturer.toUpperCase().contains("SILICON LABS");
				}
				String productName = UsbDeviceDetector.getProductName(device);
				Log.d("Zihome", "USB: getReportedProductName:" + productName);
				if (productName != null) {
					// A null product name leaves the vendor match alone to decide RFMBUS.
					isMBUS = isMBUS && productName.toUpperCase().contains("IM871A");
				}
				Log.d("Zihome", "isMBUS:" + isMBUS);
				return isMBUS ? detector.filterDuplicate(deviceName, RadioProtocol.RFMBUS) : detector.filterDuplicate(deviceName, RadioProtocol.ZWAVE);
			}

			if (device.getVendorId() == 1027) {
				Log.d("Zihome", "USB:FTDI DETECTED!");
				Boolean isRFPLAYER = UsbDeviceDetector.isRfplayerDevice(device);
				Boolean isRFXCOM = UsbDeviceDetector.isRfxcomDevice(device);
				Boolean isENOCEAN = UsbDeviceDetector.isEnoceanDevice(device);
				Boolean isZWAVE = UsbDeviceDetector.isZwaveDevice(device);
				Boolean isTELEINFO = UsbDeviceDetector.isTeleinfoDevice(device);
				// TELEINFO is tested first, then RFPLAYER, RFXCOM, ENOCEAN and ZWAVE, and the
				// first match wins. For example, vendor "FTDI" with product "FT232R USB UART"
				// fails the TELEINFO, RFPLAYER, RFXCOM and ENOCEAN checks, then matches
				// isZwaveDevice's exact FTDI pair, giving ZWAVE.
				if (isTELEINFO) {
					Log.d("Zihome", "USB:TELEINFO DETECTED!");
					return detector.filterDuplicate(deviceName, RadioProtocol.TELEINFO);
				} else {
					if (isRFPLAYER) {
						Log.d("Zihome", "USB:FTDI RFPLAYER DETECTED!");
						return detector.filterDuplicate(deviceName, RadioProtocol.RFPLAYER);
					} else if (isRFXCOM) {
						Log.d("Zihome", "USB:FTDI RFXCOM DETECTED!");
						return detector.filterDuplicate(deviceName, RadioProtocol.RFXCOM);
					} else if (isENOCEAN) {
						Log.d("Zihome", "USB:FTDI ENOCEAN DETECTED!");
						return detector.filterDuplicate(deviceName, RadioProtocol.ENOCEAN);
					} else if (isZWAVE) {
						Log.d("Zihome", "USB:FTDI ZWAVE DETECTED!");
						return detector.filterDuplicate(deviceName, RadioProtocol.ZWAVE);
					} else {
						Log.d("Zihome", "USB:FTDI RS232 DETECTED BY DEFAULT!");
						return detector.filterDuplicate(deviceName, RadioProtocol.RS232SERIAL);
					}
				}
			}
		}

		return null;
	}
}
