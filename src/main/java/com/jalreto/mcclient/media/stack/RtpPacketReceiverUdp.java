/*
 * Receiver thread body for a UDP RTP session. It blocks on the session's datagram socket, turns
 * each datagram into an RTP packet and queues it on the session's packetQueue. One datagram over
 * receiveBuffer serves every receive, and rxPacket is resized whenever a datagram's length differs
 * from its own. Any exception other than a receive IOException ends the loop with an
 * RtpErrorEvent, and a ShutdownEvent is raised however the loop ends.
 */
package com.jalreto.mcclient.media.stack;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.media.PacketData;
import com.jalreto.mcclient.media.ReceiveStats;
import com.jalreto.network.media.io.transport.Datagram;
import com.jalreto.network.media.io.transport.DatagramTransport;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;

import java.io.IOException;

public final class RtpPacketReceiverUdp extends RtpPacketReceiver {

    private Datagram datagram;
    
    public RtpPacketReceiverUdp(RtpSession rtpSession) {
        super(rtpSession);
    }

    @Override
    public final void run() {
       try {
        	if (DebugFlags.enabled) AppUtils.getLogger().log(
        			1,
                    "RtpPacketReceiver.run()");
            // Created once over receiveBuffer and reused; each handled packet ends with reset
            // before the next receive.
            datagram = ( (DatagramTransport) session.getRtpSocket()).createDatagram(
                receiveBuffer, receiveBuffer.length);
            while (running) {
                // A failed receive only skips this round, so a transient socket error does not
                // stop the thread.
                try {
                    ((DatagramTransport) session.getRtpSocket())
                        .receive(datagram);
                } catch (IOException ioe) {
            		if (DebugFlags.enabled) AppUtils.getLogger().log(
            				4,
                            "RtpPacketReceiver.run(): exception while receiving: " + ioe.toString());
                    continue;
                }

                if (DebugFlags.verbose) {
                	AppUtils.getLogger().debug("RtpPacketReceiverUdp: package received");
                }
                ReceiveStats.getInstance().onPacketReceived();

                // Keeps the two latest arrival times, in milliseconds.
                previousReceiveTime = lastReceiveTime;
                lastReceiveTime = System.currentTimeMillis();
            
                byte[] datagramBuf;
                
                int dataSize;
                
                // When a copy is required, the session's PacketData copy is used instead of the
                // datagram's own buffer.
                if(isCopyRequired()) {
						PacketData pData = session.copyPacket(datagram.getData(),
								datagram.getLength());
					datagramBuf = pData.data;
					dataSize = pData.length;
                } else {
                	datagramBuf = datagram.getData();
                	dataSize = datagram.getLength();
                }
               
                if (ClientSettings.isTlsTransportSelected()) {
                	try {
            			// Decrypts in place, and the returned length replaces the datagram length;
            			// a packet that fails to decrypt is dropped and the loop goes on.
            			dataSize = SrtpHandler.getInstance().unprotect(datagramBuf, dataSize);
            		} catch (Exception e) {
            			AppUtils.logException("RtpPacketReceiverUdp", "Exception when decrypting RTP packet:", e);
            			datagram.reset();
            			continue;
            		}
                }
                
                // rxPacket is resized only when the new length differs from its current one.
                if (dataSize != rxPacket.getLength()) {
                	if (DebugFlags.enabled) AppUtils.getLogger().log(
                			2,
                            "packetSize != expected_packet_length. packetSize: " + dataSize + " expected_packet_length: " + rxPacket.getLength()
                            + " => adapting internal buffers");
                    rxPacket.resize(dataSize);
                }
                rxPacket.setData(datagramBuf, dataSize);
                receivedSize = rxPacket.getPayloadSize();
                packet.copyFrom(rxPacket);
                session.packetQueue.enqueue(packet);
                datagram.reset();
            } // while
        } catch (Exception e) {
        	if (DebugFlags.enabled) {
        		AppUtils.getLogger().log(
        				4,
                        "Error in " + getClass().getName() + " run loop: " + e.toString());
        	}
            new RtpErrorEvent(session, e);
        } finally {
            // shut down
        	if (DebugFlags.enabled) AppUtils.getLogger().log(
        			1,
                    getClass().getName() + " shutting down.");
            // Raised after both a normal stop and an error, so the session is told in either case
            // that the receiver has ended.
            new ShutdownEvent(session, ShutdownReason.RECEIVER_STOPPED,
                              "RtpPacketReceiver shutting down.");
        }
    }
}
