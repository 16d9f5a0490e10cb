// This project's own small replacement for the outside USB serial driver, written from the app's
// calls in UsbDongleConnection. Only the members the app calls are here.
package com.a.a.a.a;

import android.hardware.usb.UsbDevice;

import java.io.IOException;

/** A serial port on a USB device. */
public interface e {

	/** True before open succeeded and after a failure that shows the device is gone. */
	boolean a();

	/** Opens the port. */
	void b() throws IOException;

	/** The USB device of this port. */
	UsbDevice c();

	/** Line settings: baud rate, data bits, stop bits, parity. */
	void a(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

	/** Copies received bytes into buffer; returns their count, 0 if none came within a short wait. */
	int a(byte[] buffer) throws IOException;

	/** Writes data; returns the count of bytes written. */
	int b(byte[] data) throws IOException;
}
