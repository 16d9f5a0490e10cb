// This project's own small replacement for the outside USB serial driver, written from the app's
// calls in UsbDongleConnection. Only the members the app calls are here.
package com.a.a.a.a;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/** FTDI port: line settings are only kept; no chip-specific control transfer is sent. */
public class d extends b {

	public d(UsbDevice device, UsbDeviceConnection connection) {
		super(device, connection);
	}
}
