package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothDevice;

/**
 * Captures the arguments so handleDevice runs later with the values fixed at construction.
 */
final class BluetoothDeviceRunnable implements Runnable {
    final BleConnection owner;
    private final int x;
    private final int y;
    private final BluetoothDevice device;
    private final int width;
    private final int height;
    private final int flags;

    BluetoothDeviceRunnable(final BleConnection owner, final int x, final int y, final BluetoothDevice device, final int width, final int height, final int flags) {
        this.owner = owner;
        this.x = x;
        this.y = y;
        this.device = device;
        this.width = width;
        this.height = height;
        this.flags = flags;
    }

    @Override
    public final void run() {
        owner.handleDevice(x, y, device, width, height, flags);
    }
}
