/*
 * Starts the app as the launcher would, prints the ports it serves, the data folder's contents and
 * the page and BLE objects it holds, then connects as the core. Through that connection it sends
 * one WEBVIEW request and waits for the app's acknowledgement, then clicks the push button and
 * waits for the line that click sends. After closing the connection it switches a device on
 * through the first page's bridge and prints the log once an ONOFF entry shows up. The printed
 * ports come from AppTestSupport.ports, which startApp fills, so startApp must run first.
 */
package com.zaltenor.zihome.service;

import com.zaltenor.zihome.service.link.RadioProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/**
 * The README's start command: starts the launcher activity with the stand-ins and prints what its
 * start did. Not a test (surefire runs it only when named with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ZihomeServiceMainActivity activity = AppTestSupport.startApp();
        int[] ports = AppTestSupport.ports;
        System.out.println("== Zihome started");
        System.out.println("console: requests on 127.0.0.1:" + ports[0] + ", core log on 127.0.0.1:" + ports[1]);
        for (RadioProtocol protocol : RadioProtocol.values()) {
            // Dongle ports follow the two console ports in RadioProtocol order, so the protocol
            // with ordinal 0 is on ports[2].
            System.out.println("dongle module " + protocol + " on 127.0.0.1:" + ports[2 + protocol.ordinal()]);
        }
        System.out.println("data folder " + ZihomeServiceMainActivity.zihomeDataPath + ": "
                + Arrays.toString(new File(ZihomeServiceMainActivity.zihomeDataPath).list()));
        System.out.println("web pages: " + ZihomeServiceMainActivity.webViews.length + ", BLE manager: " + ZihomeServiceMainActivity.bleManager);
        try (AppTestSupport.Core core = new AppTestSupport.Core()) {
            core.request("WEBVIEW:0:0:demo:start:0:0:0:<p>hello</p>");
            System.out.println("app answers the core: " + core.readUntil("WEBVIEWReqTaken"));
            activity.findViewById(R.id.pushButton).performClick();
            System.out.println("push button sends: " + core.readUntil("push"));
        }
        ZihomeServiceMainActivity.webViews[0].deviceBridge.on("A1");
        // The result of waitFor is ignored, so the log is printed after 5 s even if no ONOFF entry
        // arrived.
        AppTestSupport.waitFor(() -> activity.getLogText().contains("ONOFF"), 5000);
        System.out.println("== core log (newest first)");
        System.out.print(activity.getLogText());
    }
}
