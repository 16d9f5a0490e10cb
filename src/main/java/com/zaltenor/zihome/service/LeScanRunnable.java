/*
 * Periodic scan loop built on the older adapter-level LE scan. Each run marks activity on the
 * connection and, when the connection allows it, flips the scan between 2000 ms on and 500 ms off,
 * then posts itself again unless the state is stopped. A run on an inactive state with a scan on
 * stops that scan and posts nothing.
 */
package com.zaltenor.zihome.service;

import android.bluetooth.BluetoothAdapter;

final class LeScanRunnable implements Runnable {
    final BleConnection.BleLeScanState state;

    LeScanRunnable(BleConnection.BleLeScanState bleLeScanState) {
        this.state = bleLeScanState;
    }

    @Override
    public void run() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        this.state.connection.markActivity();
        int delay = 2000;
        if (!this.state.active && this.state.scanning) {
            adapter.stopLeScan(this.state.leScanCallback);
        } else {
            this.state.toggleAllowed = this.state.connection.shouldToggleScan(this.state.scanning);
            if (this.state.toggleAllowed) {
                if (this.state.scanning) {
                    adapter.stopLeScan(this.state.leScanCallback);
                    delay = 500;
                } else {
                    this.state.connection.prepareScan();
                    // startLeScan returns false when the scan could not start; the retry then
                    // waits 10000 ms, and scanning still flips to true, so the next run takes the
                    // stop path.
                    if (!adapter.startLeScan(this.state.leScanCallback)) {
                        adapter.stopLeScan(this.state.leScanCallback);
                        ((ZihomeServiceMainActivity) this.state.connection.context).showToast(true, "BLE error scanning!");
                        delay = 10000;
                    }
                }
                this.state.scanning = !this.state.scanning;
            }
            if (!this.state.stopped) {
                this.state.connection.handler.postDelayed(this, delay);
            }
        }
    }
}
