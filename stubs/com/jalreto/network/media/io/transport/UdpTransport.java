/*
 * Small replacement of the maker's missing J2ME-style connection library, written over java.net.
 */
package com.jalreto.network.media.io.transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * UDP connection on a local port, sending to one peer and receiving from any.
 */
final class UdpTransport implements DatagramTransport {
    private final DatagramSocket socket;
    private final InetSocketAddress peer;

    UdpTransport(String host, int port, int localPort) throws IOException {
        peer = new InetSocketAddress(host, port);
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(localPort));
    }

    @Override
    public Datagram createDatagram(byte[] buffer, int length) {
        return new Datagram(buffer, length);
    }

    @Override
    public void send(Datagram datagram) throws IOException {
        socket.send(new DatagramPacket(datagram.getData(), datagram.getLength(), peer));
    }

    @Override
    public void receive(Datagram datagram) throws IOException {
        DatagramPacket packet = new DatagramPacket(datagram.getData(), datagram.getData().length);
        socket.receive(packet);
        datagram.setLength(packet.getLength());
    }

    @Override
    public void setTrafficClass(int trafficClass) throws IOException {
        socket.setTrafficClass(trafficClass);
    }

    @Override
    public void close() {
        socket.close();
    }
}
