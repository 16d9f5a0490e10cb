/*
 * Finds USB serial dongles and reports each one with its RadioProtocol to a DeviceListener. The
 * constructor fetches the UsbManager and at once starts a DeviceScanThread. That thread reads and
 * updates this object's package-private state: the listener, the device-name and type sets, and
 * the expected and found counts. The static helpers classify a device by its reported manufacturer
 * and product strings. getVendorName and getProductName read those strings from UsbDevice on API
 * 21 and later; on older releases they look the device up by bus and device number through
 * UsbDeviceScanner.
 */
package com.zaltenor.zihome.service.link;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.zaltenor.zihome.service.usb.UsbDeviceInfo;
import com.zaltenor.zihome.service.usb.UsbDeviceScanner;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public final class UsbDeviceDetector {
	public interface DeviceListener {
		void onDeviceDetected(RadioProtocol deviceType, UsbDevice device);
	}

	/**
	 * Field initializers run before this body, so the sets exist when the thread starts;
	 * usbManager must be assigned before start() because the thread reads it.
	 */
	public UsbDeviceDetector(Activity activity, DeviceListener listener) {

		this.activity = activity;
		this.listener = listener;
		usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		new DeviceScanThread(this).start();
	}

	/**
	 * When the type was already detected, the name is recorded so later scans skip this device,
	 * and null is returned. A new type is returned without recording the name; the scan thread
	 * records it only after permission is granted.
	 */
	final RadioProtocol filterDuplicate(String deviceName, RadioProtocol deviceType) {
		if (detectedDeviceTypes.contains(deviceType)) {
			detectedDeviceNames.add(deviceName);
			return null;
		} else {
			return deviceType;
		}
	}

	/**
	 * True if the upper-cased vendor or product contains "WAVE", or if the vendor is exactly
	 * "FTDI" and the product exactly "FT232R USB UART" after upper-casing. That exact pair is only
	 * checked when a product name is reported.
	 */
	static Boolean isZwaveDevice(UsbDevice device) {
		boolean isZWAVE = false;
		String manufacturer = getVendorName(device);
		if (manufacturer != null) {
			isZWAVE = manufacturer.toUpperCase().contains("WAVE");
		}
		String productName = getProductName(device);
		if (productName != null) {
			boolean isFTDI = manufacturer != null && ((manufacturer.toUpperCase().equals("FTDI")) && ((productName.toUpperCase().equals("FT232R USB UART"))));
			isZWAVE = isZWAVE || productName.toUpperCase().contains("WAVE") || isFTDI;
		}
		return isZWAVE;
	}

	/**
	 * Either a vendor containing "RFXCOM" or a product containing "RFXTRX" is enough.
	 */
	static Boolean isRfxcomDevice(UsbDevice device) {
		boolean isRFXCOM = false;
		String manufacturer = getVendorName(device);
		if (manufacturer != null) {
			isRFXCOM = manufacturer.toUpperCase().contains("RFXCOM");
		}
		String productName = getProductName(device);
		if (productName != null) {
			isRFXCOM = isRFXCOM || productName.toUpperCase().contains("RFXTRX");
		}
		return isRFXCOM;
	}

	/**
	 * The vendor must contain "ZALTENOR". A null product name is not checked, so such a device still
	 * matches on vendor alone.
	 */
	static Boolean isRfplayerDevice(UsbDevice device) {
		boolean isRFPLAYER = false;
		String manufacturer = getVendorName(device);
		Log.d("Zihome", "USB: getReportedVendorName:" + manufacturer);
		if (manufacturer != null) {
			isRFPLAYER = manufacturer.toUpperCase().contains("ZALTENOR");
		}
		String productName = getProductName(device);
		Log.d("Zihome", "USB: getReportedProductName:" + productName);
		if (productName != null) {
			isRFPLAYER = isRFPLAYER && productName.toUpperCase().contains("RFPLAYER");
		}
		Log.d("Zihome", "isRFPLAYER:" + isRFPLAYER);
		return isRFPLAYER;
	}

	/**
	 * The vendor must contain "FTDI" and, when a product name is reported, the product must
	 * contain "FT230X BASIC UART". With a null product, vendor "FTDI" alone returns true, so
	 * findProtocol then picks TELEINFO ahead of every other check for vendor 1027.
	 */
	static Boolean isTeleinfoDevice(UsbDevice device) {
		boolean isTELEINFO = false;
		String manufacturer = getVendorName(device);
		Log.d("Zihome", "USB: getReportedVendorName:" + manufacturer);
		if (manufacturer != null) {
			isTELEINFO = manufacturer.toUpperCase().contains("FTDI");
		}
		String productName = getProductName(device);
		Log.d("Zihome", "USB: getReportedProductName:" + productName);
		if (productName != null) {
			isTELEINFO = isTELEINFO && productName.toUpperCase().contains("FT230X BASIC UART");
		}
		Log.d("Zihome", "isTELEINFO:" + isTELEINFO);
		return isTELEINFO;
	}

	/**
	 * Matches "ENOCEAN" in either the vendor or the product name.
	 */
	static Boolean isEnoceanDevice(UsbDevice device) {
		boolean isENOCEAN = false;
		String manufacturer = getVendorName(device);
		if (manufacturer != null) {
			isENOCEAN = manufacturer.toUpperCase().contains("ENOCEAN");
		}
		String productName = getProductName(device);
		if (productName != null) {
			isENOCEAN = isENOCEAN || productName.toUpperCase().contains("ENOCEAN");
		}
		return isENOCEAN;
	}

	static String getVendorName(UsbDevice device) {
		String result = null;
		if (device == null) {
			result = null;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			result = device.getManufacturerName();
		} else {
			String deviceName = device.getDeviceName();
			if (deviceName == null) {
				result = null;
			} else {
				// A device name such as "/dev/bus/usb/001/004" gives bus 1 and device 4 from its
				// last two segments. A non-numeric segment makes parseInt throw
				// NumberFormatException to the caller.
				String[] pathSegments = deviceName.split("/");
				if (pathSegments.length < 2) {
					result = null;
				} else {
					int busNumber = Integer.parseInt(pathSegments[pathSegments.length - 2]);
					int deviceNumber = Integer.parseInt(pathSegments[pathSegments.length - 1]);
					UsbDeviceScanner scanner = new UsbDeviceScanner();
					java.util.Map<String, UsbDeviceInfo> devices = scanner.listDevices();
					Iterator<java.util.Map.Entry<String, UsbDeviceInfo>> iter = devices.entrySet().iterator();
					UsbDeviceInfo devinfo;
					int scannedBusNumber;
					int scannedDeviceNumber;
					// Walks the scanner's entries until one matches both bus and device number; if
					// none does, the method returns null.
					do {
						if (!iter.hasNext()) {
							return null;
						}
						java.util.Map.Entry<String, UsbDeviceInfo> entry = iter.next();
						entry.getKey();
						devinfo = entry.getValue();
						scannedBusNumber = Integer.parseInt(devinfo.getBusnum());
						scannedDeviceNumber = Integer.parseInt(devinfo.getDevnum());
						Log.d("Zihome", "deviceNumber=" + scannedDeviceNumber);
					} while ((busNumber != scannedBusNumber) || (deviceNumber != scannedDeviceNumber));
					devinfo.getProduct();
					result = devinfo.getManufacturer();
				}
			}
		}
		return result;
	}

	/**
	 * Same lookup as getVendorName, but returns the product string instead of the manufacturer.
	 */
	static String getProductName(UsbDevice device) {
		String result = null;
		if (device == null) {
			result = null;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			result = device.getProductName();
		} else {
			String deviceName = device.getDeviceName();
			if (deviceName == null) {
				result = null;
			} else {
				String[] pathSegments = deviceName.split("/");
				if (pathSegments.length < 2) {
					result = null;
				} else {
					int busNumber = Integer.parseInt(pathSegments[pathSegments.length - 2]);
					int deviceNumber = Integer.parseInt(pathSegments[pathSegments.length - 1]);
					UsbDeviceScanner scanner = new UsbDeviceScanner();
					java.util.Map<String, UsbDeviceInfo> devices = scanner.listDevices();
					Iterator<java.util.Map.Entry<String, UsbDeviceInfo>> iter = devices.entrySet().iterator();
					UsbDeviceInfo devinfo;
					int scannedBusNumber;
					int scannedDeviceNumber;
					do {
						if (!iter.hasNext()) {
							return null;
						}
						java.util.Map.Entry<String, UsbDeviceInfo> entry = iter.next();
						entry.getKey();
						devinfo = entry.getValue();
						scannedBusNumber = Integer.parseInt(devinfo.getBusnum());
						scannedDeviceNumber = Integer.parseInt(devinfo.getDevnum());
					} while ((busNumber != scannedBusNumber) || (deviceNumber != scannedDeviceNumber));
					result = devinfo.getProduct();
				}
			}
		}
		return result;
	}

	final Activity activity;

	/**
	 * Names of devices already reported, or rejected because their type was already detected;
	 * findProtocol skips every name in here.
	 */
	final Set<String> detectedDeviceNames = new HashSet<String>();
	final Set<RadioProtocol> detectedDeviceTypes = new HashSet<RadioProtocol>();
	DeviceListener listener;

	private int attempts = 0;

	private String note = "";

	/**
	 * DeviceScanThread keeps polling until foundDeviceCount reaches this value.
	 */
	int expectedDeviceCount = 4;

	int foundDeviceCount = 0;

	final UsbManager usbManager;

}
