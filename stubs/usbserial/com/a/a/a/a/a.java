// This project's own small replacement for the outside USB serial driver, written from the app's
// calls in UsbDongleConnection. Only the members the app calls are here.
package com.a.a.a.a;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * CDC ACM port. Line settings are also sent with the class request SET_LINE_CODING of the public
 * USB CDC specification; stopBits and parity are taken as that request's bCharFormat and
 * bParityType codes.
 */
public class a extends b {

	private static final int REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21;
	private static final int SET_LINE_CODING = 0x20;

	public a(UsbDevice device, UsbDeviceConnection connection) {
		super(device, connection);
	}

	@Override
	public void a(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
		super.a(baudRate, dataBits, stopBits, parity);
		byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
				(byte) (baudRate >> 24), (byte) stopBits, (byte) parity, (byte) dataBits};
		int result = connection.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, SET_LINE_CODING, 0,
				controlInterfaceId(), lineCoding, lineCoding.length, TIMEOUT_MS);
		if (result < 0) {
			throw new IOException("SET_LINE_CODING failed");
		}
	}

	/** The communications class interface, or interface 0 when the device shows none. */
	private int controlInterfaceId() {
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
				return device.getInterface(i).getId();
			}
		}
		return 0;
	}
}
