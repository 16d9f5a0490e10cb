/*
 * Accepts jpg, pgm or png files, in any letter case, whose names start with a digit.
 */
package com.zaltenor.zihome.service;

import java.io.File;
import java.io.FilenameFilter;

final class ImageFileFilter implements FilenameFilter {
    final CameraCustomScanner scanner;

    ImageFileFilter(CameraCustomScanner cameraCustomScanner) {
        this.scanner = cameraCustomScanner;
    }

    @Override
    public boolean accept(File dir, String name) {
        name = name.toLowerCase();
        // The extension checks run first, so charAt(0) never sees an empty name; '7.JPG' passes
        // and 'a7.jpg' fails.
        return (name.endsWith(".jpg") || name.endsWith(".pgm") || name.endsWith(".png")) && name.charAt(0) >= '0' && name.charAt(0) <= '9';
    }
}
