/*
 * A GATT callback that tears down every connection it reports on, ignoring status and new state,
 * so even a successful connect ends at once; the owner is only stored.
 */
package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

//disconnects and closes the GATT connection on any connection state change
final class GattDisconnectCallback extends BluetoothGattCallback {
final BleConnection owner;
GattDisconnectCallback(BleConnection owner) {
	super();
	this.owner  =   owner;
}

@Override
public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
	gatt.disconnect();
	gatt.close();
}}
