package org.ralsarix.util.io;

import java.io.IOException;
import java.net.Socket;

/**
 * Serves one client connection. start() begins the exchange; disconnect() ends it and closes the
 * socket.
 */
public abstract class TcpClientHandler {

    private final Socket socket;

    public TcpClientHandler(Socket socket) {
        this.socket = socket;
    }

    protected Socket getSocket() {
        return socket;
    }

    protected abstract void start() throws IOException;

    protected void disconnect() throws IOException {
        socket.close();
    }
}
