package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** SKELETON: to be written. */
public final class BleConnection {
    static String savedCharUuid = "";
    static String dataCharUuid = "";
    static String statusCharUuid = "";
    static java.util.UUID pairingService;
    static int firstPairingStep = 0;

    final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean stopScanRequested;
    boolean scanStopped;
    int connectedCount;
    int[] deviceStates = new int[16];
    int[] deviceStatus = new int[16];
    int maxRetries = 3;
    int[] retryStats = new int[3];
    int successCount;
    int failureCount;
    final List<String> pendingAddresses = new ArrayList<String>();
    int pairingIndex = -1;
    int pairingStep;
    List<BluetoothGattService> discoveredServices;
    boolean awaitingServices;
    int savedIndex;
    byte[] savedValue;

    final class BleScanState {
        final BleConnection connection = BleConnection.this;
        boolean running, toggling, scanning, stopAfterCycle;
        ScanCallback scanCallback;
        List<ScanFilter> filters;
        ScanSettings settings;
        Runnable scanRunnable;
    }

    final class BleLeScanState {
        final BleConnection connection = BleConnection.this;
        boolean active, scanning, stopped, toggleAllowed;
        BluetoothAdapter.LeScanCallback leScanCallback;
    }

    BleConnection(Context context) {
        this.context = context;
    }

    Context getContext() { return context; }
    void prepareScan() { }
    boolean shouldToggleScan(boolean scanning) { return true; }
    void parseScanRecord(BluetoothDevice device, byte[] record) { }
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] record) { }
    void setPollingTime(int seconds) { }
    void connectDevice(Context ctx, int channel, BluetoothDevice device, int mode, int flags, int retry) { }
    void handleGattResult(BluetoothGatt gatt, int index, int channel, int status, int mode, int flags) { }
    void startTimeout(BluetoothGatt gatt, int index, int ms) { }
    void cancelTimeout(BluetoothGatt gatt, int index) { }
    void markActivity() { }
    void releaseDevice(int index) { }
    static void updateDeviceState(BleConnection manager, int index, boolean connected) { }
    void cancelPending() { }
    void prepareAction() { }
    void performAction(int code, boolean b) { }
    void handleDevice(int x, int y, BluetoothDevice device, int width, int height, int flags) { }
    void nextGattStep(BluetoothGatt gatt) { }
    void finishGatt(BluetoothGatt gatt) { }
    void startGattTimeout(BluetoothGatt gatt, int ms) { }
    void cancelGattTimeout(BluetoothGatt gatt) { }
    boolean hasService(BluetoothGatt gatt, java.util.UUID service) { return false; }
    void handleNotification(int mode, int type, int kind, int index, byte[] value, int savedIndex, byte[] savedValue) { }
    static void logBytes(String prefix, byte[] bytes) { }
}
