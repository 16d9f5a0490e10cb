/*
 * Picture callback tied to a scanner whose handler ignores the captured bytes, so a taken picture
 * has no effect here.
 */
package com.zaltenor.zihome.service;

import android.hardware.Camera;

final class CameraPictureCallback implements Camera.PictureCallback {
    final CameraCustomScanner scanner;

    CameraPictureCallback(CameraCustomScanner cameraCustomScanner) {
        this.scanner = cameraCustomScanner;
    }

    @Override
    public void onPictureTaken(byte[] bytes, Camera camera) {
    }
}
