/*
 * Dialog confirm handler that sets up the scanner's current user afresh under the typed name: the
 * user is reset, its count is set to zero, the list is saved and the user display is refreshed.
 */
package com.zaltenor.zihome.service;

import android.content.DialogInterface;
import android.widget.EditText;

final class SaveUserNameListener implements DialogInterface.OnClickListener {
    private final EditText input;
    final CameraCustomScanner scanner;

    SaveUserNameListener(CameraCustomScanner cameraCustomScanner, EditText editText) {
        this.scanner = cameraCustomScanner;
        this.input = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.scanner.readUserName(this.input);
        // The reset and the zeroing come after the name is read and before saving, so the saved
        // list holds the new name with a zero count.
        this.scanner.resetUser(this.scanner.currentUser);
        CameraCustomScanner.userCounts[this.scanner.currentUser] = 0;
        if (CameraCustomScanner.userNames[this.scanner.currentUser].equals("")) {
            CameraCustomScanner.userNames[this.scanner.currentUser] = "User" + (this.scanner.currentUser + 1);
        }
        this.scanner.saveUsers(true);
        this.scanner.sendMessage(CameraCustomScanner.MSG_REFRESH_USERS);
    }
}
