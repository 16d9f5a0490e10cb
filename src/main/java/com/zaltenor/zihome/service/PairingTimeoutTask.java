/*
 * Ends a pairing attempt when run: if a pairing is still marked (pairingIndex zero or more), the
 * failure message is spoken and shown.
 */
package com.zaltenor.zihome.service;

final class PairingTimeoutTask implements Runnable {
    final BleConnection manager;

    PairingTimeoutTask(BleConnection manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (this.manager.pairingIndex >= 0) {
            String msg = this.manager.context.getResources().getString(R.string.ble_pairing_terminated_and_unsuccessful);
            ZihomeServiceMainActivity.speakWithDelay(msg, 0);
            ((ZihomeServiceMainActivity) this.manager.context).showToast(true, msg);
        }

        // Reset in every case, so a later run finds no pairing and stays silent.
        this.manager.pairingIndex = -1;
    }
}
