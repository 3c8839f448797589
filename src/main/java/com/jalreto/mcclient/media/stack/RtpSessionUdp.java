/*
 * RTP session over a single datagram socket, which sendPacket writes to and an
 * RtpPacketReceiverUdp thread reads from. createSocket closes any earlier socket, then builds a
 * udp connection from the remote host, remote port and local port. The constructor and
 * updateSdpData both call it, then init, then create a send datagram over rtpBuffer. With an empty
 * remote host no socket exists, sendPacket does nothing and startReceiver fails. sendPacket and
 * updateSdpData are synchronized, so a send never sees the parameters or the socket halfway
 * through an update.
 */
package com.jalreto.mcclient.media.stack;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.media.MediaSession;
import com.jalreto.mcclient.media.PacketData;
import com.jalreto.network.media.io.transport.Connector;
import com.jalreto.network.media.io.transport.Datagram;
import com.jalreto.network.media.io.transport.DatagramTransport;
import com.jalreto.network.media.io.transport.Transport;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;

import java.io.IOException;

/**
 * Implementation of RTP session that sends/receives RTP data using UDP.
 */
public final class RtpSessionUdp extends RtpSession {
    /**
     * Send-side datagram over rtpBuffer; the receiver thread creates its own.
     */
    private Datagram datagram = null;

    /**
     * The same object as connection, typed for datagram calls; null when no remote host is set.
     */
    private DatagramTransport socket = null;

    /**
     * Constructor.
     * 
     * @param rtpLocalPort port to receive packets on
     * @param remoteHost address of remote end
     * @param rtpPort port to send packets to
     */
    public RtpSessionUdp(int direction, int rtpLocalPort, String remoteHost, int rtpPort, int packetPtime, MediaSession mediaSettings, ConnectionParams connectionParams, int ptime, int payloadType)
            throws IOException {
        super(direction, rtpLocalPort, remoteHost, rtpPort, packetPtime, mediaSettings, connectionParams, ptime, payloadType);
        if (DebugFlags.enabled) AppUtils.getLogger().log(0, "RtpSessionUdp ctor");
        createSocket();
        
        // The datagram is built only after init, and only when a socket was opened.
        init();
        if (socket != null) {
        	datagram = socket.createDatagram(
        			rtpBuffer, rtpBuffer.length);
        }
    }

    private void createSocket() throws IOException {
    	// An earlier socket is closed and both references cleared before a new one is opened.
    	if (socket != null) {
    		try {
    			if (DebugFlags.enabled) AppUtils.getLogger().log(
    					1,
                        "RtpSessionUdp.createSocket(): closing existing socket");
    			socket.close();
    			socket = null;
    			connection = null;
    		} catch (IOException e) {
    			if (DebugFlags.enabled) {
    				AppUtils.getLogger().log(
    						4,
                            "IOException closing RTP socket: " + e.toString());
    			}
    		}
    	}
    	
        if (!AppUtils.isEmpty(remoteHost)) {
        	
            if (DebugFlags.enabled) AppUtils.getLogger().log(
            		1,
                    "RtpSessionUdp connection parameters: " + connectionParams.getDatagramUrlSuffix());
            
            String connectionString = "udp://" + remoteHost
            	+ ":" + remotePort + ";" + localPort + "/"	+ connectionParams.getDatagramUrlSuffix();
            if (DebugFlags.enabled) {
            	AppUtils.getLogger().log(
            			1,
                        "rtpsession connection string: " + connectionString);
            }
            connection = Connector.open(
            		connectionString);
            socket = (DatagramTransport) connection;
            
            
            try {
            	// DSCP shifted into the upper six bits of the traffic class byte; a failure is
            	// only logged.
            	socket.setTrafficClass(ClientSettings.getDscpRtp() * 4);
            } catch (Exception e) {
            	if (DebugFlags.enabled) {
            		AppUtils.getLogger().log(
            				4,
                            "Error setting traffic class: " + e.toString());
            	}
            }
            
            connectedHost = remoteHost;
        } else {
        	if (DebugFlags.enabled) {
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
    public final synchronized void updateSdpData(int direction,
                                    int rtpLocalPort, String remoteHost,
                                    int rtpRemotePort, int packetPtime,
                                    MediaSession mediaSettings,
                                    ConnectionParams connectionParams, int ptime, int payloadType) throws IOException {
    	if (DebugFlags.enabled) AppUtils.getLogger().log(
    			1,
                "RtpSessionUdp.updateSdpData() called");
    	// All parameters are replaced before createSocket, which reads remoteHost, remotePort and
    	// localPort from these fields.
    	this.direction = direction;
    	this.localPort = rtpLocalPort;
    	this.remoteHost = remoteHost;
    	this.remotePort = rtpRemotePort;
    	this.packetPtime = packetPtime;
    	this.mediaSettings = mediaSettings;
    	this.connectionParams = connectionParams;
    	this.ptime = ptime;
    	this.packetData = new PacketData();
    	this.payloadType = payloadType;
    	
    	// Reopens the socket, reruns init and rebuilds the send datagram, in the same order as the
    	// constructor.
    	createSocket();
    	init();
        if (socket != null) {
        	datagram = socket.createDatagram(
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
    	// Without a socket the packet is dropped without any error.
    	if (socket != null) {
    		ensureOpen();

    		// Creates the send datagram here if none exists yet.
    		if ( (datagram == null) && socket != null) {
    			if (DebugFlags.enabled) AppUtils.getLogger().log(
    					0,
                        "sendRtpPacket: datagram is null, creating new one");
    			datagram = ((DatagramTransport) getRtpSocket()).createDatagram(
    					rtpBuffer, rtpBuffer.length);
    		}

    		byte[] packetBuf = rtpPacket.getBuffer();
    		int packetSize = rtpPacket.getLength();
    		if (ClientSettings.isTlsTransportSelected()) {
    			try {
    				// Encrypts in place and takes the returned length; a packet that fails to
    				// encrypt is dropped.
    				packetSize = SrtpHandler.getInstance().protect(packetBuf, packetSize);
    			} catch (Exception e) {
    				if (DebugFlags.enabled)
    					AppUtils.getLogger().log(
    							0,
    							"Exception when encrypting RTP packet: "
    									+ e.toString());
    				return;
    			}
    		}
    		// Points the datagram at the packet's own buffer for this send; reset afterwards
    		// clears it for the next one.
    		datagram.setData(packetBuf, packetSize);

    		if (socket != null) {
    			((DatagramTransport) getRtpSocket()).send(
    					datagram);
    		}
    		RtpPacket.onPacketSent();
    		datagram.reset();
    	}
    }

    /**
     * Start the rtpReceiverUdp thread.
     */
    @Override
    public final void startReceiver()
            throws RtpException {
        // connection is null when no remote host was given, so no receiver can start.
        if (connection == null) {
            throw new RtpException(
                "No socket -- cannot receive packets! ");
        }

        if (connection == null) {
            throw new IllegalStateException("Socket is null.");
        }

        // A receiver thread that is still alive is kept; otherwise a new one is started.
        if (receiver != null && receiver.isAlive()) {
        	if (DebugFlags.enabled) AppUtils.getLogger().log(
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
    public final Transport getRtpSocket() {
    	if (DebugFlags.verbose) {
    		AppUtils.getLogger().debug("getRtpSocket() enter");
    	}
    	if (DebugFlags.verbose) {
    		AppUtils.getLogger().debug("getRtpSocket() exit");
    	}
        // Returns the datagram socket itself, or null without a remote host; the receiver casts it
        // to DatagramTransport.
        return socket;
    }
}
