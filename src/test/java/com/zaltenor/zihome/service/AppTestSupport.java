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
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls the condition, running the main looper, until it holds or the time is out. */
    static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return condition.getAsBoolean();
    }

    /** A client of the console's request port, playing the core. */
    static final class Core implements AutoCloseable {
        final Socket socket;
        final OutputStream out;
        final BufferedReader in;

        Core() throws IOException {
            socket = new Socket("127.0.0.1", ports[0]);
            socket.setSoTimeout(10000);
            out = socket.getOutputStream();
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            // the app's server starts reading once it has accepted us
            waitFor(() -> false, 200);
        }

        void request(String line) throws IOException {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** Reads the app's lines until one contains the text; that line. */
        String readUntil(String text) throws IOException {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.contains(text)) {
                    return line;
                }
            }
            return null;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
