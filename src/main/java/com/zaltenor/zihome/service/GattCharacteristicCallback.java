/*
 * Handles GATT events for one pairing connection and drives the manager's step sequence. A
 * connection starts an 8000 ms timeout and service discovery, and once the pairing service is
 * found the first pairing step runs. Each completed read, write or descriptor write cancels the
 * timeout and moves on to the next step, and a disconnection finishes the connection. A
 * notification on the saved characteristic is stored on the manager, and later data and status
 * notifications are handed over together with it.
 */
package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

final class GattCharacteristicCallback extends BluetoothGattCallback {
    private final int index;
    final BleConnection manager;
    private final int mode;
    private final String name;
    private final int type;

    GattCharacteristicCallback(BleConnection manager, String name, int index, int mode, int type) {
        this.manager = manager;

        this.name = name;
        this.index = index;
        this.mode = mode;
        this.type = type;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        this.manager.cancelGattTimeout(gatt);
        String uuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();
        // substring(4, 8) takes the four hex digits after the leading '0000' of a standard 128-bit
        // UUID string and uses them as a short log tag.
        BleConnection.logBytes(uuid.substring(4, 8) + " >>> ", value);
        // The value is kept on the manager rather than in this callback, and it is passed along
        // with each later data or status notification.
        if (uuid.equals(BleConnection.savedCharUuid)) {
            this.manager.savedIndex = this.index;
            this.manager.savedValue = value;
        }
        if (uuid.equals(BleConnection.dataCharUuid)) {
            // The third argument tells the handler which characteristic sent the value: 0 for data
            // and 4 for status.
            this.manager.handleNotification(this.mode, this.type, 0, this.index, value, this.manager.savedIndex, this.manager.savedValue);
        }
        if (uuid.equals(BleConnection.statusCharUuid)) {
            this.manager.handleNotification(this.mode, this.type, 4, this.index, value, this.manager.savedIndex, this.manager.savedValue);
            // Masking with 255 reads the byte as unsigned, so 0x82 compares as 130 rather than
            // -126; that status re-arms a 1000 ms timeout.
            if ((value[0] & 255) == 130) {
                this.manager.startGattTimeout(gatt, 1000);
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.manager.cancelGattTimeout(gatt);
        this.manager.nextGattStep(gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.manager.cancelGattTimeout(gatt);
        this.manager.nextGattStep(gatt);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // This timeout covers service discovery and is cancelled first thing in
            // onServicesDiscovered.
            this.manager.startGattTimeout(gatt, 8000);
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            this.manager.cancelGattTimeout(gatt);
            this.manager.finishGatt(gatt);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        this.manager.cancelGattTimeout(gatt);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            this.manager.discoveredServices = gatt.getServices();
            for (BluetoothGattService service : this.manager.discoveredServices) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        descriptor.getValue();
                    }
                }
            }
        }
        // The pairing check runs whatever the discovery status was; without the pairing service,
        // no step is started.
        if (this.manager.hasService(gatt, BleConnection.pairingService)) {
            this.manager.awaitingServices = false;
            // The step counter is reset before nextGattStep, so every pairing begins at the first
            // step.
            this.manager.pairingStep = BleConnection.firstPairingStep;
            this.manager.nextGattStep(gatt);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        this.manager.cancelGattTimeout(gatt);
        this.manager.nextGattStep(gatt);
    }
}
