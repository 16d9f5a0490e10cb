/*
 * Runnable that binds a GATT connection to its manager, so finishGatt runs for that connection
 * whenever the task is executed.
 */
package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothGatt;

final class GattActionTask implements Runnable {
    private final BluetoothGatt gatt;
    final BleConnection manager;

    GattActionTask(BleConnection manager, BluetoothGatt gatt) {
        this.manager = manager;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        this.manager.finishGatt(this.gatt);
    }
}
