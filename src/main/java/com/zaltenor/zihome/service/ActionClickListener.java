/*
 * Dialog click handler that ignores which button was pressed and asks the scanner to confirm by
 * sending it the confirm message.
 */
package com.zaltenor.zihome.service;

import android.content.DialogInterface;

final class ActionClickListener implements DialogInterface.OnClickListener {
    final CameraCustomScanner scanner;

    ActionClickListener(CameraCustomScanner cameraCustomScanner) {
        this.scanner = cameraCustomScanner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.scanner.sendMessage(CameraCustomScanner.MSG_CONFIRM);
    }
}
