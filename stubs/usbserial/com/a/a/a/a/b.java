// This project's own small replacement for the outside USB serial driver, written from the app's
// calls in UsbDongleConnection. Only the members the app calls are here.
package com.a.a.a.a;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Driver base. Open claims every interface and takes the first bulk IN and bulk OUT endpoints.
 * Writes are bulkTransfer on the OUT endpoint. Reads come from a daemon thread that keeps one
 * UsbRequest (of the IN endpoint's max packet size) queued and stores what arrives; a() turns
 * true when a transfer fails, as happens when the device is gone.
 */
public abstract class b implements e {

	protected static final int TIMEOUT_MS = 1000;
	private static final int READ_WAIT_MS = 20;

	protected final UsbDevice device;
	protected final UsbDeviceConnection connection;
	protected UsbEndpoint readEndpoint;
	protected UsbEndpoint writeEndpoint;
	protected int baudRate;
	protected int dataBits;
	protected int stopBits;
	protected int parity;

	private volatile boolean closed = true;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	public b(UsbDevice device, UsbDeviceConnection connection) {
		this.device = device;
		this.connection = connection;
	}

	@Override
	public boolean a() {
		return closed;
	}

	@Override
	public UsbDevice c() {
		return device;
	}

	@Override
	public void b() throws IOException {
		if (!closed) {
			return;
		}
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface iface = device.getInterface(i);
			if (!connection.claimInterface(iface, true)) {
				throw new IOException("Cannot claim USB interface " + iface.getId());
			}
			for (int j = 0; j < iface.getEndpointCount(); j++) {
				UsbEndpoint endpoint = iface.getEndpoint(j);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
					continue;
				}
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && readEndpoint == null) {
					readEndpoint = endpoint;
				} else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && writeEndpoint == null) {
					writeEndpoint = endpoint;
				}
			}
		}
		if (readEndpoint == null || writeEndpoint == null) {
			throw new IOException("No bulk IN and OUT endpoints");
		}
		final UsbRequest request = new UsbRequest();
		if (!request.initialize(connection, readEndpoint)) {
			throw new IOException("Cannot set up the USB read request");
		}
		closed = false;
		Thread reader = new Thread(() -> readLoop(request), "usb-serial-read");
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public void a(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
		this.baudRate = baudRate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	@Override
	public int a(byte[] buffer) throws IOException {
		synchronized (received) {
			if (received.size() == 0 && !closed) {
				try {
					received.wait(READ_WAIT_MS);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
				}
			}
			if (received.size() == 0) {
				if (closed) {
					throw new IOException("USB serial port is closed");
				}
				return 0;
			}
			byte[] all = received.toByteArray();
			int count = Math.min(all.length, buffer.length);
			System.arraycopy(all, 0, buffer, 0, count);
			received.reset();
			received.write(all, count, all.length - count);
			return count;
		}
	}

	@Override
	public int b(byte[] data) throws IOException {
		if (closed) {
			throw new IOException("USB serial port is closed");
		}
		int count = connection.bulkTransfer(writeEndpoint, data, data.length, TIMEOUT_MS);
		if (count < 0) {
			markClosed();
			throw new IOException("USB write failed");
		}
		return count;
	}

	/** Keeps one read request queued until a transfer fails or the port is closed. */
	@SuppressWarnings("deprecation") // queue(ByteBuffer) needs API 26; the app supports API 21.
	private void readLoop(UsbRequest request) {
		int size = Math.max(1, readEndpoint.getMaxPacketSize());
		try {
			while (!closed) {
				ByteBuffer buffer = ByteBuffer.allocate(size);
				if (!request.queue(buffer, size) || connection.requestWait() != request) {
					break;
				}
				synchronized (received) {
					received.write(buffer.array(), 0, buffer.position());
					received.notifyAll();
				}
			}
		} catch (RuntimeException ignored) {
			// Treated like a failed transfer: the port is marked closed below.
		} finally {
			markClosed();
			request.close();
		}
	}

	private void markClosed() {
		closed = true;
		synchronized (received) {
			received.notifyAll();
		}
	}
}
