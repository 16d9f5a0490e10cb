/*
 * Runnable that holds a GATT connection and, when run, advances the manager's step sequence for it
 * through nextGattStep.
 */
package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothGatt;

final class GattCallTask implements Runnable {
    private final BluetoothGatt gatt;
    final BleConnection manager;

    GattCallTask(BleConnection manager, BluetoothGatt gatt) {
        this.manager = manager;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        this.manager.nextGattStep(this.gatt);
    }
}
