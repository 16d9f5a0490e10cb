/*
 * Launches the main activity under Robolectric and connects to its console as the core. startApp
 * fills the static ports array, first with free ports from PortFinder and then with the list the
 * app logs after "ports=". Core reads ports[0], so startApp must run before any Core is opened. A
 * Core's daemon thread collects every line the app writes into received. Meanwhile readUntil and
 * waitFor poll on the test thread and run the main looper between polls, so work posted to it
 * keeps moving.
 */
package com.zaltenor.zihome.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltenor.zihome.service.support.PortFinder;

import org.robolectric.Robolectric;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the launcher does, and plays the core on the console's first port.
 */
final class AppTestSupport {

    /** The ports the started app took; ports[0] is the console's request port. */
    static int[] ports;

    private AppTestSupport() {
    }

    static ZihomeServiceMainActivity startApp() {
        ports = PortFinder.findFreePorts();
        ZihomeServiceMainActivity activity = Robolectric.buildActivity(ZihomeServiceMainActivity.class).setup().get();
        idle();
        // the core stand-in connects to the log port, then says it started
        waitFor(() -> activity.getLogText().contains("started"), 10000);
        // the app's own ports, as the core got them: another test run may have taken those looked up here
        java.util.regex.Matcher started = java.util.regex.Pattern.compile("ports=([\\d,]+)").matcher(activity.getLogText());
        // With no "ports=" list in the log the looked-up ports stay; otherwise
        // "ports=5000,5001,5002" becomes {5000, 5001, 5002}.
        if (started.find()) {
            ports = java.util.Arrays.stream(started.group(1).split(",")).mapToInt(Integer::parseInt).toArray();
        }
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls the condition, running the main looper, until it holds or the time is out. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // Each pass runs the main looper, tests the condition, then sleeps 20 ms; the check after
        // the loop gives the condition one last chance once the deadline has passed.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline instead of
                // giving up early.
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** A client of the console's request port, playing the core. */
    static final class Core implements AutoCloseable {
        final Socket socket;
        final OutputStream out;
        /** The lines the app wrote to the core and no readUntil took yet. */
        final List<String> received = Collections.synchronizedList(new ArrayList<>());

        Core() throws IOException {
            // Fails with an IOException if nothing listens on the request port, e.g. when startApp
            // has not run.
            socket = new Socket("127.0.0.1", ports[0]);
            out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // Reads on its own thread so that lines keep arriving while the test thread runs the
            // looper; the loop ends when the app closes its side and readLine returns null.
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        received.add(line);
                    }
                } catch (IOException closed) {
                    // the test closed its socket
                }
            });
            // As a daemon, a reader still blocked in readLine never keeps the JVM alive.
            reader.setDaemon(true);
            reader.start();
            // the app's server starts reading once it has accepted us
            waitFor(() -> false, 200);
        }

        void request(String line) throws IOException {
            // Each request is one UTF-8 line ended by a newline, flushed at once so the app can
            // read it immediately.
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** Waits, running the main looper, for a line of the app that contains the text; that line, or null. */
        String readUntil(String text) {
            // A one-element array lets the lambda hand the matched line back.
            String[] found = new String[1];
            waitFor(() -> {
                // The list is locked for the whole scan because iterating a synchronized list is
                // not atomic while the reader thread adds to it. The matched line is removed, so a
                // second readUntil for the same text waits for a new line, and returning right
                // after the removal avoids iterating a changed list.
                synchronized (received) {
                    for (String line : received) {
                        if (line.contains(text)) {
                            found[0] = line;
                            received.remove(line);
                            return true;
                        }
                    }
                    return false;
                }
            }, 10000);
            // Null when no line matched within 10 s.
            return found[0];
        }

        @Override
        public void close() throws IOException {
            // Closing the socket ends the reader thread's readLine with an exception, which stops
            // that thread.
            socket.close();
        }
    }
}
