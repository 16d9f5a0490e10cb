/*
 * Serves one client on a fixed loopback port. start hands the link to an accept thread, which
 * fills socket, output and reader; the reader thread then polls for bytes and passes each chunk to
 * the listener. write sends through output and does nothing until a client has connected. State
 * changes are both stored in state and reported to the listener.
 */
package com.zaltenor.zihome.service.link;

public final class SocketLink {
    private int unusedCount = 0;
    final int port;
    public ConnectionState state;
    /**
     * Null until a client connects, which is how write drops data sent before then.
     */
    java.io.OutputStream output;
    java.net.Socket socket;
    SocketReader reader;
    LinkListener listener;
    private int receivedCount = 0;
    private java.lang.String label = "";
    protected final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public SocketLink(LinkListener listener, int port) {
        this.port = port;
        this.listener = listener;
    }

    /**
     * Returns at once, because binding and accepting run on a new thread, so a write right after
     * start finds no output yet.
     */
    public final void start() {
        new ServerAcceptThread(this).start();
    }

    /**
     * Sends the first messageLength bytes of message. Errors are printed and not thrown, and
     * nothing is sent for a null message or before a connection.
     */
    public final void write(byte[] message, int messageLength) {
        if (this.output != null) {
            if (message != null) {
                try {
                    this.output.write(message, 0, messageLength);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Created by the accept thread after a client connects. It reads through a pushback stream so
     * that a single probe byte can be returned to the stream.
     */
    final class SocketReader implements java.lang.Runnable {
        java.io.PushbackInputStream input;

        public SocketReader() {
        }

        @Override
        public final void run() {
            byte[] chunk;

            try {
                this.input = new java.io.PushbackInputStream(socket.getInputStream());

                // Errors inside the loop are printed and reading continues, until the client closes
                // its socket.
                while (true) {
                    try {
                        // wait until data is available
                        int size = 0;
                        // Polls every 30 ms. When nothing is available, read blocks until one byte
                        // arrives; that byte is pushed back, so the next chunk still starts with
                        // it.
                        while (size == 0) {
                            android.os.SystemClock.sleep(30);
                            size = this.input.available();
                            if (size == 0) {
                                // available() stays 0 once the client has closed, so wait in read
                                // for the next byte, which gives -1 then, and put the byte back.
                                int next = this.input.read();
                                if (next == -1) {
                                    socket.close();
                                    state = ConnectionState.DISCONNECTED;
                                    listener.onStateChanged(ConnectionState.DISCONNECTED);
                                    return;
                                }
                                this.input.unread(next);
                            }
                        }
                        // The chunk size follows available, so one delivery can hold several
                        // writes from the client or only part of one.
                        chunk = new byte[size];
                        this.input.read(chunk);
                        receivedCount = receivedCount + 1;
                        listener.onBytes(chunk);
                    } catch (java.lang.Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (java.lang.Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface LinkListener {
        public void onBytes(byte[] message);

        public void onStateChanged(ConnectionState newState);
    }
}
