package com.jalreto.mcclient.media.stack;

import com.jalreto.d.b.a.a.a_2;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.media.MediaSettings;
import com.jalreto.mcclient.media.PacketData;
import com.jalreto.stack.gov.nist.siplite.c_2;
import com.jalreto.util.AppUtils;

import java.io.IOException;

/**
 * Implementation of RTP session that sends/receives RTP data using UDP.
 */
public final class RtpSessionUdp extends RtpSession {
    private com.jalreto.d.b.a.a.d datagram = null;

    private com.jalreto.d.b.a.a.e socket = null;

    /**
     * Constructor.
     * 
     * @param rtpLocalPort port to receive packets on
     * @param remoteHost address of remote end
     * @param rtpPort port to send packets to
     */
    public RtpSessionUdp(int rtpPayloadType, int rtpLocalPort, String remoteHost, int rtpPort, int mediaType, MediaSettings mediaSettings, c_2 connectionParams, int bufferCount, int packetLength)
            throws IOException {
        super(rtpPayloadType, rtpLocalPort, remoteHost, rtpPort, mediaType, mediaSettings, connectionParams,  bufferCount, packetLength);
        if (com.jalreto.stack.gov.nist.a.c.a) AppUtils.getLogger().log(0, "RtpSessionUdp ctor");
        createSocket();
        
        init();
        if (socket != null) {
        	datagram = socket.a(
        			rtpBuffer, rtpBuffer.length);
        }
    }

    private void createSocket() throws IOException {
    	if (socket != null) {
    		try {
    			if (com.jalreto.stack.gov.nist.a.c.a) AppUtils.getLogger().log(
    					1,
                        "RtpSessionUdp.createSocket(): closing existing socket");
    			socket.o();
    			socket = null;
    			connection = null;
    		} catch (IOException e) {
    			if (com.jalreto.stack.gov.nist.a.c.a) {
    				AppUtils.getLogger().log(
    						4,
                            "IOException closing RTP socket: " + e.toString());
    			}
    		}
    	}
    	
        if (!AppUtils.isEmpty(remoteHost)) {
        	
            if (com.jalreto.stack.gov.nist.a.c.a) AppUtils.getLogger().log(
            		1,
                    "RtpSessionUdp connection parameters: " + connectionParams.b());
            
            String connectionString = "udp://" + remoteHost
            	+ ":" + remotePort + ";" + localPort + "/"	+ connectionParams.b();
            if (com.jalreto.stack.gov.nist.a.c.a) {
            	AppUtils.getLogger().log(
            			1,
                        "rtpsession connection string: " + connectionString);
            }
            connection = com.jalreto.d.b.a.a.c.a(
            		connectionString);
            socket = (com.jalreto.d.b.a.a.e) connection;
            
            
            try {
            	((com.jalreto.d.a.a.b.b) socket).a(ClientSettings.getDscpRtp() * 4);
            } catch (Exception e) {
            	if (com.jalreto.stack.gov.nist.a.c.a) {
            		AppUtils.getLogger().log(
            				4,
                            "Error setting traffic class: " + e.toString());
            	}
            }
            
            connectedHost = remoteHost;
        } else {
        	if (com.jalreto.stack.gov.nist.a.c.a) {
        		AppUtils.getLogger().log(
        				1,
                        "Not opening rtpsession socket, remoteIpAddress null/empty");
        	}
        }
    }

    /**
     * Takes over the new session parameters and recreates the socket.
     */
    @Override
    public final void updateSdpData(int rtpPayloadType,
                                    int rtpLocalPort, String remoteHost,
                                    int rtpRemotePort, int mediaType,
                                    MediaSettings mediaSettings,
                                    c_2 connectionParams, int bufferCount, int packetLength) throws IOException {
    	if (com.jalreto.stack.gov.nist.a.c.a) AppUtils.getLogger().log(
    			1,
                "RtpSessionUdp.updateSdpData() called");
    	this.payloadType = rtpPayloadType;
    	this.localPort = rtpLocalPort;
    	this.remoteHost = remoteHost;
    	this.remotePort = rtpRemotePort;
    	this.mediaFormat = mediaType;
    	this.mediaSettings = mediaSettings;
    	this.connectionParams = connectionParams;
    	this.bufferCount = bufferCount;
    	this.packetData = new PacketData();
    	this.packetLength = packetLength;
    	
    	createSocket();
    	init();
        if (socket != null) {
        	datagram = socket.a(
        			rtpBuffer, rtpBuffer.length);
        }
    }

    /**
     * Send RTP packet over network.
     * 
     * @param rtpPacket
     *            the RTP packet to send
     */
    @Override
    public final synchronized void sendPacket(RtpPacket rtpPacket)
            throws RtpException, IOException {
    	if (socket != null) {
    		ensureOpen();

    		if ( (datagram == null) && socket != null) {
    			if (com.jalreto.stack.gov.nist.a.c.a) AppUtils.getLogger().log(
    					0,
                        "sendRtpPacket: datagram is null, creating new one");
    			datagram = ((com.jalreto.d.b.a.a.e) getRtpSocket()).a(
    					rtpBuffer, rtpBuffer.length);
    		}

    		byte[] packetBuf = rtpPacket.getBuffer();
    		int packetSize = rtpPacket.getLength();
    		if (ClientSettings.isTlsEnabled()) {
    			try {
    				packetSize = SrtpHandler.getInstance().protect(packetBuf, packetSize);
    			} catch (Exception e) {
    				if (com.jalreto.stack.gov.nist.a.c.a)
    					AppUtils.getLogger().log(
    							0,
    							"Exception when encrypting RTP packet: "
    									+ e.toString());
    				return;
    			}
    		}
    		datagram.a(packetBuf, packetSize);

    		if (socket != null) {
    			((com.jalreto.d.b.a.a.e) getRtpSocket()).b(
    					datagram);
    		}
    		RtpPacket.onPacketSent();
    		datagram.i();
    	}
    }

    /**
     * Start the rtpReceiverUdp thread.
     */
    @Override
    public final void startReceiver()
            throws RtpException {
        if (connection == null) {
            throw new RtpException(
                "No socket -- cannot receive packets! ");
        }

        if (connection == null) {
            throw new IllegalStateException("Socket is null.");
        }

        if (receiver != null && receiver.isAlive()) {
        	if (com.jalreto.stack.gov.nist.a.c.a) AppUtils.getLogger().log(
        			0,
                    "rtpPacketReceiver is already running, not starting.");
        } else {
            receiver = new RtpPacketReceiverUdp(this);
            receiver.start();
        }
    }

    /**
     * Get the UDP socket connection being used by this session.
     * 
     * @return connection
     */
    @Override
    public final a_2 getRtpSocket() {
    	if (com.jalreto.stack.gov.nist.a.c.e) {
    		AppUtils.getLogger().debug("getRtpSocket() enter");
    	}
    	if (com.jalreto.stack.gov.nist.a.c.e) {
    		AppUtils.getLogger().debug("getRtpSocket() exit");
    	}
        return socket;
    }
}
