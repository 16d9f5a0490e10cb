/*
 * When a USB device is detected for a radio protocol, looks up that protocol's UsbDongleConnection
 * in the activity's protocolModules and connects it to the device.
 */
package com.zaltenor.zihome.service;

import android.hardware.usb.UsbDevice;

import com.zaltenor.zihome.service.link.RadioProtocol;
import com.zaltenor.zihome.service.link.UsbDeviceDetector;
import com.zaltenor.zihome.service.link.UsbDongleConnection;

final class UsbAttachListener implements UsbDeviceDetector.DeviceListener {

	final ZihomeServiceMainActivity activity;
	
    UsbAttachListener(ZihomeServiceMainActivity activityArg) {
		this.activity = activityArg;
	}

	@Override
	public void onDeviceDetected(RadioProtocol protocol, UsbDevice dev) {
		UsbDongleConnection conn = activity.protocolModules.get(protocol);
		conn.connect(dev);
	}  
}
