/*
 * Holds a device and six int arguments captured at construction. When run, it passes them
 * unchanged to the owner's handleDevice, so that call can be queued on a handler or another
 * thread.
 */
package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothDevice;

final class BluetoothDeviceRunnable implements Runnable {
    final BleConnection owner;
    private final int index;
    private final int mode;
    private final BluetoothDevice device;
    private final int type;
    private final int timeout;
    private final int code;

    /**
     * The arguments are stored in the same order that handleDevice takes them in run().
     */
    BluetoothDeviceRunnable(final BleConnection owner, final int index, final int mode, final BluetoothDevice device, final int type, final int timeout, final int code) {
        this.owner = owner;
        this.index = index;
        this.mode = mode;
        this.device = device;
        this.type = type;
        this.timeout = timeout;
        this.code = code;
    }

    @Override
    public final void run() {
        owner.handleDevice(index, mode, device, type, timeout, code);
    }
}
