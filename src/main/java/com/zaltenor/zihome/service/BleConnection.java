/*
 * Runs three Bluetooth LE jobs on the main-looper handler: scanning, one-shot commands and
 * pairing. The constructor posts a scan runnable, using the newer scanner from API 21 and the
 * legacy one before it. Sightings reach onDeviceFound, which throttles them per address through
 * lastReports and pollingTime and sends one text line to the core server. A command takes the
 * first free index of the 16-entry gatts array; that index also addresses timeouts, deviceStates
 * and deviceStatus. The slot's callback calls handleGattResult and performAction, and
 * releaseDevice frees the slot. Pairing uses the single connection pairingGatt, which nextGattStep
 * advances under per-step and whole-window timers until finishGatt ends it.
 */
package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The BLE manager: scans and reports the devices found to the core, sends the core's commands
 * (BLE: request lines) with retries through GattRetryCallback, and pairs devices (BLEPAIR: request
 * lines) through GattCharacteristicCallback.
 */
public final class BleConnection {

    // ---------------------------------------------------------------------------------------------
    // The real device's service and characteristic UUIDs and command bytes are not in the project's
    // files. The values below are placeholders of this project, kept here in one place.
    // ---------------------------------------------------------------------------------------------
    /** Service and characteristic that take a command. */
    static final UUID COMMAND_SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
    static final UUID COMMAND_CHAR = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
    /** First byte of a command; then channel, mode (0 OFF, 1 ON, 2 DIM) and flags. */
    static final byte COMMAND_HEADER = (byte) 0xA5;
    /** Pairing service and its characteristics (lower-case strings, as the callback compares them). */
    static final UUID pairingService = UUID.fromString("0000ffa0-0000-1000-8000-00805f9b34fb");
    static final String savedCharUuid = "0000ffa1-0000-1000-8000-00805f9b34fb";
    static final String dataCharUuid = "0000ffa2-0000-1000-8000-00805f9b34fb";
    static final String statusCharUuid = "0000ffa3-0000-1000-8000-00805f9b34fb";
    /** First byte of the pairing request written to the status characteristic; then mode, type, code. */
    static final byte PAIRING_REQUEST = (byte) 0x5A;
    /** Status notification telling that the device is paired. */
    static final byte PAIRING_DONE = (byte) 0x01;
    // ---------------------------------------------------------------------------------------------

    /** The standard client characteristic configuration descriptor (enables notifications). */
    static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Pairing steps: notifications on these characteristics are enabled, then the request is written. */
    static final String[] NOTIFY_STEPS = {statusCharUuid, dataCharUuid, savedCharUuid};
    static final int firstPairingStep = 0;
    /**
     * Milliseconds that one GATT step may take before its timeout task runs; used for a command's
     * write and for each pairing step except the final wait.
     */
    static final int STEP_TIMEOUT = 5000;
    /**
     * Length of every per-slot array, so one slot index picked by connectDevice addresses gatts,
     * timeouts, deviceStates and deviceStatus alike.
     */
    static final int SLOTS = 16;

    final Context context;
    /**
     * Scan runnables, command timeouts and pairing timers are all posted here, so they run one at
     * a time on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    // scan
    boolean stopScanRequested;
    boolean scanStopped;
    /** Names read from the devices' scan records, by address. */
    final Map<String, String> names = new ConcurrentHashMap<String, String>();
    /** When each device was last reported to the core, by address. */
    final Map<String, Long> lastReports = new ConcurrentHashMap<String, Long>();
    /** A device is reported to the core at most once in this many seconds (sensor polling time). */
    int pollingTime = 60;
    /**
     * Elapsed-realtime milliseconds of the latest prepareScan or prepareAction, stamped through
     * markActivity.
     */
    long lastActivity;

    // commands: one slot per connection
    final BluetoothGatt[] gatts = new BluetoothGatt[SLOTS];
    final DeferredActionTask[] timeouts = new DeferredActionTask[SLOTS];
    /**
     * Number of slots in state 3 (connected); cancelPending lowers it once for each such slot it
     * drops.
     */
    int connectedCount;
    int[] deviceStates = new int[SLOTS];
    int[] deviceStatus = new int[SLOTS];
    /**
     * Field initialisers run in order, so retryStats below is sized from this value; changing
     * maxRetries later does not resize it.
     */
    int maxRetries = 3;
    /** Retry counts 0 to maxRetries - 1 can reach GattRetryCallback: one slot each. */
    int[] retryStats = new int[maxRetries];
    int successCount;
    int failureCount;
    /**
     * An address is added only on a command's first attempt, so a retried command is listed once;
     * while the list is non-empty, shouldToggleScan keeps a stopped scan from starting.
     */
    final List<String> pendingAddresses = new ArrayList<String>();

    // pairing
    final PairingTimeoutTask pairingTimeout = new PairingTimeoutTask(this);
    /**
     * finishGatt acts only on this exact object and then nulls it, so an older connection passed
     * in later cannot end a newer pairing.
     */
    BluetoothGatt pairingGatt;
    GattActionTask gattTimeout;
    /**
     * Five bytes built by handleDevice and written at the step after the three notification steps.
     */
    byte[] pairingRequest;
    /**
     * Milliseconds, converted from the seconds given to handleDevice; used both for pairingTimeout
     * and for the last step's wait.
     */
    int pairingWindow;
    /**
     * -1 while no pairing is in progress; handleDevice sets it to the core's number and a
     * PAIRING_DONE status resets it.
     */
    int pairingIndex = -1;
    /**
     * Index of the step nextGattStep runs next: 0 to 2 enable the NOTIFY_STEPS notifications, 3
     * writes the request, 4 only waits for the answer.
     */
    int pairingStep;
    List<BluetoothGattService> discoveredServices;
    /**
     * Set true by handleDevice for each new pairing connection.
     */
    boolean awaitingServices;
    int savedIndex;
    byte[] savedValue;

    /** State of the scan cycle of BluetoothLeScanner (BleScanRunnable, BleScanCallback). */
    final class BleScanState {
        /**
         * The enclosing manager, so the scan runnables and callbacks can reach it through the
         * state object they hold.
         */
        final BleConnection connection = BleConnection.this;
        boolean running, toggling, scanning, stopAfterCycle;
        ScanCallback scanCallback;
        List<ScanFilter> filters;
        ScanSettings settings;
        Runnable scanRunnable;
    }

    /** State of the scan cycle of the older startLeScan (LeScanRunnable, LegacyLeScanCallback). */
    final class BleLeScanState {
        final BleConnection connection = BleConnection.this;
        boolean active, scanning, stopped, toggleAllowed;
        BluetoothAdapter.LeScanCallback leScanCallback;
    }

    /**
     * Starts the scan cycle: BluetoothLeScanner from API 21, the older startLeScan before.
     */
    BleConnection(Context context) {
        this.context = context;
        // With no default adapter, no scan state is built and nothing is posted; context is still
        // set, so getContext keeps working.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            // no Bluetooth on this device
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BleScanState state = new BleScanState();
            state.running = true;
            state.scanCallback = new BleScanCallback(state);
            state.filters = new ArrayList<ScanFilter>();
            // an empty filter matches every device
            state.filters.add(new ScanFilter.Builder().build());
            // Low-latency mode scans at the highest duty cycle, which finds advertisements fastest
            // at the cost of battery.
            state.settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            state.scanRunnable = new BleScanRunnable(state);
            // Posted rather than run, so the first scan step starts on the main looper after the
            // constructor has returned.
            this.handler.post(state.scanRunnable);
        } else {
            BleLeScanState state = new BleLeScanState();
            state.active = true;
            state.leScanCallback = new LegacyLeScanCallback(state);
            this.handler.post(new LeScanRunnable(state));
        }
    }

    Context getContext() {
        return this.context;
    }

    // --- scan ---

    void prepareScan() {
        markActivity();
    }

    /**
     * A running scan may always stop; a new one starts only while no command is pending, so that it
     * does not slow the command's connection.
     */
    boolean shouldToggleScan(boolean scanning) {
        return scanning || this.pendingAddresses.isEmpty();
    }

    /**
     * Walks the record's advertising structures (length, type, data) and keeps the device's local
     * name (types 0x08 shortened, 0x09 complete).
     */
    void parseScanRecord(BluetoothDevice device, byte[] record) {
        // Each structure is a length byte L followed by L bytes (one type byte and L-1 data
        // bytes), so the next starts L+1 further on. A zero or negative length byte ends the walk.
        // Example: {5, 0x09, 'A','B','C','D', 0} gives type 0x09, the name "ABCD" from offset 2,
        // and then i=6, where the 0 stops the loop.
        for (int i = 0; i + 1 < record.length && record[i] > 0; i += record[i] + 1) {
            int type = record[i + 1] & 255;
            // i + L < length holds exactly when the structure's last data byte, at index i + L,
            // lies inside the array.
            if ((type == 0x08 || type == 0x09) && i + record[i] < record.length) {
                // Each name found overwrites the previous one under the address, so the last name
                // structure in the record wins.
                this.names.put(device.getAddress(), new String(record, i + 2, record[i] - 1, StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Reports the device to the core as "BLE : address rssi record-in-hex name", at most once in
     * pollingTime seconds for each device: sensors are read from what they advertise.
     */
    void onDeviceFound(BluetoothDevice device, int rssi, byte[] record) {
        String address = device.getAddress();
        // Elapsed realtime is monotonic since boot, so wall-clock changes cannot shorten or
        // stretch the throttle window.
        long now = SystemClock.elapsedRealtime();
        Long last = this.lastReports.get(address);
        // pollingTime is in seconds and is widened to long before the multiplication. With 60, a
        // sighting 59 999 ms after the last report is dropped and one at 60 000 ms is sent; with 0
        // or less, every sighting is sent.
        if (last != null && now - last < this.pollingTime * 1000L) {
            return;
        }
        // Only a reported sighting stores a new time, so dropped sightings do not push the window
        // back.
        this.lastReports.put(address, now);
        ZihomeServiceMainActivity.server.sendText("BLE : " + address + " " + rssi + " " + hex(record) + " " + nameOf(device));
    }

    void setPollingTime(int seconds) {
        this.pollingTime = seconds;
    }

    /** The name the device advertised, else its own name, else its address. */
    String nameOf(BluetoothDevice device) {
        String name = this.names.get(device.getAddress());
        if (name == null) {
            // Used only when the scan record carried no name; getName may itself return null,
            // which falls through to the address.
            name = device.getName();
        }
        return name != null ? name : device.getAddress();
    }

    void markActivity() {
        this.lastActivity = SystemClock.elapsedRealtime();
    }

    // --- commands ---

    /**
     * One attempt of a command: the device gets a free slot and a connection whose GattRetryCallback
     * carries the retry count. deviceStates: 1 connecting, 3 connected, 2 disconnected.
     * deviceStatus: 0 started, 5 command written, 6 done, 8 unrecognised device.
     */
    synchronized void connectDevice(Context ctx, int channel, BluetoothDevice device, int mode, int flags, int retry) {
        // Picks the lowest index whose gatts entry is null; the slot counts as taken only once
        // connectGatt's result is stored at the end.
        int index = 0;
        while (this.gatts[index] != null) {
            index++;
        }
        // Retries pass retry > 0, so one command keeps a single pendingAddresses entry however
        // many attempts it makes.
        if (retry == 0) {
            this.pendingAddresses.add(device.getAddress());
        }
        // Status and state are set before connectGatt is called, because the new callback may read
        // them as soon as the connection starts.
        this.deviceStatus[index] = 0;
        this.deviceStates[index] = 1;
        // autoConnect false asks for a direct connection now, instead of waiting in the background
        // for the device to appear.
        this.gatts[index] = device.connectGatt(ctx, false, new GattRetryCallback(this, index, nameOf(device), mode, retry, channel, device, flags));
    }

    /**
     * Called after service discovery, then after the command's write: the first writes the command,
     * the second ends the attempt as done. A failure ends it for a retry; a device without the
     * command characteristic ends it as unrecognised.
     */
    void handleGattResult(BluetoothGatt gatt, int index, int channel, int status, int mode, int flags) {
        // A non-success status from discovery or from the write ends the attempt as failed and
        // leaves deviceStatus as it was.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            performAction(index, true);
            return;
        }
        // Status 5 means the command has already been written, so this call is the write's answer;
        // performAction then marks the attempt 6 (done).
        if (this.deviceStatus[index] == 5) {
            performAction(index, false);
            return;
        }
        // A missing service or characteristic gives null, which the check below treats as an
        // unrecognised device.
        BluetoothGattService service = gatt.getService(COMMAND_SERVICE);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(COMMAND_CHAR);
        if (characteristic == null) {
            // Status 8 marks the device as unrecognised; the attempt still ends through the failed
            // path.
            this.deviceStatus[index] = 8;
            performAction(index, true);
            return;
        }
        this.deviceStatus[index] = 5;
        // Four bytes: COMMAND_HEADER, then channel, mode and flags, each cut to its low 8 bits.
        // For example, channel 2, mode 1 (ON) and flags 0 give COMMAND_HEADER 02 01 00.
        characteristic.setValue(new byte[] {COMMAND_HEADER, (byte) channel, (byte) mode, (byte) flags});
        // armed before the write, whose answer may come at once
        startTimeout(gatt, index, STEP_TIMEOUT);
        gatt.writeCharacteristic(characteristic);
    }

    /** On time out, a DeferredActionTask ends the slot's attempt as failed. */
    void startTimeout(BluetoothGatt gatt, int index, int ms) {
        // The slot's earlier task is removed first, so at most one timeout per slot is pending.
        cancelTimeout(gatt, index);
        // A new task object each time, so cancelTimeout's removeCallbacks matches exactly this
        // slot's current task.
        this.timeouts[index] = new DeferredActionTask(this, index);
        this.handler.postDelayed(this.timeouts[index], ms);
    }

    void cancelTimeout(BluetoothGatt gatt, int index) {
        // The gatt argument is not used; removing a task that has already run, or was never
        // posted, does nothing.
        this.handler.removeCallbacks(this.timeouts[index]);
    }

    void prepareAction() {
        markActivity();
    }

    /**
     * Ends the attempt on slot index by disconnecting: GattRetryCallback then retries a failed
     * attempt, or reports a done one (status 6).
     */
    void performAction(int index, boolean failed) {
        // A failed end keeps the current status, for example 8 for an unrecognised device; only
        // success overwrites it with 6.
        if (!failed) {
            this.deviceStatus[index] = 6;
        }
        BluetoothGatt gatt = this.gatts[index];
        if (gatt != null) {
            // Only asks the device to disconnect; the slot stays taken until releaseDevice runs.
            gatt.disconnect();
        }
    }

    /** Closes the slot's connection and frees the slot. */
    void releaseDevice(int index) {
        // The timeout is removed first so it cannot end an attempt that a later connectDevice
        // starts in the same slot.
        cancelTimeout(null, index);
        if (this.gatts[index] != null) {
            this.gatts[index].close();
        }
        // A null entry is what connectDevice's search looks for, so this line frees the slot.
        this.gatts[index] = null;
    }

    static void updateDeviceState(BleConnection manager, int index, boolean connected) {
        // The connected flag only chooses the word logged; connectedCount is printed as it stands.
        Log.d("Zihome", "BLE slot " + index + (connected ? " connected" : " disconnected") + ", connections: " + manager.connectedCount);
    }

    /** Drops every command in progress: its connection is closed, so no retry follows. */
    synchronized void cancelPending() {
        for (int i = 0; i < SLOTS; i++) {
            if (this.gatts[i] != null) {
                // Only slots in state 3 were counted as connected. Two connected slots and one
                // connecting slot therefore lower connectedCount by two.
                if (this.deviceStates[i] == 3) {
                    this.connectedCount--;
                }
                this.deviceStates[i] = 2;
                releaseDevice(i);
            }
        }
        // An empty list lets shouldToggleScan start a stopped scan again.
        this.pendingAddresses.clear();
    }

    // --- pairing ---

    /**
     * Pairs the device: index is the core's number for it, mode and type are sent in the pairing
     * request and given back with each notification, timeout is the pairing window in seconds and
     * code the pairing code sent in the request.
     */
    void handleDevice(int index, int mode, BluetoothDevice device, int type, int timeout, int code) {
        // one pairing at a time: an earlier one's connection ends
        finishGatt(this.pairingGatt);
        this.pairingIndex = index;
        // Seconds to milliseconds; for example, 30 gives 30000 for both the pairing window timer
        // and the final step's wait.
        this.pairingWindow = timeout * 1000;
        // The code is split big-endian into its low 16 bits: 0x1234 gives 0x12 then 0x34, and
        // higher bits are dropped.
        this.pairingRequest = new byte[] {PAIRING_REQUEST, (byte) mode, (byte) type, (byte) (code >> 8), (byte) code};
        this.awaitingServices = true;
        // The previous window timer is removed before posting, so only one pairing window runs and
        // it starts counting from now.
        this.handler.removeCallbacks(this.pairingTimeout);
        this.handler.postDelayed(this.pairingTimeout, this.pairingWindow);
        // The callback carries mode and type, so handleNotification can give them back with every
        // notification of this pairing.
        this.pairingGatt = device.connectGatt(this.context, false, new GattCharacteristicCallback(this, nameOf(device), index, mode, type));
    }

    /**
     * Runs the next pairing step; each step's answer calls this again. After the request, the
     * device answers within the pairing window (once its user accepts).
     */
    void nextGattStep(BluetoothGatt gatt) {
        BluetoothGattService service = gatt.getService(pairingService);
        // Post-increment: this call runs step n and stores n+1, and the answer to step n triggers
        // the call that runs step n+1.
        int step = this.pairingStep++;
        // Notifications are enabled on the status, data and saved characteristics, in that order
        // and one descriptor write at a time. Android's GATT client accepts only one outstanding
        // operation, so each write waits for the previous one's answer.
        if (step < NOTIFY_STEPS.length) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(NOTIFY_STEPS[step]));
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCC_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Each step restarts the single pairing step timer, so a step that gets no answer
            // within STEP_TIMEOUT ends the connection.
            startGattTimeout(gatt, STEP_TIMEOUT);
            gatt.writeDescriptor(descriptor);
        } else if (step == NOTIFY_STEPS.length) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(statusCharUuid));
            characteristic.setValue(this.pairingRequest);
            startGattTimeout(gatt, STEP_TIMEOUT);
            gatt.writeCharacteristic(characteristic);
        } else if (step == NOTIFY_STEPS.length + 1) {
            // Step 4 writes nothing: it only waits, for the whole pairing window, for the status
            // notification. Calls past step 4 do nothing.
            startGattTimeout(gatt, this.pairingWindow);
        }
    }

    /** Ends the pairing connection, once. */
    void finishGatt(BluetoothGatt gatt) {
        // A second call, or a call with an older connection, returns here, so one connection is
        // ended at most once.
        if (gatt == null || gatt != this.pairingGatt) {
            return;
        }
        // Cleared before disconnecting, so any reentry through finishGatt fails the identity check
        // above.
        this.pairingGatt = null;
        cancelGattTimeout(gatt);
        gatt.disconnect();
        // After close, the client is released and this gatt object cannot be used again.
        gatt.close();
    }

    /** On time out, a GattActionTask ends the pairing connection. */
    void startGattTimeout(BluetoothGatt gatt, int ms) {
        // One timer is shared by all pairing steps, and starting one replaces the last.
        cancelGattTimeout(gatt);
        // The task keeps this gatt, so on time out it ends that connection.
        this.gattTimeout = new GattActionTask(this, gatt);
        this.handler.postDelayed(this.gattTimeout, ms);
    }

    void cancelGattTimeout(BluetoothGatt gatt) {
        this.handler.removeCallbacks(this.gattTimeout);
    }

    boolean hasService(BluetoothGatt gatt, UUID service) {
        return gatt.getService(service) != null;
    }

    /**
     * Reports a notification of the pairing to the core as "BLEPAIR : index mode type kind value"
     * (kind 0 data, 4 status; value in hex), followed by the saved characteristic's value when it
     * came from this pairing. The status PAIRING_DONE closes the pairing and its connection.
     */
    void handleNotification(int mode, int type, int kind, int index, byte[] value, int savedIndex, byte[] savedValue) {
        // For example, index 3, mode 1, type 2, kind 4 and value {0x01} give "BLEPAIR : 3 1 2 4
        // 01".
        String line = "BLEPAIR : " + index + " " + mode + " " + type + " " + kind + " " + hex(value);
        // The saved value is appended only when it was stored for this same pairing number.
        if (savedValue != null && savedIndex == index) {
            line = line + " " + hex(savedValue);
        }
        ZihomeServiceMainActivity.server.sendText(line);
        // Kind 4 is a status notification; its first byte alone decides whether pairing is done.
        if (kind == 4 && value[0] == PAIRING_DONE) {
            this.pairingIndex = -1;
            // Posted rather than run here, so the connection is ended after this notification's
            // handling has returned.
            this.handler.post(new GattActionTask(this, this.pairingGatt));
        }
    }

    static void logBytes(String prefix, byte[] bytes) {
        Log.d("Zihome", prefix + hex(bytes));
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // & 255 maps a negative byte to 0..255, so each byte gives exactly two lowercase
            // digits: -1 gives "ff" and 10 gives "0a". An empty array gives "".
            text.append(String.format("%02x", b & 255));
        }
        return text.toString();
    }
}
