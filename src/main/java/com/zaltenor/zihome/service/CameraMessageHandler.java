/*
 * Runs scanner work on the handler's thread from text commands. Each message's object is turned
 * into a string and checked against every known command in turn, so the checks are independent
 * rather than exclusive. Face results update the face view, and the named commands call into the
 * scanner. The face view is redrawn after every message, whether or not it matched.
 */
package com.zaltenor.zihome.service;

import android.os.Handler;
import android.os.Message;

final class CameraMessageHandler extends Handler {
    final CameraCustomScanner scanner;

    CameraMessageHandler(CameraCustomScanner cameraCustomScanner) {
        this.scanner = cameraCustomScanner;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.obj.toString().equals("faces")) {
            this.scanner.handleFacesFound();
            this.scanner.updateRecognition();
            this.scanner.faceView.setFacesFound(true);
        }

        if (msg.obj.toString().equals("nofaces")) {
            this.scanner.faceView.setFacesFound(false);
            this.scanner.faceCounter = 0;
        }

        if (msg.obj.toString().equals(CameraCustomScanner.MSG_REFRESH_USERS)) {
            CameraCustomScanner.refreshUsers(this.scanner);
        }
        if (msg.obj.toString().equals(CameraCustomScanner.MSG_START_CAMERA)) {
            CameraCustomScanner.startCamera(this.scanner);
        }

        if (msg.obj.toString().equals(CameraCustomScanner.MSG_CONFIRM)) {
            this.scanner.confirm();
        }
        if (msg.obj.toString().equals(CameraCustomScanner.MSG_CLEAR_IMAGES)) {
            CameraCustomScanner.clearImages(this.scanner);
        }
        if (msg.obj.toString().equals(CameraCustomScanner.MSG_UPDATE)) {
            this.scanner.updateView();
        }

        if (msg.obj.toString().equals("stop")) {
            this.scanner.onBackPressed();
        }

        if (msg.obj.toString().contains("display:")) {
            // 'display:Hi:there' splits into three items, so only 'Hi' is shown.
            String[] items = msg.obj.toString().split(":");
            this.scanner.showText(items[1], false);
        }
        // 'displayL:' does not contain 'display:', so a long-text message takes only this branch.
        if (msg.obj.toString().contains("displayL:")) {
            String[] items = msg.obj.toString().split(":");
            this.scanner.showText(items[1], true);
        }
        this.scanner.faceView.postInvalidate();
    }
}
