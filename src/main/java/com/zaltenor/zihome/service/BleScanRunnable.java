/*
 * Drives periodic BLE scanning on the connection's handler. While the state is running, each run
 * flips the scan and posts itself again: it prepares the connection and starts a scan for 2000 ms,
 * or it stops the scan for a 500 ms pause. A stop request marks the state to end after the current
 * cycle. A run made after running is cleared only stops a scan that is still in progress.
 */
package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;

final class BleScanRunnable implements Runnable {
    final BleConnection.BleScanState state;

    BleScanRunnable(BleConnection.BleScanState bleScanState) {
        this.state = bleScanState;
    }

    @Override
    public void run() {
        int delay;
        if (this.state.connection.stopScanRequested) {
            this.state.stopAfterCycle = true;
            this.state.connection.scanStopped = true;
        }

        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

        if (this.state.running) {
            this.state.toggling = true;
            if (this.state.toggling) {
                if (this.state.scanning) {
                    scanner.stopScan(this.state.scanCallback);
                    delay = 500;
                } else {
                    this.state.connection.prepareScan();
                    scanner.startScan(this.state.filters, this.state.settings, this.state.scanCallback);
                    delay = 2000;
                }
                this.state.scanning = !this.state.scanning;
            } else {
                delay = 2000;
            }
            // Re-posting stops only when stopAfterCycle is set and no scan is running after the
            // toggle; a scan that the toggle started is stopped by the next run.
            if (!this.state.stopAfterCycle || this.state.scanning) {
                this.state.connection.handler.postDelayed(this.state.scanRunnable, delay);
                return;
            }
            return;
        }
        // This path posts nothing, so the loop ends here, and the scanning flag keeps its old
        // value.
        if (this.state.scanning) {
            scanner.stopScan(this.state.scanCallback);
        }
    }
}
