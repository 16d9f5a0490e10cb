/*
 * Dialog click handler that, whatever button is pressed, hands the dismissal to the scanner's
 * cancelDialog method.
 */
package com.zaltenor.zihome.service;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final CameraCustomScanner scanner;

    DismissClickListener(CameraCustomScanner cameraCustomScanner) {
        this.scanner = cameraCustomScanner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.scanner.cancelDialog();
    }
}
