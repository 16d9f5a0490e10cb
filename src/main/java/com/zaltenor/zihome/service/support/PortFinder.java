package com.zaltenor.zihome.service.support;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

public final class PortFinder {

    /**
     * Checks to see if a specific port is available.
     *
     * @param port the port to check for availability
     */
    private static boolean isPortFree(int port) {
        // A port counts as free only if both TCP and UDP can bind it. Both sockets are closed
        // again before returning, even when the port is free.
        ServerSocket ss = null;
        DatagramSocket ds = null;
        try {
            ss = new ServerSocket(port);
            ss.setReuseAddress(true);
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            Log.e("ServerSocket", "init socket failed");
        } finally {
            if (ds != null) {
                ds.close();
            }

            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException e) {
                       /* should not be thrown */
                }
            }
        }

        return false;
    }

    /**
     * Returns array of free port starting at TCP port 49720
     */
    public static int[] findFreePorts() {
        // Array of ports to fill, initialized with the default ports
        int[] unusedPorts = {49720, 49721, 49722, 49723, 49724, 49725, 49726, 49727, 49728};

        //initialize temporary var candidatePort with first port in unusedPorts
        int candidatePort = 49720;

        // Always fills nine ports in rising order, with no upper limit. A busy port is skipped, so
        // if 49721 is busy the result starts 49720, 49722, 49723.
        for (int i = 0; i < unusedPorts.length; i++) {
            //If the default port is not free keep incrementing and searching.
            //Otherwise, add that to the list
            while(!isPortFree(candidatePort))
                candidatePort++;
            unusedPorts[i] = candidatePort;
            // Step past the port just taken so no entry repeats.
            candidatePort++;
        }
        //Return list of available ports
        return unusedPorts;
    }
}
