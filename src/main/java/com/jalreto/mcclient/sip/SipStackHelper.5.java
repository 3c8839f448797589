package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.call.CallSession;
import com.jalreto.mcclient.media.RtpManager;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.stack.api.javax.microedition.sip.SipConnection;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.siplite.SipStackConfig;
import com.jalreto.util.AppUtils;
import com.jalreto.util.CallDirection;
import com.jalreto.util.CallerId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class SipStackHelper extends Thread implements SipServerConnectionListener {

    private static final String ALLOWED_METHODS = "ACK,BYE,CANCEL,OPTIONS,"
        + "NOTIFY,INFO,MESSAGE";

    private static int SIP_PORT_CONFIG;



    // FMC phone call action parameter
    public final static String FMC_PHONE_CALL_PARAM = "ACTION_PARAM_FMC_PHONE_CALL";

    /**
     * Transport used for SIP connections.
     */
    private static String transport;

    /** Remove UA user registration from server */
    public static final int ACTION_DEREGISTER = 1;

    /** Call specified party */
    public static final int ACTION_INVITE = 5;

    /** Put the active call on hold */
    public static final int ACTION_HOLD = 6;

    /** Send a DTMF tone during an active call */
    public static final int ACTION_SEND_DTMF = 9;

    /**
     * Hang up the current call
     */
    public static final int ACTION_HANG_UP = 11;

    public static final int ACTION_ACCEPT = 12;
    
    public static final int STATE_13 = 13;

    

    /*
     * RTP stuff
     */
    /**
     * the session that is currently active, may be null
     */
    private CallSession activeCall;

    protected int rtpPort;

    private int inviteCseq;

    private SipConnectionNotifier connectionListener;

    SipConnection inviteConnection;
    private DocumentBuilder xmlParser;

    /** the manager of the actual rtp communication */
    private volatile RtpManager rtpManager;

    static {
        SIP_PORT_CONFIG = AppUtils.toInt(ClientSettings.getSipPort());
    }

    private synchronized void handlePresenceInvitation(String xmlPayload) {
        try {
            // parse the received XML invitation and check wether it is valid
            ByteArrayInputStream xmlStream = new ByteArrayInputStream(
                    xmlPayload.getBytes());
            Document doc = xmlParser.parse(xmlStream);
            xmlParser.reset();
            try {
                xmlStream.close();
            } catch (Exception e) {
            }

            NodeList xmlNodes = doc.getElementsByTagName("invitation");
            int xmlNodesCount = xmlNodes.getLength();
            if (xmlNodesCount <= 0) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger()
                            .log(3,
                                "handleIncomingPresenceInvitation() no \"invitation\" element found, this is no real presence invitation");
                    AppUtils.getLogger().log(3,
                        "xmlPayload: " + xmlPayload);
                }
                return;
            }

            xmlNodes = doc.getElementsByTagName("id");
            xmlNodesCount = xmlNodes.getLength();
            if (xmlNodesCount <= 0) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(3,
                        "handleIncomingPresenceInvitation() no id element found, give up");
                    AppUtils.getLogger().log(
                        3, "xmlPayload: " + xmlPayload);
                }
                return;
            }
            Element xmlElem = (Element) xmlNodes.item(0);
            AppUtils.handleInvitationId(xmlElem);
        } catch (Exception ex) {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(4,
                    "Exception in handleIncomingPresenceInvitation(): " + ex.toString());
            }
        }
    }

    private void handleRequest(RegistrationStateMachine regState) {
        openSipConnection(regState, isSessionReady() ? new SipOutgoingRequest()
                : new DefaultHeaders());
    }

    private void handleReInvite(SipServerConnection reInvite) throws IOException {
        if (DebugFlags.enabled) {
            AppUtils.getLogger().log(1, "Handling incoming re-Invite.");
        }
        inviteCseq = reInvite.getCSeqNumber();
        String sdpString = respond200ToPeerInvite(reInvite, rtpPort);
        applySdpParameters(sdpString);
    }

    private void applySdpParameters(String sdpString) {
        if (!AppUtils.isEmpty(sdpString)) {
            SdpMessage sdp = new SdpMessage(sdpString);
            final String peerIp = sdp.getRemoteIp();
            final int peerPort = sdp.getRemotePort();
            int newPtime = sdp.getPtime();
            if (!SipUtil.isValidPtime(newPtime)) {
                newPtime = ClientSettings.getPacketInterval();
            }
            boolean tcpTunnelingEnabled = sdp.isTcpTunneling();
            int peerDirection = parseDirection(getDirection(sdp));

            if ((AppUtils.isNotEmpty(peerIp) && !peerIp.equals(rtpManager
                    .getPeerIp()))
                    || peerPort != rtpManager.getPeerPort()
                    || newPtime != rtpManager.getPtime()
                    || tcpTunnelingEnabled != rtpManager
                            .isTcpTunnelingEnabled()
                    || peerDirection != rtpManager.getDirection()) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(1,
                        "The SDP parameters have changed, restarting RTP players...");
                }
                String direction = sdp.isSendOnly() || sdp.isInactive() ? "receive"
                        : getDirection(sdp);
                SipUtil.startWorker(direction, peerIp, peerPort, newPtime,
                    tcpTunnelingEnabled);
            }
            else {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(
                        1,
                        "The relevant SDP parameters haven't changed, not restarting RTP players...");
                }
            }
        }
    }

    private static CallerId parseCallerId(String incomingHeader) {
        String name = null;
        Pattern pattern = Pattern.compile("<sip:([\\w\\%\\+]*)@");
        Matcher matcher = pattern.matcher(incomingHeader);
        if (!matcher.find()) {
            return new CallerId(CallDirection.INCOMING, "", "");
        }
        String number = matcher.group(1);
        // try to retrieve a name
        if (AppUtils.isEmpty(name)) {
            pattern = Pattern.compile("([^<]*)<sip:");
            matcher = pattern.matcher(incomingHeader);
            matcher.find();
            name = AppUtils.parseDisplayName(matcher.group(1));

            // make sure the name is in UTF-8 encoding
            name = name.trim();
            try {
                name = new String(name.getBytes(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(
                        4,
                        "Error while re-encoding the looked-up name in UTF-8: "
                            + e.toString());
                }
            }
        }
        return new CallerId(CallDirection.INCOMING, number, name);
    }

    private void handleAckSdp(SipServerConnection ack) {
        String ackSdp = null;
        String contentLengthHeader = ack.getHeader("Content-Length");
        int contentLength = 0;
        if (AppUtils.isNotEmpty(contentLengthHeader)) {
            contentLength = Integer.parseInt(contentLengthHeader);
        }
        if (contentLength > 0) {
            InputStream in = null;
            try {
                in = ack.openContentInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[Math.min(contentLength, 4096)];
                int remaining = contentLength;
                int read;
                while (remaining > 0
                        && (read = in.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
                    buffer.write(chunk, 0, read);
                    remaining -= read;
                }
                String sdpString = new String(buffer.toByteArray());
                ackSdp = sdpString;
                if (DebugFlags.enabled) {
                    if (DebugFlags.enabled) {
                        AppUtils.getLogger().log(1,
                            "sdpString " + sdpString);
                    }
                }
            }
            catch (IOException e) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(4,
                        "Exception while reading SDP data from ACK: " + e.toString());
                }
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        if (DebugFlags.enabled) {
                            AppUtils.getLogger().log(
                                4,
                                "Exception while closing input stream: "
                                    + e.toString());
                        }
                    }
                }
            }
        }

        applySdpParameters(ackSdp);
    }

    private static int parseDirection(String direction) {
        if ("send".equals(direction)) {
            return 0;
        }
        else if ("receive".equals(direction)) {
            return 1;
        }
        else if ("send/receive".equals(direction)) {
            return 2;
        }
        else {
            throw new IllegalArgumentException(
                "Invalid direction: " + direction);
        }
    }

    private void handleInvite(SipServerConnection invite) throws IOException {
        try {
            Logger.log("Received VoIP call Invite request from "
                    + invite.getHeader("From"));
            CallerId callerId = getCallerId(invite);
            // check diversion info
            boolean incomingCallIsDiverted = false;
            String divertedFromNumber = "";
            String divertedFromName = "";
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(0, "getDiversionInfo()");
            }
            String[] divInfo = SipUtil.parseDiversionHeader(invite);
            if (divInfo != null) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(0, "diversionInfo != null");
                }
                incomingCallIsDiverted = true;
                divertedFromName = divInfo[0];
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(0, "divertedName: " + divertedFromName);
                }
                divertedFromNumber = divInfo[1];
                Logger.log("VoIP call is diverted from number=" + divertedFromNumber
                    + ", name=" + divertedFromName);
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(0, "divertedNumber: " + divertedFromNumber);
                }
            }

            if (SipUtil.isCallInProgress()) {
                Logger.log("VoIP call already in progress, responding with 486 BUSY HERE");
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(1,
                        "VoIP call already in progress, responding with 486 BUSY HERE");
                }
                sendBusyHere(invite);
            }
            else {
                boolean isGsmCallInProgress = false;
                try {
                    isGsmCallInProgress = SipService.getInstance()
                            .isGsmCallActive() && !SipService.getInstance().isGsm2SipHandoverActive();
                }
                catch (Exception e) {
                    AppUtils.logException("FmcSipStackHelper", e);
                }
                if (isGsmCallInProgress) {
                    Logger.log("GSM call already in progress, responding with 486 BUSY HERE");
                    if (DebugFlags.enabled) {
                        AppUtils.getLogger().log(1,
                            "GSM call already in progress, responding with 486 BUSY HERE");
                    }
                    sendBusyHere(invite);
                    SipService.getInstance().notifyCallerBusy(callerId.number, callerId.name);
                }
                else if (!NetworkMonitor.isWifiConnected() && !(NetworkMonitor.is3gConnected() && ClientSettings.isVoipOver3gEnabled())){
                    Logger.log("Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled");
                    if (DebugFlags.enabled) {
                        AppUtils.getLogger().log(
                            2,
                            "Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled");
                    }
                }
                else {
                    inviteConnection = invite;
                    SipService.getInstance().callEventQueue.flush();
                    sendRinging(invite);

                    SipService
                            .getInstance()
                            .startIncomingCall(callerId.number,
                                callerId.name,
                                incomingCallIsDiverted, divertedFromNumber,
                                divertedFromName);
                }
            }
        }
        catch (RuntimeException e) {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(4,
                    "There was an error handling the incoming call: "
                        + e.toString());
            }
            throw e;
        }
    }

    private static CallerId getCallerId(SipServerConnection invite) {
        String from = invite.getHeader("From");
        return parseCallerId(from);
    }

    private void sendBusyHere(SipServerConnection invite) throws IOException {
        invite.initResponse(486);
        invite.removeHeader("Contact");
        invite.setHeader("Contact", getContactHeader());
        invite.send();
    }

    private String createRtpResponse(SipServerConnection invite) throws IOException {
        // create response with rtp port
        Random rnd = new Random();
        int clientRtp = rnd.nextInt(ClientSettings.getRtpPortBase())
                + ClientSettings.getRtpDefaultPort();
        // RTP ports are even
        String sdpString = respond200ToPeerInvite(invite, clientRtp + clientRtp % 2);
        return sdpString;
    }

    private void sendRinging(SipServerConnection invite) throws IOException {
        invite.initResponse(100);
        invite.removeHeader("Contact");
        invite.send();

        invite.initResponse(180);
        invite.removeHeader("Contact");
        invite.setHeader("Contact", getContactHeader());
        invite.send();
    }

    public static void configureStack() {
        try {
            String sipPort = ClientSettings.getSipPort();
            if(AppUtils.isEmpty(sipPort)) {
                throw new IllegalStateException();
            }

            int sipPortInt = Integer.parseInt(sipPort);

            String regServer = ClientSettings.getSipRegistrar();
            if(AppUtils.isEmpty(regServer)) {
                throw new IllegalStateException();
            }

            // Configure the SIP stack
            SipStackConfig stackConfig = new SipStackConfig();
            stackConfig.setProperty("javax.sip.STACK_NAME", "gov.nist");

            stackConfig.setProperty("javax.sip.OUTBOUND_PROXY", regServer
                + ":" + sipPortInt + "/" + transport.toUpperCase());
            stackConfig.setProperty("javax.sip.RETRANSMISSION_FILTER","on");


            stackConfig.setProperty("gov.nist.javax.sip.READ_TIMEOUT", "1000");

            stackConfig.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "32");

            stackConfig.setProperty("gov.nist.javax.sip.DEBUG_LOG","log/ConvergenceClient.debug.log");
            stackConfig.setProperty("gov.nist.javax.sip.SERVER_LOG","log/ConvergenceClient.stack.log");

            // register a connection listener
            try {
                stackConfig.put("gov.nist.javax.sip.CONNECTION_LISTENER", new RegistrationStatus());
            }
            catch (Exception e) {
                AppUtils.logException("FmcSipStackHelper", "Exception while registering " +
    					"SipConnectionNotifier: ", e);
    		}

            stackConfig.put("gov.nist.javax.sip.SIP_START_PORT", ClientSettings.getDefaultSipPort());
            stackConfig.put("gov.nist.javax.sip.SIP_PORT_RANGE_SIZE", ClientSettings.getMediaPollInterval());

            stackConfig.put("gov.nist.javax.sip.TCP_SIP_OUTGOING_SOURCE_START_PORT", 45000);
            stackConfig.put("gov.nist.javax.sip.TCP_SIP_OUTGOING_SOURCE_PORT_RANGE_SIZE", 1000);

            // apply all properties
            SipStackConfig.apply(stackConfig);
    	}
    	catch (Exception e) {
    		AppUtils.logException("FmcSipStackHelper", e);
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(4, "Problem configuring stack: " +
               			e.toString());
            }
       		throw e;
       	}
    }

}
