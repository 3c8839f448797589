/*
 * Holds the shared state of a session's receiver thread: a 1500-byte receive array, the stop flag,
 * receive timestamps, and two packets sized from the session's RTP buffer. Subclasses supply
 * run().
 */
package com.jalreto.mcclient.media.stack;

import com.jalreto.mcclient.ClientSettings;

/**
 * Base of the threads that receive a session's RTP packets.
 */
public abstract class RtpPacketReceiver extends Thread {
    private static final int MAX_DATAGRAM_SIZE = 1500;

    protected final RtpSession session;
    protected final byte[] receiveBuffer = new byte[MAX_DATAGRAM_SIZE];
    /**
     * Volatile because RtpSession.shutDown clears it from another thread.
     */
    protected volatile boolean running = true;
    protected long previousReceiveTime;
    protected long lastReceiveTime;
    /** Received packet, sized to the session's packet length until a packet of another size arrives. */
    protected final RtpPacket rxPacket;
    /** The packet handed to the session's queue. */
    protected final RtpPacket packet;
    protected int receivedSize;

    protected RtpPacketReceiver(RtpSession rtpSession) {
        super("RtpPacketReceiver");
        session = rtpSession;
        rxPacket = new RtpPacket(rtpSession.rtpBuffer.length);
        packet = new RtpPacket(rtpSession.rtpBuffer.length);
    }

    /**
     * SRTP decrypts in place, so encrypted packets are copied out of the receive buffer first.
     */
    protected boolean isCopyRequired() {
        return ClientSettings.isTlsTransportSelected();
    }
}
