/*
 * Shutter callback tied to a scanner; onShutter is empty, so the shutter moment triggers nothing.
 */
package com.zaltenor.zihome.service;

import android.hardware.Camera;

final class CameraShutterCallback implements Camera.ShutterCallback {
    final CameraCustomScanner scanner;

    CameraShutterCallback(CameraCustomScanner cameraCustomScanner) {
        this.scanner = cameraCustomScanner;
    }

    @Override
    public void onShutter() {
    }
}
