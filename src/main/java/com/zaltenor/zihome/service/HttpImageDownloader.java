/*
 * Runs one HTTP GET on a background thread and saves the response body to a file. After the
 * attempt it invokes the callback on that same background thread, not on the main thread.
 */
package com.zaltenor.zihome.service;

import android.util.Log;

import com.zaltenor.zihome.service.link.ZibaseManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url into a file on its own thread, then calls back, whether the download worked or
 * not.
 */
final class HttpImageDownloader extends Thread {

    interface ReadyCallback {
        void onReady();
    }

    private final String url;
    private final File file;
    private final ReadyCallback callback;

    HttpImageDownloader(final String url, final File file, final ReadyCallback callback) {
        this.url = url;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each give up after 10 seconds, so a dead server delays the
            // callback by at most that per phase.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Creates missing parent folders so the file can be written the first time.
            file.getParentFile().mkdirs();
            ZibaseManager.copyStream(connection.getInputStream(), new FileOutputStream(file));
            connection.disconnect();
        } catch (Exception e) {
            // Every failure, including a bad URL or an HTTP error status, is only logged here.
            Log.e("Zihome", "Download of " + url + " failed", e);
        }
        callback.onReady();
    }
}
