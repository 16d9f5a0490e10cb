/*
 * Click handler that switches the scanner screen from its panels to the plain camera view and puts
 * the scanner into scan mode.
 */
package com.zaltenor.zihome.service;

import android.view.View;

final class HidePanelsClickListener implements View.OnClickListener {
    final CameraCustomScanner scanner;

    HidePanelsClickListener(CameraCustomScanner cameraCustomScanner) {
        this.scanner = cameraCustomScanner;
    }

    @Override
    public void onClick(View v) {
        // Every panel is hidden so only the camera shows.
        this.scanner.menuLayout.setVisibility(View.GONE);
        this.scanner.userLayout.setVisibility(View.GONE);
        this.scanner.optionLayout.setVisibility(View.GONE);
        this.scanner.infoLayout.setVisibility(View.GONE);
        // The camera layout is made visible explicitly, in case an earlier screen had hidden it.
        this.scanner.cameraLayout.setVisibility(View.VISIBLE);
        this.scanner.setMode(CameraCustomScanner.MODE_SCAN);
    }
}
