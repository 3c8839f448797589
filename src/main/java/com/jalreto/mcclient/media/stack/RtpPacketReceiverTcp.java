/*
 * Reads fixed-size packets from the session's TCP input stream until stopped. When SRTP is on, it
 * authenticates and decrypts each packet in place, then hands a copy to the session's queue. A
 * packet that fails decryption is logged and skipped without ending the loop. Any other exception
 * ends the thread and is reported only if no stop was requested. A shutdown event is raised on
 * every exit.
 */
package com.jalreto.mcclient.media.stack;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.media.ReceiveStats;
import com.jalreto.util.AppUtils;

import java.io.DataInputStream;

/**
 * Receives RTP packets from a TCP tunnel. The tunnel carries packets back to back, each of the
 * session's packet length (plus the SRTP tag when SRTP is on).
 */
public final class RtpPacketReceiverTcp extends RtpPacketReceiver {

    public RtpPacketReceiverTcp(RtpSession rtpSession) {
        super(rtpSession);
    }

    @Override
    public final void run() {
        DataInputStream in = ((RtpSessionTcp) session).inputStream;
        try {
            while (running) {
                // Read on every pass, so the size follows the session's current rtpBuffer.
                int dataSize = session.rtpBuffer.length;
                if (ClientSettings.isTlsTransportSelected()) {
                    dataSize += RtpSession.SRTP_TAG_SIZE;
                }
                // Blocks until the whole packet has arrived. End of stream throws, which ends the
                // loop.
                in.readFully(receiveBuffer, 0, dataSize);
                ReceiveStats.getInstance().onPacketReceived();
                previousReceiveTime = lastReceiveTime;
                lastReceiveTime = System.currentTimeMillis();

                if (ClientSettings.isTlsTransportSelected()) {
                    try {
                        dataSize = SrtpHandler.getInstance().unprotect(receiveBuffer, dataSize);
                    } catch (Exception e) {
                        AppUtils.logException("RtpPacketReceiverTcp", "Exception when decrypting RTP packet:", e);
                        continue;
                    }
                }
                rxPacket.setData(receiveBuffer, dataSize);
                receivedSize = rxPacket.getPayloadSize();
                // The queue receives packet, not rxPacket. A sink must copy whatever it keeps,
                // because both are overwritten by the next read.
                packet.copyFrom(rxPacket);
                session.packetQueue.enqueue(packet);
            }
        } catch (Exception e) {
            if (running) {
                new RtpErrorEvent(session, e);
            }
        } finally {
            new ShutdownEvent(session, ShutdownReason.RECEIVER_STOPPED, "RtpPacketReceiverTcp shutting down.");
        }
    }
}
