/*
 * RTP session that carries packets over one stream socket instead of datagrams. When a remote host
 * is given, the constructor opens the connection and its data streams, then runs init. sendPacket
 * writes each packet to the output stream, encrypting it first when TLS transport is selected.
 * startReceiver hands the session to an RtpPacketReceiverTcp thread. Parameter updates after
 * construction are not applied, so the connection keeps the constructor's host and port. shutDown
 * lets the base class stop first and then closes both streams.
 */
package com.jalreto.mcclient.media.stack;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.media.MediaSession;
import com.jalreto.mcclient.media.PacketData;
import com.jalreto.network.media.io.transport.Connector;
import com.jalreto.network.media.io.transport.StreamTransport;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * TCP implementation of RTP session. Uses a socket connection rather than
 * a UDP socket to send and receive the packets.
 */
public final class RtpSessionTcp extends RtpSession {
    private StreamTransport tcpConnection = null;
    /**
     * Both streams stay null when no remote host was given.
     */
    protected DataOutputStream outputStream = null;
    protected DataInputStream inputStream = null;

    /**
     * Constructor.
     */
    public RtpSessionTcp(int direction, int rtpLocalPort, String remoteHost, int rtpPort, int packetPtime, MediaSession mediaSettings, ConnectionParams connectionParams, int ptime, int payloadType)
            throws IOException {
        super(direction, rtpLocalPort, remoteHost, rtpPort, packetPtime, mediaSettings, connectionParams, ptime, payloadType);
        if (DebugFlags.enabled) AppUtils.getLogger().log(0, "RtpSessionTcp ctor");
        String connectionString;

        // Without a remote host no socket is opened.
        if (!AppUtils.isEmpty(remoteHost)) {
            if (DebugFlags.enabled) AppUtils.getLogger().log(1, "RtpSessionTcp connection parameters: " + this.connectionParams.getSocketUrlSuffix());

            connectionString = "socket://" + remoteHost + ":" + rtpPort + this.connectionParams.getSocketUrlSuffix();
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(
                    1,
                    "rtpsession connection string:: " + connectionString);
                AppUtils.getLogger().log(0, "calling Connector.open");
            }
            connection = Connector.open(connectionString);

            if (DebugFlags.enabled) AppUtils.getLogger().log(0, "Connector.open finished");
            tcpConnection = (StreamTransport) connection;

            try {
                // The DSCP value fills the upper six bits of the traffic class byte, hence the
                // multiplication by 4; a failure here is only logged and the session still opens.
                tcpConnection.setTrafficClass(ClientSettings
                        .getDscpRtp() * 4);
            } catch (Exception ex) {
                if (DebugFlags.enabled) {
                	AppUtils.getLogger().log(
                            4,
                            "Error setting traffic class: " + ex.toString());
                }
            }
            connectedHost = remoteHost;
            
            outputStream = tcpConnection.openDataOutputStream();
            inputStream = tcpConnection.openDataInputStream();
            
        } else {
            if (DebugFlags.enabled) AppUtils.getLogger().log(
            		1,
                    "Not opening rtpsession socket, remoteIpAddress null/empty");
        }

        // init runs whether or not a connection was opened.
        init();
    }

    @Override
    public final void updateSdpData(int direction,
                                    int rtpLocalPort, String remoteHost,
                                    int rtpRemotePort, int packetPtime,
                                    MediaSession mediaSettings,
                                    ConnectionParams connectionParams, int ptime, int payloadType) {
        // Only logs; none of the new parameters are stored or applied.
        if (DebugFlags.enabled) AppUtils.getLogger().log(0, "RtpSessionTcp.updateSdpData() called");
    }

    @Override
    public final synchronized void sendPacket(RtpPacket rtpPacket)
            throws IOException {
        // Encryption works in place on the PacketData buffer and returns the new length; a packet
        // that fails to encrypt is dropped without being written.
        PacketData pData = toPacketData(rtpPacket);
        if (ClientSettings.isTlsTransportSelected()) {
        	try {
				pData.length = SrtpHandler.getInstance().protect(pData.data, pData.length);
			} catch (Exception e) {
				if (DebugFlags.enabled) AppUtils.getLogger().log(
						0,
						"Exception when encrypting RTP packet: " + e.toString());
				return;
			} 
        }
        // Writes the bytes as they are, with no added length prefix. Synchronized, so two senders
        // cannot interleave their packets on the stream.
        outputStream.write(pData.data, 0, pData.length);
        RtpPacket.onPacketSent();
    }

    /**
     * Start the rtpReceiverTcp thread.
     */
    @Override
    public final void startReceiver() throws RtpException {
        // connection is null when the constructor skipped opening because the remote host was
        // empty.
        if (connection == null) {
            throw new RtpException(
                "No socket -- cannot recieve packets! ");
        }
        if (connection == null) {
            throw new IllegalStateException("Socket is null.");
        }
        // A receiver thread that is still alive is kept; a finished or missing one is replaced by
        // a new thread.
        if (receiver != null && receiver.isAlive()) {
        	if (DebugFlags.enabled) AppUtils.getLogger().log(
        			0,
                    "rtpPacketReceiver is already running, not starting.");
        } else {
            receiver = new RtpPacketReceiverTcp(this);
            receiver.start();
        }
    }

    /**
     * Shut down the session.
     */
    @Override
    public final void shutDown() {
    	if (DebugFlags.enabled) AppUtils.getLogger().log(
    			1,
                "shutDown called in " + getClass());
        // Base shutdown runs before the streams are closed.
        super.shutDown();
        
        // Each stream is closed in its own try, so a failure on one still lets the other close.
        try {
        	if (outputStream!=null) {
        			outputStream.close();
        	}
        } catch (Exception ex) {
        	if (DebugFlags.enabled) {
        		AppUtils.getLogger().log(
        				4,
                        "Error closing dataoutput stream: " + ex.toString());
        	}
        }

        try {
        	if (inputStream!=null) {
        		inputStream.close();
        	}
        } catch (Exception ex) {
        	if (DebugFlags.enabled) {
        		AppUtils.getLogger().log(
        				4,
                        "Error closing dataInputStream stream: " + ex.toString());
        	}
        }
    }
}
