package com.zaltenor.zihome.service;

import android.view.View;

final class HidePanelsClickListener implements View.OnClickListener {
    final CameraCustomScanner scanner;

    HidePanelsClickListener(CameraCustomScanner cameraCustomScanner) {
        this.scanner = cameraCustomScanner;
    }

    @Override
    public void onClick(View v) {
        // 8 is View.GONE and 0 is View.VISIBLE: every panel is hidden so only the camera shows.
        this.scanner.menuLayout.setVisibility(8);
        this.scanner.userLayout.setVisibility(8);
        this.scanner.optionLayout.setVisibility(8);
        this.scanner.infoLayout.setVisibility(8);
        this.scanner.cameraLayout.setVisibility(0);
        this.scanner.setMode(2);
    }
}
