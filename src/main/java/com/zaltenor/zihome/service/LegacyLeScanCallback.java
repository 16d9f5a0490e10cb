/*
 * Receives devices from the older adapter-level LE scan and passes each one to the connection: its
 * scan record is parsed first, then the device is reported with its signal strength.
 */
package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LegacyLeScanCallback implements BluetoothAdapter.LeScanCallback {
    final BleConnection.BleLeScanState state;

    LegacyLeScanCallback(BleConnection.BleLeScanState bleLeScanState) {
        this.state = bleLeScanState;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.state.connection.parseScanRecord(device, scanRecord);
        this.state.connection.onDeviceFound(device, rssi, scanRecord);
    }
}
