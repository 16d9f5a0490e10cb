/*
 * Bridges one USB serial dongle and a SocketLink on a port. connect opens the device, picks a
 * driver class by vendor ID and sets line values from the product ID and the RadioProtocol, then
 * starts the session and a UsbReadLoop thread. Bytes arriving through the onBytes listener
 * callback are written to the driver. The read loop forwards driver data to the session only in
 * the CONNECTED state, which onStateChanged sets. Any path that finds serialDriver.a() true goes
 * through handleDisconnect, which starts a DisconnectionNotifier while disconnectScheduled is
 * false.
 */
package com.zaltenor.zihome.service.link;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.zaltenor.zihome.service.ZihomeServiceMainActivity;

import java.io.IOException;

public final class UsbDongleConnection implements SocketLink.LinkListener {

	public interface DongleListener {
	}

	/**
	 * The instance initializer and field initializers have already run, so connected and
	 * disconnectScheduled are false and context holds the static appContext. state is set to
	 * NOT_START before the SocketLink is created with this object as its listener.
	 */
	public UsbDongleConnection(RadioProtocol deviceType, int port, Activity activity,
							   DongleListener listener) {

		this.deviceType = deviceType;
		this.port = port;

		this.activity = activity;
		this.listener = listener;

		this.onStateChanged(ConnectionState.NOT_START);
		this.session = new SocketLink(this, port);
		this.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
	}

	private void handleDisconnect() {
		if (this.serialDriver.a()) {
			// The flag is set before the thread starts, so repeated calls from onBytes, openDevice
			// and the read loop start a notifier only while it is still false.
			if (!this.disconnectScheduled) {
				this.disconnectScheduled = true;
				try {
					new DisconnectionNotifier(this).start();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns true only when a driver was built and configured for a known product ID. An
	 * unmatched vendor ID, or a null connection from UsbManager.openDevice, leaves serialDriver
	 * null and returns false. An IOException from the driver is swallowed and also gives false.
	 */
	private boolean openDevice(UsbDevice device) {
		com.a.a.a.a.b usbSerialDriver = null;
		if (device.getVendorId() == 1027) {
			UsbDeviceConnection connection = usbManager.openDevice(device);
			if (connection != null) {
				usbSerialDriver = new com.a.a.a.a.d(device, connection);
			}
		} else if (device.getVendorId() == 4292) {
			UsbDeviceConnection connection = usbManager.openDevice(device);
			if (connection != null) {
				usbSerialDriver = new com.a.a.a.a.c(device, connection);
			}
		} else if (device.getVendorId() == 1624) {
			UsbDeviceConnection connection = usbManager.openDevice(device);
			if (connection != null) {
				usbSerialDriver = new com.a.a.a.a.a(device, connection);
			}
		}
		this.serialDriver = usbSerialDriver;
		boolean serialConfigured = false;
		if (this.serialDriver != null) {
			try {
				this.serialDriver.b();
				// If serialDriver.a() is true right after serialDriver.b(), disconnect handling
				// starts and the method returns false.
				if (this.serialDriver.a()) {
					this.handleDisconnect();
				} else {
					switch (this.serialDriver.c().getProductId()) {
						case 0x0200: //CDC_ACM
							baudRate = 115200;
							this.serialDriver.a(baudRate, 8, 0, 0);
							break;
						case 0x6001: //FTDI: FT232RL
						case 0x6015: //FTDI: FT230X
							// Line values per type on these product IDs are: TELEINFO 1200, 7, 1,
							// 1; RFXCOM 38400, 8, 1, 0; ENOCEAN 57600, 8, 1, 0; any other type
							// 115200, 8, 1, 0. RS232SERIAL reads its values from preferences.
							if (this.deviceType == RadioProtocol.RS232SERIAL) {
								int configuredBaudRate = 38400;
								int dataBits = 8;
								int stopBits = 1;
								int parity = 0;
								// The "RS232SERIAL" preference holds
								// "baud,dataBits,stopBits,parity", e.g. "9600,8,1,0". Any other
								// field count, or a non-numeric field, keeps 38400/8/1/0.
								SharedPreferences prefs = this.context.getSharedPreferences("com.zaltenor.zihome.service.PrefsFile", Context.MODE_PRIVATE);
								String usbRS232Config = prefs.getString("RS232SERIAL", null);
								if (usbRS232Config != null) {
									String[] rs232ConfigItems = usbRS232Config.split(",");
									if (rs232ConfigItems.length == 4) {
										try {
											configuredBaudRate = Integer.valueOf(rs232ConfigItems[0]);
											dataBits = Integer.valueOf(rs232ConfigItems[1]);
											stopBits = Integer.valueOf(rs232ConfigItems[2]);
											parity = Integer.valueOf(rs232ConfigItems[3]);
										} catch (NumberFormatException badField) {
											configuredBaudRate = 38400;
											dataBits = 8;
											stopBits = 1;
											parity = 0;
										}
									}
								}
								baudRate = configuredBaudRate;
								this.serialDriver.a(configuredBaudRate, dataBits, stopBits, parity);
							} else if (this.deviceType == RadioProtocol.TELEINFO) {
								baudRate = 1200;
								this.serialDriver.a(baudRate, 7, 1, 1);
							} else if (this.deviceType == RadioProtocol.RFXCOM) {
								baudRate = 38400;
								this.serialDriver.a(baudRate, 8, 1, 0);
							} else if (this.deviceType == RadioProtocol.ENOCEAN) {
								baudRate = 57600;
								this.serialDriver.a(baudRate, 8, 1, 0);
							} else {
								baudRate = 115200;
								this.serialDriver.a(baudRate, 8, 1, 0);
							}
							break;
						case 0xEA60: //CP210X
							if (this.deviceType == RadioProtocol.RFMBUS) {
								baudRate = 57600;
								Log.d("Zihome", "RFMBUS baudrate:" + baudRate);
								this.serialDriver.a(baudRate, 8, 1, 0);
							} else {
								baudRate = 115200;
								this.serialDriver.a(baudRate, 8, 1, 0);
							}
							break;
						// An unknown product ID returns false without setting baudRate.
						default:
							return serialConfigured;
					}
					serialConfigured = true;
				}
			} catch (IOException ignored) {
			}
		}

		return serialConfigured;
	}

	public final void connect(UsbDevice device) {
		this.device = device;
		// The session and read thread start only when openDevice succeeded; otherwise connected
		// stays false and nothing else happens.
		this.connected = this.openDevice(device);
		if (this.connected) {
			this.session.start();
			this.readLoop = new UsbReadLoop();
			(new Thread(readLoop)).start();
		}
	}

	/**
	 * New line settings for the open dongle, parity none; does nothing while it is not connected.
	 */
	public final void setLineSettings(int baudRate, int dataBits, int stopBits) throws IOException {
		if (this.connected) {
			// The field is updated before the driver call, so if that call throws IOException,
			// baudRate already holds the new value.
			this.baudRate = baudRate;
			this.serialDriver.a(baudRate, dataBits, stopBits, 0);
		}
	}

	@Override
	public final void onStateChanged(ConnectionState state) {
		this.state = state;
	}

	@Override
	public final void onBytes(byte[] bytes) {
		// Counts every callback, including those whose bytes are dropped because the dongle is not
		// connected.
		++this.receiveCount;
		try {
			if (this.connected && !this.serialDriver.a()) {
				this.serialDriver.b(bytes);
			} else {
				this.handleDisconnect();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			this.handleDisconnect();
		}
	}

	/**
	 * Reads every 30 ms into a 25,600-byte buffer (100 × 256). Data read while not CONNECTED is
	 * dropped. Once the device is closed it waits 1 second, starts disconnect handling and ends.
	 */
	final class UsbReadLoop implements Runnable {
		public UsbReadLoop() {
		}

		@Override
		public final void run() {
			while (true) {
				byte pollDelay = 30;
				SystemClock.sleep(pollDelay);
				if (connected && !serialDriver.a()) {
					byte blockCount = 100;
					int bufferSize = blockCount * 256;
					byte[] bytes = new byte[bufferSize];

					try {
						// Only the first count bytes are passed on; an exception here is printed
						// and polling continues.
						int count = serialDriver.a(bytes);
						if (count > 0) {
							if (state == ConnectionState.CONNECTED) {
								session.write(bytes, count);
							}
						}
					} catch (Exception exception) {
						exception.printStackTrace();
					}
				} else {
					byte retryDelay = 100;
					SystemClock.sleep(10 * retryDelay);
					Log.d("UsbTcpServer", "Read error - Usb device not connect");
					handleDisconnect();
					return;
				}
			}
		}
	}

	private Activity activity;

	public RadioProtocol deviceType;
	public int port;
	private DongleListener listener;
	private SocketLink session;
	/**
	 * Taken from the static appContext when the object is built. openDevice reads preferences
	 * through it, and DisconnectionNotifier uses it for resources and toasts.
	 */
	Context context = ZihomeServiceMainActivity.appContext;
	public String statusText = "";

	int receiveCount = 0;

	/**
	 * new Handler() binds to the constructing thread's Looper, so this object must be created on a
	 * thread that has one, or construction throws RuntimeException.
	 */
	Handler handler = new Handler();

	public Boolean disconnectScheduled;
	private com.a.a.a.a.e serialDriver;
	private int reserved;
	private final UsbManager usbManager;
	UsbDevice device;
	public int baudRate;
	public ConnectionState state;
	public Boolean connected;
	private UsbReadLoop readLoop;

	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	{
		this.reserved = 0;
		this.connected = false;
		this.disconnectScheduled = false;
		this.device = null;
	}
}
