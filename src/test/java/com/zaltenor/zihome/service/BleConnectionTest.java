/*
 * Drives the app's BLE handling through Robolectric's Bluetooth shadows. Scan callbacks are fed
 * ScanResults built from RECORD, and GATT connections are looked up on the remote device's shadow.
 * Services with write-and-notify characteristics are attached to a connection before it is
 * reported as connected. Requests enter as core lines such as BLE and BLEPAIR. Outcomes are read
 * back from core lines, toasts, and the public counters and lists of
 * ZihomeServiceMainActivity.bleManager. idleFor advances the main looper's clock to trigger timed
 * behaviour, while gatts waits in real time, running the looper, until enough connections exist.
 */
package com.zaltenor.zihome.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest {
    static final String ADDRESS_PREFIX = "AA:BB:CC:DD:EE:";
    /** Flags, then the complete local name "Lamp". */
    static final byte[] RECORD = {2, 1, 6, 5, 9, 'L', 'a', 'm', 'p', 0};

    @Test
    public void scanCycleReportsEachResultAndShowsScanFailure() throws Exception {
        AppTestSupport.startApp();
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // Right after start exactly one scan is registered; the same callback object comes back
        // for the next scan, as the equality below checks.
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();
        // After 2 s of looper time the first scan has stopped, and 0.5 s later the same callback
        // is registered again.
        idleFor(2000);
        assertTrue(scanner.getScanCallbacks().isEmpty());
        idleFor(500);
        assertEquals(Collections.singleton(callback), scanner.getScanCallbacks());
        // a stop asked between two scans ends the cycle once the scan it starts is stopped
        idleFor(2000);
        ZihomeServiceMainActivity.bleManager.stopScanRequested = true;
        // 3 s covers the start and stop of the scan the stop request lets run, after which no
        // callback is registered any more.
        idleFor(3000);
        assertTrue(scanner.getScanCallbacks().isEmpty());
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            // The callback is invoked directly, so results still arrive after the cycle has ended.
            callback.onScanResult(1, result(ADDRESS_PREFIX + "01", -60));
            // The reported line is the address, the RSSI, the raw record in lowercase hex, then
            // the name carried in the record.
            assertEquals("BLE : " + ADDRESS_PREFIX + "01 -60 02010605094c616d7000 Lamp", core.readUntil("BLE : "));
        }
        // A scan failure is reported as a toast, not as a core line.
        callback.onScanFailed(2);
        AppTestSupport.idle();
        assertEquals("BLE error scanning!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pollingTimeFromPageSpacesReportsOfADevice() throws Exception {
        AppTestSupport.startApp();
        ScanCallback callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // A polling time of 5 set from the page makes the app hold back repeated reports of one
        // device for 5 s of looper time; other devices are unaffected.
        ZihomeServiceMainActivity.webViews[0].androidBridge.setBleSensorPollingTime(5);
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            callback.onScanResult(1, result(ADDRESS_PREFIX + "02", -70));
            // This repeat of the ...02 device is held back, so the next BLE line is the ...03
            // device.
            callback.onScanResult(1, result(ADDRESS_PREFIX + "02", -70));
            callback.onScanResult(1, result(ADDRESS_PREFIX + "03", -70));
            assertTrue(core.readUntil("BLE : ").startsWith("BLE : " + ADDRESS_PREFIX + "02"));
            assertTrue(core.readUntil("BLE : ").startsWith("BLE : " + ADDRESS_PREFIX + "03"));
            // Moving the looper clock on 5 s lets the same address be reported again.
            idleFor(5000);
            callback.onScanResult(1, result(ADDRESS_PREFIX + "02", -70));
            assertTrue(core.readUntil("BLE : ").startsWith("BLE : " + ADDRESS_PREFIX + "02"));
        }
    }

    @Test
    public void bleRequestWritesTheCommandAfterARetry() throws Exception {
        AppTestSupport.startApp();
        BleConnection ble = ZihomeServiceMainActivity.bleManager;
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            // The three numbers of BLE:2:1:7:address reach the device as the bytes after
            // COMMAND_HEADER, as the written-bytes assertion shows.
            core.request("BLE:2:1:7:" + ADDRESS_PREFIX + "04");
            // Waits until the app has opened its first connection to the device.
            List<BluetoothGatt> gatts = gatts(ADDRESS_PREFIX + "04", 1);
            // connected, but discovery never answers: the attempt times out and is retried
            shadowOf(gatts.get(0)).notifyConnection(ADDRESS_PREFIX + "04");
            // 7 s of looper time pass the attempt's timeout, after which the app opens a second
            // connection, gatts.get(1).
            idleFor(7000);
            BluetoothGatt gatt = gatts.get(1);
            // Only the retry's connection offers the command service, so its discovery finds
            // COMMAND_CHAR and the write goes through.
            shadowOf(gatt).addDiscoverableService(service(BleConnection.COMMAND_SERVICE, BleConnection.COMMAND_CHAR.toString()));
            shadowOf(gatt).notifyConnection(ADDRESS_PREFIX + "04");
            AppTestSupport.idle();
            assertArrayEquals(new byte[] {BleConnection.COMMAND_HEADER, 2, 1, 7}, shadowOf(gatt).getLatestWrittenBytes());
            // The toast gives the address, ON for the second field 1, the outcome and how many
            // retries it took.
            assertEquals(ADDRESS_PREFIX + "04 ON: OK (retries:1)", ShadowToast.getTextOfLatestToast());
            assertEquals(1, ble.successCount);
            // retryStats is indexed by the retries a success needed, so one success after one
            // retry counts in slot 1.
            assertEquals(1, ble.retryStats[1]);
            assertTrue(ble.pendingAddresses.isEmpty());
            // Both the timed-out connection and the successful one end closed.
            assertTrue(shadowOf(gatts.get(0)).isClosed() && shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void failedCommandsEndAfterMaxRetriesWhenUnrecognisedOrCancelled() throws Exception {
        ZihomeServiceMainActivity activity = AppTestSupport.startApp();
        BleConnection ble = ZihomeServiceMainActivity.bleManager;
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            // Three commands to three devices run side by side, each with its own connection; the
            // second field 0 shows as OFF in the toast and 1 as ON.
            core.request("BLE:0:0:0:" + ADDRESS_PREFIX + "05");
            core.request("BLE:0:1:0:" + ADDRESS_PREFIX + "06");
            core.request("BLE:0:2:0:" + ADDRESS_PREFIX + "07");
            List<BluetoothGatt> failing = gatts(ADDRESS_PREFIX + "05", 1);
            List<BluetoothGatt> foreign = gatts(ADDRESS_PREFIX + "06", 1);
            List<BluetoothGatt> cancelled = gatts(ADDRESS_PREFIX + "07", 1);
            // no attempt connects (status 133): three attempts, then no more
            for (int i = 0; i < 3; i++) {
                BluetoothGatt gatt = failing.get(i);
                // Each report of state 0 with this status fails that attempt; the shadow's list
                // grows as the app reconnects, which is why later indices can be read.
                shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, 0);
            }
            AppTestSupport.idle();
            assertEquals(ADDRESS_PREFIX + "05 OFF: bad end. no more retry :-(", ShadowToast.getTextOfLatestToast());
            // Three connections in all: after the third failure no new attempt is made.
            assertEquals(3, failing.size());
            // failureCount counts commands, not attempts, so three failed attempts count once.
            assertEquals(1, ble.failureCount);
            // a device without the command characteristic is not retried
            shadowOf(foreign.get(0)).addDiscoverableService(service(UUID.randomUUID(), UUID.randomUUID().toString()));
            shadowOf(foreign.get(0)).notifyConnection(ADDRESS_PREFIX + "06");
            AppTestSupport.idle();
            assertEquals(ADDRESS_PREFIX + "06 ON: Unable de recognize device (UUID?) :-(", ShadowToast.getTextOfLatestToast());
            // No second connection is opened, and failureCount stays 1, so this outcome is neither
            // retried nor counted as a failure.
            assertEquals(1, foreign.size());
            assertEquals(1, ble.failureCount);
            // Only the third command, whose connection was never reported, is still pending.
            assertEquals(Collections.singletonList(ADDRESS_PREFIX + "07"), ble.pendingAddresses);
            // the exit dialog's No drops the pending command
            idleFor(1000);
            activity.onBackPressed();
            // Choosing No closes that pending connection and empties pendingAddresses.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppTestSupport.idle();
            assertTrue(shadowOf(cancelled.get(0)).isClosed());
            assertTrue(ble.pendingAddresses.isEmpty());
        }
    }

    @Test
    public void blepairRequestRunsPairingStepsAndAnUnansweredOneIsAnnounced() throws Exception {
        ZihomeServiceMainActivity activity = AppTestSupport.startApp();
        BleConnection ble = ZihomeServiceMainActivity.bleManager;
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            // The numbers of BLEPAIR:4:1:2:30:258:address come back in the written request as 1,
            // 2, then 258 split into the bytes 1, 2 (258 = 1*256 + 2). The fourth number is the
            // answer window in seconds: 30 here, 1 in the request below.
            core.request("BLEPAIR:4:1:2:30:258:" + ADDRESS_PREFIX + "08");
            BluetoothGatt gatt = gatts(ADDRESS_PREFIX + "08", 1).get(0);
            BluetoothGattService service = service(BleConnection.pairingService, BleConnection.savedCharUuid, BleConnection.dataCharUuid,
                    BleConnection.statusCharUuid);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).notifyConnection(ADDRESS_PREFIX + "08");
            // Every characteristic of the pairing service has its CCC descriptor set to enable
            // notifications.
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.getDescriptor(BleConnection.CCC_DESCRIPTOR).getValue());
            }
            assertArrayEquals(new byte[] {BleConnection.PAIRING_REQUEST, 1, 2, 1, 2}, shadowOf(gatt).getLatestWrittenBytes());
            // Notifications are simulated by calling the app's GATT callback: first a saved value
            // of 9, then PAIRING_DONE on the status characteristic.
            notify(gatt, service.getCharacteristic(UUID.fromString(BleConnection.savedCharUuid)), (byte) 9);
            notify(gatt, service.getCharacteristic(UUID.fromString(BleConnection.statusCharUuid)), BleConnection.PAIRING_DONE);
            // The line ends with the saved value 9 written as hex 09.
            assertEquals("BLEPAIR : 4 1 2 4 01 09", core.readUntil("BLEPAIR"));
            AppTestSupport.idle();
            assertTrue(shadowOf(gatt).isClosed());
            // Finishing the pairing closes the connection and resets pairingIndex to -1.
            assertEquals(-1, ble.pairingIndex);
            // a pairing with no answer in its window (1 s)
            core.request("BLEPAIR:5:1:2:1:0:" + ADDRESS_PREFIX + "09");
            gatts(ADDRESS_PREFIX + "09", 1);
            // Nothing is notified, so 1 s of looper time ends the window and the failure toast
            // appears.
            idleFor(1000);
            assertEquals(activity.getString(R.string.ble_pairing_terminated_and_unsuccessful), ShadowToast.getTextOfLatestToast());
        }
    }

    static void idleFor(long ms) {
        // Moves the main looper's clock on by ms and runs everything that falls due, without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ScanResult result(String address, int rssi) {
        // Every result carries RECORD, so only the address and the RSSI differ; the last argument
        // is the timestamp.
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), ScanRecord.parseFromBytes(RECORD), rssi, 0);
    }

    /** The connections made to the device, once there are count of them. */
    static List<BluetoothGatt> gatts(String address, int count) {
        // The shadow's list is returned as it is, so connections opened later to the device show
        // up in it.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).getBluetoothGatts();
        // Fails the test if fewer than count connections exist after 5 s.
        assertTrue(AppTestSupport.waitFor(() -> gatts.size() >= count, 5000));
        return gatts;
    }

    static BluetoothGattService service(UUID uuid, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuidText : characteristics) {
            // Each characteristic can be written and notified and carries a CCC descriptor, so the
            // app can enable notifications on it and write to it.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuidText),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BleConnection.CCC_DESCRIPTOR, 0));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    static void notify(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte value) {
        characteristic.setValue(new byte[] {value});
        // Sets the value, then hands it to the app's GATT callback the way a device notification
        // would.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
    }
}
