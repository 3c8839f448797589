/*
 * Holds an RTP session's negotiated parameters, its connection, its receiver thread and the queue
 * that passes received packets to the sink. Subclasses call init() to size rtpBuffer from the
 * payload type and packet ptime, and receivers size their packets from that buffer. Each received
 * packet goes through PacketQueue to whichever sink setReceiver last set. shutDown marks the
 * session closed, so ensureOpen throws, then stops the receiver and closes the connection. A later
 * init clears the closed flag again.
 */
package com.jalreto.mcclient.media.stack;

import com.jalreto.mcclient.media.MediaSession;
import com.jalreto.mcclient.media.PacketData;
import com.jalreto.network.media.io.transport.Transport;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;

import java.io.IOException;

/**
 * An RTP session: the connection to the peer, the receiver thread and the hand-off of received
 * packets to the {@link ReceiveSink}. The subclasses open the UDP or TCP connection.
 */
public abstract class RtpSession {
    /** Room for the SRTP authentication tag after a packet. */
    static final int SRTP_TAG_SIZE = 10;

    protected int direction;
    protected int localPort;
    protected String remoteHost;
    protected int remotePort;
    /** Duration of the audio in one packet, in ms. */
    protected int packetPtime;
    protected MediaSession mediaSettings;
    protected ConnectionParams connectionParams;
    /** The negotiated ptime, in ms. */
    protected int ptime;
    protected int payloadType;
    protected PacketData packetData;
    /** Buffer of the size of one RTP packet of this session. */
    protected byte[] rtpBuffer;
    protected Transport connection;
    protected String connectedHost;
    protected RtpPacketReceiver receiver;
    /**
     * Package-private so that receivers in this package can enqueue into it.
     */
    final PacketQueue packetQueue = new PacketQueue();

    /**
     * Volatile because it is set from the caller's thread and read on the receiver thread for
     * every packet. While it is null, packets are dropped.
     */
    private volatile ReceiveSink sink;
    private volatile boolean closed = false;

    protected RtpSession(int direction, int localPort, String remoteHost, int remotePort, int packetPtime,
            MediaSession mediaSettings, ConnectionParams connectionParams, int ptime, int payloadType) throws IOException {
        this.direction = direction;
        this.localPort = localPort;
        this.remoteHost = remoteHost;
        this.remotePort = remotePort;
        this.packetPtime = packetPtime;
        this.mediaSettings = mediaSettings;
        this.connectionParams = connectionParams;
        this.ptime = ptime;
        this.payloadType = payloadType;
    }

    /**
     * Sizes the packet buffers for the current payload type and packet ptime.
     */
    protected final void init() {
        int payloadSize;
        // For example, G.711 at 20 ms gives 160 payload bytes and a 172-byte rtpBuffer. Payload
        // type 97 at 60 ms gives 2 frames of 50 bytes, and any ptime under 30 ms still gets one
        // 50-byte frame.
        if (payloadType == 97) {
            // iLBC: 50 bytes per 30 ms frame
            payloadSize = Math.max(1, packetPtime / 30) * 50;
        } else {
            // G.711: one byte per sample at 8 kHz
            payloadSize = packetPtime * 8;
        }
        rtpBuffer = new byte[RtpPacket.HEADER_SIZE + payloadSize];
        packetData = new PacketData();
        // Lets a session that was shut down be used again once init has run.
        closed = false;
    }

    protected final void ensureOpen() throws IOException {
        if (closed) {
            throw new IOException("RTP session is shut down");
        }
    }

    /**
     * Copies received bytes, so that they can be changed (e.g. decrypted) without touching the
     * receive buffer.
     */
    protected final PacketData copyPacket(byte[] data, int length) {
        PacketData copy = new PacketData();
        copy.data = new byte[length + SRTP_TAG_SIZE];
        System.arraycopy(data, 0, copy.data, 0, length);
        copy.length = length;
        return copy;
    }

    /**
     * The bytes of a packet to send, with room for an SRTP tag.
     */
    protected final PacketData toPacketData(RtpPacket packet) {
        // packetData is a single object reused for every send. Its array grows only when the
        // packet plus the tag room does not fit, so callers must finish with the returned data
        // before the next call.
        if (packetData.data == null || packetData.data.length < packet.getLength() + SRTP_TAG_SIZE) {
            packetData.data = new byte[packet.getLength() + SRTP_TAG_SIZE];
        }
        System.arraycopy(packet.getBuffer(), 0, packetData.data, 0, packet.getLength());
        packetData.length = packet.getLength();
        return packetData;
    }

    public final void setReceiver(ReceiveSink sink) {
        this.sink = sink;
    }

    /**
     * Stops the receiver thread and closes the connection.
     */
    public void shutDown() {
        // Set before anything is closed, so ensureOpen throws from this point on.
        closed = true;
        if (receiver != null) {
            // cleared before the socket closes, so that the receive loop ends instead of retrying
            receiver.running = false;
            receiver.interrupt();
        }
        // A close error is only logged, and only when debug flags are on; shutDown never rethrows
        // it.
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(4, "Error closing RTP connection: " + e.toString());
                }
            }
        }
    }

    public abstract void updateSdpData(int direction, int localPort, String remoteHost, int remotePort, int packetPtime,
            MediaSession mediaSettings, ConnectionParams connectionParams, int ptime, int payloadType) throws IOException;

    public abstract void sendPacket(RtpPacket packet) throws RtpException, IOException;

    public abstract void startReceiver() throws RtpException;

    /**
     * The connection to the peer, null while no peer is known.
     */
    public Transport getRtpSocket() {
        return connection;
    }

    /**
     * Hands each received packet of this session's payload type to the sink; the jitter buffer
     * behind the sink does the queueing.
     */
    final class PacketQueue {
        void enqueue(RtpPacket packet) {
            // Read once into a local, so a concurrent setReceiver cannot swap the sink between the
            // null check and the call.
            ReceiveSink target = sink;
            // Packets whose version is not 2, or whose payload type differs from the session's,
            // are dropped without notice.
            if (target != null && packet.getVersion() == 2 && packet.getPayloadType() == payloadType) {
                target.onPacket(packet);
            }
        }
    }
}
