/*
 * Receives results from the platform BLE scanner for one scan state and hands each advertised
 * device to the shared connection. Scan failures are logged with their error code and reported as
 * an error toast through the main activity.
 */
package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

final class BleScanCallback extends ScanCallback {
    final BleConnection.BleScanState state;

    BleScanCallback(BleConnection.BleScanState bleScanState) {
        this.state = bleScanState;
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        Log.e("Zihome", "onScanFailed error code=" + errorCode);
        ((ZihomeServiceMainActivity) this.state.connection.context).showToast(true, "BLE error scanning!");
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        int rssi = result.getRssi();
        BluetoothDevice btDevice = result.getDevice();
        byte[] advertisedData = result.getScanRecord().getBytes();
        // The record is parsed before the device is reported, and both calls get the same raw
        // advertisement bytes.
        this.state.connection.parseScanRecord(btDevice, advertisedData);
        this.state.connection.onDeviceFound(btDevice, rssi, advertisedData);
    }
}
