/*
 * Dialog confirm handler that stores the typed name for the scanner's current user, saves the user
 * list and asks for the user display to refresh.
 */
package com.zaltenor.zihome.service;

import android.content.DialogInterface;
import android.widget.EditText;

final class RenameUserListener implements DialogInterface.OnClickListener {
    private final EditText input;
    final CameraCustomScanner scanner;

    RenameUserListener(CameraCustomScanner cameraCustomScanner, EditText editText) {
        this.scanner = cameraCustomScanner;
        this.input = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.scanner.readUserName(this.input);
        // An empty name becomes 'User' plus the one-based index, so currentUser 2 gets 'User3';
        // unlike the save handler, the user's data and count are kept.
        if (CameraCustomScanner.userNames[this.scanner.currentUser].equals("")) {
            CameraCustomScanner.userNames[this.scanner.currentUser] = "User" + (this.scanner.currentUser + 1);
        }
        this.scanner.saveUsers(true);
        this.scanner.sendMessage(CameraCustomScanner.MSG_REFRESH_USERS);
    }
}
