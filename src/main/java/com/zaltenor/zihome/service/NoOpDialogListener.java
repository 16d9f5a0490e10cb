/*
 * Dialog button listener with an empty body. It is for buttons whose click needs nothing beyond
 * what the dialog does itself.
 */
package com.zaltenor.zihome.service;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {
    final ZihomeServiceMainActivity activity;

    NoOpDialogListener(final ZihomeServiceMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Intentionally empty — dismiss dialog only
    }
}
