/*
 * Small replacement of the maker's missing J2ME-style connection library, written over java.net.
 */
package com.jalreto.network.media.io.transport;

import java.io.IOException;

/**
 * A UDP connection ("udp://host:port;localPort/...").
 */
public interface DatagramTransport extends Transport {

    /**
     * A datagram over the given buffer, addressed to this connection's peer.
     */
    Datagram createDatagram(byte[] buffer, int length);

    void send(Datagram datagram) throws IOException;

    /**
     * Blocks until a datagram arrives and stores it in the given one (data and length).
     */
    void receive(Datagram datagram) throws IOException;
}
