package com.jalreto.mcclient.media.stack;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.media.PacketData;
import com.jalreto.mcclient.media.ReceiveStats;
import com.jalreto.util.AppUtils;

import java.io.IOException;

public final class RtpPacketReceiverUdp extends RtpPacketReceiver {

    private com.jalreto.d.b.a.a.d datagram;
    
    public RtpPacketReceiverUdp(RtpSession rtpSession) {
        super(rtpSession);
    }

    @Override
    public final void run() {
       try {
        	if (com.jalreto.stack.gov.nist.a.c.a) AppUtils.getLogger().log(
        			1,
                    "RtpPacketReceiver.run()");
            datagram = ( (com.jalreto.d.b.a.a.e) session.getRtpSocket()).a(
                receiveBuffer, receiveBuffer.length);
            while (running) {
                try {
                    ((com.jalreto.d.b.a.a.e) session.getRtpSocket())
                        .a(datagram);
                } catch (IOException ioe) {
            		if (com.jalreto.stack.gov.nist.a.c.a) AppUtils.getLogger().log(
            				4,
                            "RtpPacketReceiver.run(): exception while receiving: " + ioe.toString());
                    continue;
                }

                if (com.jalreto.stack.gov.nist.a.c.e) {
                	AppUtils.getLogger().debug("RtpPacketReceiverUdp: package received");
                }
                ReceiveStats.getInstance().onPacketReceived();

                previousReceiveTime = lastReceiveTime;
                lastReceiveTime = System.currentTimeMillis();
            
                byte[] datagramBuf;
                
                int dataSize;
                
                if(isCopyRequired()) {
						PacketData pData = session.copyPacket(datagram.c(),
								datagram.d());
					datagramBuf = pData.data;
					dataSize = pData.length;
                } else {
                	datagramBuf = datagram.c();
                	dataSize = datagram.d();
                }
               
                if (ClientSettings.isTlsEnabled()) {
                	try {
            			dataSize = SrtpHandler.getInstance().unprotect(datagramBuf, dataSize);
            		} catch (Exception e) {
            			AppUtils.logError("RtpPacketReceiverUdp", "Exception when decrypting RTP packet:", e);
            			datagram.i();
            			continue;
            		}
                }
                
                if (dataSize != rxPacket.getLength()) {
                	if (com.jalreto.stack.gov.nist.a.c.a) AppUtils.getLogger().log(
                			2,
                            "packetSize != expected_packet_length. packetSize: " + dataSize + " expected_packet_length: " + rxPacket.getLength()
                            + " => adapting internal buffers");
                    rxPacket.resize(dataSize);
                }
                rxPacket.setData(datagramBuf, dataSize);
                receivedSize = rxPacket.getPayloadSize();
                packet.copyFrom(rxPacket);
                session.packetQueue.enqueue(packet);
                datagram.i();
            } // while
        } catch (Exception e) {
        	if (com.jalreto.stack.gov.nist.a.c.a) {
        		AppUtils.getLogger().log(
        				4,
                        "Error in " + getClass().getName() + " run loop: " + e.toString());
        	}
            new RtpErrorEvent(session, e);
        } finally {
            // shut down
        	if (com.jalreto.stack.gov.nist.a.c.a) AppUtils.getLogger().log(
        			1,
                    getClass().getName() + " shutting down.");
            new ShutdownEvent(session, ShutdownReason.RECEIVER_STOPPED,
                              "RtpPacketReceiver shutting down.");
        }
    }
}
