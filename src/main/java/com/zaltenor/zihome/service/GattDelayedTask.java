/*
 * Runnable holding a GATT connection that, when run, calls the manager's nextGattStep for it; it
 * also stores a fixed 50 ms delay value.
 */
package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothGatt;

final class GattDelayedTask implements Runnable {
    private final int delayMillis;
    private final BluetoothGatt gatt;
    final BleConnection manager;

    GattDelayedTask(BleConnection manager, BluetoothGatt gatt) {
        this.manager = manager;
        this.delayMillis = 50;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        this.manager.nextGattStep(this.gatt);
    }
}
