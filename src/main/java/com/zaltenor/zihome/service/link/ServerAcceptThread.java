package com.zaltenor.zihome.service.link;

/**
 * Binds, waits for one client, then hands the socket to a new SocketReader thread. The server
 * socket is closed when this thread ends.
 */
final class ServerAcceptThread extends Thread {
    final SocketLink link;

    ServerAcceptThread(SocketLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        link.state = ConnectionState.WAITING;
        // Listeners are notified on this background thread.
        link.listener.onStateChanged(ConnectionState.WAITING);

        // getByName(null) gives the loopback address, so only local processes can connect; the
        // backlog is 50.
        try (java.net.ServerSocket serverSocket = new java.net.ServerSocket(link.port, 50, java.net.InetAddress.getByName(null))) {

            // wait for connection
            link.socket = serverSocket.accept();

            link.state = ConnectionState.CONNECTED;
            link.listener.onStateChanged(ConnectionState.CONNECTED);

            // on remote connection
            link.output = link.socket.getOutputStream();
            // output is set before the reader starts. SocketLink.write checks output, so writes
            // made before this point are dropped.
            link.reader = link.new SocketReader();

            Thread readerThread = new Thread(link.reader);
            readerThread.start();
        } catch (java.io.IOException e) {
            e.printStackTrace();

            // A bind or accept failure, e.g. a port already in use, ends in ERROR with no retry.
            link.state = ConnectionState.ERROR;
            link.listener.onStateChanged(ConnectionState.ERROR);
        }
    }
}
