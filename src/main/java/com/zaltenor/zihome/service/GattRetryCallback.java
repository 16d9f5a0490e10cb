package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

/**
 * Callback for one command attempt on one device. It carries its retry count, so a disconnect can
 * reconnect with the count plus one.
 */
final class GattRetryCallback extends BluetoothGattCallback {
    private final int channel;
    private final BluetoothDevice device;
    private final int deviceIndex;
    private final String deviceName;
    private final int flags;
    final BleConnection manager;
    private final int mode;
    private final int retryCount;

    GattRetryCallback(BleConnection connection, int index, String deviceName, int mode, int retryCount, int channel, BluetoothDevice device, int flags) {
        this.manager = connection;
        this.deviceIndex = index;
        this.deviceName = deviceName;
        this.mode = mode;
        this.retryCount = retryCount;
        this.channel = channel;
        this.device = device;
        this.flags = flags;
    }

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The pending timeout is cancelled before the result is handled.
        this.manager.cancelTimeout(gatt, this.deviceIndex);
        this.manager.handleGattResult(gatt, this.deviceIndex, this.channel, status, this.mode, this.flags);
    }

    /**
     * Aka "command has been sent"
     */
    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        this.manager.markActivity();
        this.manager.cancelTimeout(gatt, this.deviceIndex);
        this.manager.handleGattResult(gatt, this.deviceIndex, this.channel, status, this.mode, this.flags);
    }

    /**
     * Callback indicating when GATT client has connected/disconnected to/from a remote
     * GATT server.
     *
     * @param gatt     GATT client
     * @param status   Status of the connect or disconnect operation.
     *                 {@link BluetoothGatt#GATT_SUCCESS} if the operation succeeds.
     * @param newState Returns the new connection state. Can be one of
     *                 {@link BluetoothProfile#STATE_DISCONNECTED} or
     *                 {@link BluetoothProfile#STATE_CONNECTED}
     */
    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Serialises connection changes of all callbacks on the shared manager, whose counters
        // they update; the nested block takes the same monitor again, which Java allows.
        synchronized (this.manager) {
            this.manager.markActivity();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (this.manager) {
                    // 7000 ms guard covering service discovery; onServicesDiscovered cancels it.
                    this.manager.startTimeout(gatt, this.deviceIndex, 7000);
                    this.manager.connectedCount++;
                    // Device state is 3 while connected and 2 after disconnect.
                    this.manager.deviceStates[this.deviceIndex] = 3;
                }
                this.manager.markActivity();
                // Discovery starts only after the timeout is armed, so a callback that never
                // arrives still times out.
                gatt.discoverServices();

            } else { // any state other than STATE_CONNECTED
                String modeStr = "???";
                // Mode 0/1/2 is shown as OFF/ON/DIM in toasts; any other value shows "???".
                if (this.mode == 0) {
                    modeStr = "OFF";
                }
                if (this.mode == 1) {
                    modeStr = "ON";
                }
                if (this.mode == 2) {
                    modeStr = "DIM";
                }

                if (newState == BluetoothProfile.STATE_DISCONNECTED) { // disconnected
                    this.manager.releaseDevice(this.deviceIndex);
                    // only an attempt that reported connected (state 3) counts as a connection
                    if (this.manager.deviceStates[this.deviceIndex] == 3) {
                        this.manager.connectedCount--;
                    }
                    this.manager.deviceStates[this.deviceIndex] = 2;
                    BleConnection.updateDeviceState(this.manager, this.deviceIndex, false);

                    // Status 6 skips all retry handling and falls through to the success path.
                    if (this.manager.deviceStatus[this.deviceIndex] != 6) {
                        // Retries while retryCount < maxRetries - 1. For example, maxRetries 3
                        // allows counts 0, 1 and 2, so at most three attempts. Status 8 never
                        // retries.
                        if (this.retryCount < this.manager.maxRetries - 1 && this.manager.deviceStatus[this.deviceIndex] != 8) {
                            // The return keeps a retried attempt from also being counted as
                            // success or failure.
                            this.manager.connectDevice(this.manager.getContext(), this.channel, this.device, this.mode, this.flags, this.retryCount + 1);
                            return;
                        }
                        // Status 8 is reported as an unrecognised device and adds to neither
                        // successCount nor failureCount.
                        if (this.manager.deviceStatus[this.deviceIndex] == 8) {
                            ((ZihomeServiceMainActivity) this.manager.context).showToast(false, this.deviceName + " " + modeStr + ": Unable de recognize device (UUID?) :-(");
                            this.manager.pendingAddresses.remove(gatt.getDevice().getAddress());
                            return;
                        }
                        ((ZihomeServiceMainActivity) this.manager.context).showToast(false, this.deviceName + " " + modeStr + ": bad end. no more retry :-(");
                        // Failure is counted only once retries are used up.
                        this.manager.failureCount++;
                        this.manager.pendingAddresses.remove(gatt.getDevice().getAddress());
                        return;
                    }
                }

                // reached on a finished command or on a state change other than disconnected
                this.manager.pendingAddresses.remove(gatt.getDevice().getAddress());
                // The retry suffix appears only when the command needed at least one retry.
                String retrySuffix = "";
                if (this.retryCount != 0) {
                    retrySuffix = " (retries:" + this.retryCount + ")";
                }

                ((ZihomeServiceMainActivity) this.manager.context).showToast(false, this.deviceName + " " + modeStr + ": OK" + retrySuffix);
                this.manager.successCount++;
                // retryStats is indexed by retryCount, so it needs an entry for every count
                // connectDevice can pass in.
                this.manager.retryStats[this.retryCount]++;
            }

        }
    }

    /**
     * Callback for a characteristic notification.
     */
    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // A notification only shows the link is alive; it does not advance handleGattResult.
        this.manager.markActivity();
        this.manager.cancelTimeout(gatt, this.deviceIndex);
    }

    /**
     * Callback invoked when the list of remote services, characteristics and descriptors
     * for the remote device have been updated, ie new services have been discovered.
     *
     * @param gatt   GATT client invoked {@link BluetoothGatt#discoverServices}
     * @param status {@link BluetoothGatt#GATT_SUCCESS} if the remote device
     *               has been explored successfully.
     */
    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        this.manager.markActivity();
        this.manager.cancelTimeout(gatt, this.deviceIndex);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                        descriptor.getValue();
                    }
                }
            }
        }
        // Called for every status, so discovery failures also reach handleGattResult.
        this.manager.handleGattResult(gatt, this.deviceIndex, this.channel, status, this.mode, this.flags);
    }
}
