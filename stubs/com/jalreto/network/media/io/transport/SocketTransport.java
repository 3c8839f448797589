/*
 * Small replacement of the maker's missing J2ME-style connection library, written over java.net.
 */
package com.jalreto.network.media.io.transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * TCP connection to one peer.
 */
final class SocketTransport implements StreamTransport {
    private final Socket socket;

    SocketTransport(String host, int port) throws IOException {
        socket = new Socket(host, port);
        socket.setTcpNoDelay(true);
    }

    @Override
    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(socket.getInputStream());
    }

    @Override
    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(socket.getOutputStream());
    }

    @Override
    public void setTrafficClass(int trafficClass) throws IOException {
        socket.setTrafficClass(trafficClass);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
