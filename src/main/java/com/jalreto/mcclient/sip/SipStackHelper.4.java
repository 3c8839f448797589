package com.jalreto.mcclient.sip;

import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnectionListener;
import com.jalreto.stack.gov.nist.core.ParseException;
import com.jalreto.stack.gov.nist.microedition.sip.SipConnectionFactory;
import com.jalreto.stack.gov.nist.microedition.sip.SipStackConnector;
import com.jalreto.stack.gov.nist.siplite.header.Header;
import com.jalreto.stack.gov.nist.siplite.header.HeaderFactory;
import com.jalreto.stack.gov.nist.siplite.message.SipRequest;
import android.os.Build;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.events.InstantMessage;
import com.jalreto.mcclient.events.MessageService;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.gui.VersionInfo;
import com.jalreto.mcclient.media.RtpManager;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.ui.ConnectionNotice;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Handles SIP signalling of the client: connections, outgoing requests and incoming requests.
 */
public final class SipStackHelper extends Thread implements SipServerConnectionListener {
    
    private static String userName = ClientSettings.getSipUsername();
    private static int SIP_PORT_CONFIG = AppUtils.toInt(ClientSettings.getSipPort());
    private static String serverHost = ClientSettings.getSipServerHost();
    private static int serverPort = AppUtils.toInt(ClientSettings.getSipServerPort());
    
    private static String userAgent = "Android MC Client #"
            + VersionInfo.getVersionLabel() + " #"
            + Build.MANUFACTURER + " " + Build.MODEL + " " + "(" + Build.DEVICE
            + ") #" + Build.VERSION.RELEASE;
    
    //Persistent SIP stack data
    private SipConnectionNotifier connectionListener;  
    private String localHost;
    private SipStackConnector sipStack;
    private static String transport;
    private int lastExpires;
    
    private volatile RtpManager rtpManager;
        
    public static final String FMC_PHONE_CALL_PARAM = "ACTION_PARAM_FMC_PHONE_CALL";
    public static final String ACTION_PARAM_JABBER_ID = "ACTION_PARAM_JABBER_ID";
    public static final String ACTION_PARAM_RESPONSE_LISTENER = "ACTION_PARAM_RESPONSE_LISTENER";
    public static final String ACTION_PARAM_DEST_NUM = "ACTION_PARAM_DEST_NUM";
    
    public static final int ACTION_DEREGISTER = 1;
    public static final int ACTION_SEND_DTMFS = 3;
    
    
    /**
     * The RTP port of the local endpoint
     */
    protected int rtpPort;
        
    public static final int ACTION_INVITE = 5;
    public static final int ACTION_HOLD = 6;
    public static final int ACTION_SEND_DTMF = 9; // this is for FreeDial type DTMF
        
    public static final int ACTION_HANG_UP = 11;
    public static final int ACTION_ACCEPT = 12;
    public static final int ACTION_PAUSE_FOR_SPEECH = 13;
    public static final int ACTION_RE_INVITE=14;
    
    public static final int ACTION_CANCEL = 17;
    
    public static void reset(){
    }
    
    private void addContactHeader(
            SipRequest headers) {
                // Falls back to 5060 when no connection exists or the port lookup throws, so a
                // Contact header is always produced, though it may carry the wrong port.
                int port = 5060;
                try {
                    if (connectionListener != null) {
                        port = connectionListener.getLocalPort();
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils.getLogger()
                                    .log(
                                            0,
                                            "generate contact header called, going to use port: "
                                                    + connectionListener.getLocalPort());
                        }
                    } else {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                            AppUtils
                                    .getLogger()
                                    .log(
                                            2,
                                            "WARN: We cannot discover port because mSipConnectionNotifier is null."
                                                    + "  Therefore, the contact header will be wrong in non-NAT scenarios, will use port 5060 which is incorrect.");
                        }
                    }
                } catch (Exception e) {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                        AppUtils.getLogger().log(4,
                                "Error trying to figure out port: " + e.toString());
                    }
                }
        
                @SuppressWarnings("unchecked")
                Vector headerValues = new Vector();
        
                try {
                     // If the address cannot be built the vector stays empty and an empty value
                     // list is still passed to the headers.
                     headerValues.addElement(HeaderFactory.createViaHeader(
                            NetworkMonitor.getLocalAddress(), port, transport));
                } catch (ParseException e) {
                    AppUtils.logException("FmcSipStackHelper", e);
                }
        
                headers.setViaHeaders(headerValues);
            }
    private void handleIncomingRequest(SipServerConnection message)
            throws IOException {
        if ("BYE".equalsIgnoreCase(message.getMethod())) {
            handleIncomingBye(message);
        } else if ("CANCEL".equalsIgnoreCase(message.getMethod())) {
            SipService.getInstance().callController.cancelIncomingCall();
            //Send OK to the responses
            try {
                message.initResponse(200);
                
                // Replace the contact header
                message.removeHeader("Contact");
                message.setHeader("Contact", getContactHeader());        
        
                message.send();
            } catch (Exception e) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    AppUtils.getLogger().log(4,
                            "Error sending OK response to cancel: " + e.toString());
                }
            }
        } else if ("NOTIFY".equalsIgnoreCase(message.getMethod())) {
            sendOkResponse(message, true);
        } else if ("INVITE".equalsIgnoreCase(message.getMethod())) {
            // An INVITE with SDP is taken as a re-INVITE; one without it gets a plain OK and is
            // not otherwise acted on.
            if (!isInviteResponse((SipConnection)message)) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    AppUtils.getLogger().log(
                            3,
                            "Error: Incoming INVITE without SDP data is "
                                    + "no re-INVITE, ignoring");
                }
                sendOkResponse(message, false);
            } else {
                handleReInvite(message);    
            }
        } else if (!"ACK".equalsIgnoreCase(message.getMethod())) {
            sendOkResponse(message, false);
        }
    }
    
    /**
     * Sends a NOTIFY with a PresenceInvitation event and an XML body that accepts or denies the
     * invitation with the given key.
     */
    private void sendInvitationReply(RegistrationStateMachine regStateMachine, SipClientConnectionListener requestListener, 
            String key, boolean accept) throws IOException {
                try {
                    final String sipTo = "sip:" + userName  + "@" + serverHost;
                    final String body = "<?xml version='1.0' encoding='UTF-8'?><invitation><id>" + key + "</id>" +
                            (accept ? "<accept/>" : "<deny/>") + "</invitation>";
                    
                    final ConnectionParams connParams = regStateMachine.sipStack;
                    
                    // Both the stack connector and the connection must exist, set by
                    // openSipConnection; otherwise the request fails before anything is built.
                    if (this.sipStack == null) {
                        throw new IllegalStateException("No valid stack connector");
                    }
            
                    if (this.connectionListener == null) {
                        throw new IllegalStateException("No sip connection");
                    }
                    
                    final SipClientConnection request = (SipClientConnection)SipConnectionFactory.openClientConnection(sipTo, connParams, this.sipStack);
                    request.setListener(
                            (requestListener == null) ? new RequestBuilder("NOTIFY")
                            : requestListener);
                    request.initRequest(
                            "NOTIFY",
                            this.connectionListener);

                    request.setHeader("Event", "PresenceInvitation");
                    request.setHeader("Route", getRouteHeader());
                     request.replaceHeader("From", buildFromHeader(request.getFromHeader()));
                    request.setHeader("Contact", getContactHeader());
                    request.setHeader("User-Agent", userAgent);
                    request.setHeader("Supported", "100rel, timer");
                    // The length is counted in characters while the body is written with the
                    // default charset, so non-ASCII keys would make them differ.
                    request.setHeader("Content-Length", "" + body.length());
                    request.setHeader("Content-Type", "application/xml");
                    
                    addCustomSipHeaders("NOTIFY", request);
                    
                    final OutputStream out = request.openContentOutputStream();
                    out.write(body.getBytes());
                    out.close();
                    
                } catch (Exception ex) {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                        AppUtils.getLogger().log(4, "Error sending SIP NOTIFY: " + ex.toString());
                    }
                    // The error is logged and then rethrown, so the caller still sees the failure.
                    throw ex;
                }
            }
    private void openSipConnection(RegistrationStateMachine regStateMachine, ConnectionParams connParams) {
                try { 
        
                    //If network is online, we are ready to send events
                    if (NetworkMonitor.isOnline()) {
                            UiEventDispatcher.getInstance().dispatch(new ConnectionNotice());
                    }
        		//Create new random sip port
        		int sipPort = new Random().nextInt(ClientSettings.getMediaPollInterval()) + ClientSettings.getDefaultSipPort();
        		if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        		       AppUtils.getLogger().log(1, "Opening sip connection on port: " + sipPort + " regStateMachine: " + regStateMachine);
        		}
        		final SipConnectionNotifier sipConnection = (SipConnectionNotifier) SipConnectionFactory.open("sip:" + sipPort 
                      + ";transport=" + transport.toUpperCase(), connParams, sipStack);
                if ( sipConnection == null ) {
                    throw new Exception("SipConnector.open() returned a null object.");
                }
                else {
                    this.connectionListener = sipConnection;
                    // The stack connector is taken from the newly opened connection, replacing the
                    // previous one; later requests use both fields, so they must be set together.
                    this.sipStack = this.connectionListener.getStackConnector();
                    if (this.sipStack == null) {
                        throw new Exception(
                                "SipConnectionNotifier.getStackConnector() returned a null object.");
                    }
            
                    // Registers this helper as the listener only after both fields are valid, so
                    // no incoming request reaches the handlers while the stack is half set up.
                    this.connectionListener.setListener(this);
        		
        			if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        		       AppUtils.getLogger().log(1, "Opened sip connection on port: " + sipPort);
        			}
        		
        			// The state machine is told of success only after the listener is attached and
        			// the notice is dismissed afterwards; any earlier exception skips both and
        			// reports failure instead.
        			regStateMachine.onConnectionOpened();
        			ConnectionNotice.dismiss();
                }
                } catch (Exception ex) {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                        AppUtils.getLogger().log(4, "Error opening sip connection: " + ex.toString());
                    }
        			regStateMachine.onConnectionFailed();
        			// On any failure the stack is stopped, so no partly opened connection is left
        			// behind.
        			this.stopStack2();
                }
            }
    
    private static void handleIncomingMessage(final SipServerConnection message, int contentLength) throws IOException {
                
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    AppUtils.getLogger().log(1, "FmcSipStackHelper.handleIncomingMessage() invoked");
                }
                
                // Stays "Unknown" when the From header holds no angle-bracketed SIP URI.
                String sender = "Unknown";          
                String address = message.getHeader("From");
                // Takes the first "<sip:" URI in the From header up to a ';' or '>'. For "Bob"
                // <sip:bob@host;tag=1>, the match is "<sip:bob@host" and the sender becomes
                // "bob@host" after the five-character prefix is cut off.
                Pattern pattern = Pattern.compile("<sip:[^;>]+"); 
                Matcher fromMatcher = pattern.matcher(address);
                if (fromMatcher.find()) {
                	String string = fromMatcher.group();
                	sender = string.substring(5);
                }
                
                Contact contact = ContactsHandler.findContact(sender);
                // Stays null if UTF-8 decoding fails, and the message is then delivered with null
                // contents.
                String msgContents = null;
                InputStream iStream = message.openContentInputStream();
                
                byte[] messageBody = readBody(iStream, contentLength);
                
                try {
                    msgContents = new String(messageBody, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                        AppUtils.getLogger().log(4, "UnsupportedEncodingException in FmcSipStackHelper.handleIncomingMessage(), Exception: "
                                + ex.toString());
                    }
                }
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                	AppUtils.getLogger().log(1, "@" + sender + " says: " + msgContents);
                }
                InstantMessage instantMessage = new InstantMessage(sender, contact, msgContents);

                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    AppUtils.getLogger().log(1, "FmcInstantMessage.notifyListeners() invoked");
                }

                MessageService messageService = SipService.getInstance().messageService;
                messageService.notifyListeners(instantMessage);
            }
    
    /**
     * Expect license key in every single outgoing sip stack message.
     * 
     * @param headers
     *            SIP headers of the SIP message
     */
    private static void addLicenseHeader(
            SipRequest headers) {
                // The check runs first, so the header is added at most once and a header left from
                // an unlicensed state is removed.
                final boolean containsHeader = headers.hasHeader("X-Jalreto-License");
                if (isLicensed()) {
                    if (!containsHeader) {
                        final String headerValue = AppUtils.getLicenseKey();
                        Header header;
                        try {
                            header = HeaderFactory.createHeader("X-Jalreto-License",
                                    headerValue);
                        } catch (ParseException e) {
                            // A header that cannot be built aborts the outgoing message instead of
                            // sending it without the license key.
                            throw new IllegalArgumentException(
                                    "The header cannot be created, check if it is correct.  Detailed error: ["
                                            + e.toString()
                                            + "] header name: [X-Jalreto-License] value: ["
                                            + headerValue + "]");
                        }
                        headers.addHeader(header);
                    }
                } else if (containsHeader) {
                    headers.removeHeader("X-Jalreto-License");
                }
            }
    
    // FreeDial type DTMF
    private void sendDtmf2(String dtmf, RegistrationStateMachine regStateMachine, SipClientConnectionListener requestListener )
            throws IOException {
                final String sipTo = "sip:" + userName + "@" + serverHost;
                // A listener that is an outgoing request, or a builder for NOTIFY, makes the
                // digits go out as a NOTIFY; otherwise DTMF relay sends one INFO per digit, and
                // the last resort is a single INFO with all digits.
                if((requestListener instanceof SipOutgoingRequest)
                    || ((requestListener instanceof RequestBuilder)
                            && "NOTIFY".equalsIgnoreCase(((RequestBuilder) requestListener).getMethod())) )
                                sendNotify(sipTo, "FDial:DTMF =" + dtmf, "FDial", regStateMachine, requestListener);
                
                else if(SipUtil.isDtmfRelayEnabled()) {
                    // Each digit gets its own dtmf-relay INFO with a fixed duration of 160.
                    char chars[]= dtmf.toCharArray();
                    for(int i=0; i<chars.length ; i++)
                        sendInfoWithType(sipTo,"Signal= " + chars[i] + "\r\nDuration= 160\r\n", regStateMachine, requestListener, "application/dtmf-relay");
                }
                
                else
                    sendInfo(sipTo, "FDial:DTMF =" + dtmf, regStateMachine, requestListener);
            }

    /**
     * Sends instant message to the specified user.
     * 
     * @param to SIP user of the destination
     * @param message Instant message to be sent.
     * @throws IOException In case message could not be sent.
     */
    private void sendInstantMessage(String to, String message, RegistrationStateMachine regStateMachine, SipClientConnectionListener requestListener)
            throws IOException {
                try {
                    final String sipTo = "sip:" + userName + "@" + serverHost;
                    final ConnectionParams connParams = regStateMachine.sipStack;
                    
                    if (this.sipStack == null) {
                        throw new IllegalStateException("No valid stack connector.");
                    }
                    
                    if (this.connectionListener == null) {
                        throw new IllegalStateException("No sip connection");
                    }
            
                    final SipClientConnection request = (SipClientConnection)SipConnectionFactory.openClientConnection(sipTo, connParams, this.sipStack);
                    request.setListener(
                            (requestListener == null) ? new DefaultResponseListener()
                            : requestListener);
                    request.initRequest(
                            "MESSAGE",
                            this.connectionListener);
        
                    final byte[] body = message.getBytes();
                    request.setHeader("Route", getRouteHeader());
                    request.replaceHeader("From", buildFromHeader(request.getFromHeader()));
                    request.setHeader("Contact", getContactHeader());
                    request.replaceHeader("To", (buildSipUri(to)));                 
                    request.setHeader("User-Agent", userAgent);
                    request.setHeader("Supported", "100rel, timer");
                    // Here the length is taken from the encoded bytes, so it matches the body
                    // actually written.
                    request.setHeader("Content-Length", "" + body.length);
                    request.setHeader("Content-Type", "text/html");
                    
                    addCustomSipHeaders("MESSAGE", request);
                    
                    final OutputStream out = request.openContentOutputStream();
                    out.write(body);
                    out.close();
                } catch (Exception ex) {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                        AppUtils.getLogger().log(4, "Error sending Instant Message: " + ex.toString());
                    }
                    throw ex;
                }
    }
    
    /**
     * Respond to an initial incoming SIP INVITE with a 200 OK.
     * 
     * @param message Incoming SIP INVITE
     * @param rtpPort RTP port of the local endpoint
     * @return the SDP received with the INVITE, null if it had none, "error" if the stack is not initialized
     * @throws IOException In case the response could not be sent.
     */
    private String respond200ToPeerInvite(final SipServerConnection message, int rtpPort) throws IOException {
            
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            	AppUtils.getLogger().log(1, "respond200ToPeerInvite");
            }
            // Returns the marker string "error" rather than throwing, so callers must tell it
            // apart from a real SDP or null.
            if (this.sipStack == null) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                	AppUtils.getLogger().log(3, "sip stack not initialized, cannot respond200ToPeerInvite");
                }
                return "error";
            }
            String sdpString = null;
            String sdpAnswer = null;
            // Process SDP data -- Figure out the packetSize by parsing the SDP for the ptime
            final String contentLength = message.getHeader("Content-Length");
            int length = 0;
            // A missing or non-numeric Content-Length is treated as 0, so the INVITE is answered
            // as if it had no SDP.
            if (AppUtils.isNumeric(contentLength)) {
                    length = Integer.parseInt(contentLength);
            }
            int packetSize;
             // Establish parameters for sending reply to remote-end
            String sessionId = SipStackConnector.getLocalAddress();
            this.rtpPort = rtpPort;
            
            if(length>0) {
                final InputStream iStream = message.openContentInputStream();
                final byte[] buffer = readBody(iStream, length);
                sdpString = new String(buffer);
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                	AppUtils.getLogger().log(0, "sdpString " + sdpString);
                }
                         
                final SdpMessage sdp;
                sdp = new SdpMessage(sdpString);
                final int tptime = sdp.getPtime();
                boolean tls = sdp.isSecure();
                // Uses the peer's ptime only when it is supported; otherwise the configured packet
                // interval is used so the answer never offers a packet size this side cannot
                // handle.
                if (SipUtil.isSupportedPtime(tptime)) {
                    packetSize = tptime;
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    	AppUtils.getLogger().log(0, "other side sent ptime " + packetSize + " which we can handle, using that");
                	}
                } else {
                    packetSize = ClientSettings.getPacketInterval();
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    	AppUtils.getLogger().log(0, "other side sent ptime " + tptime + " but we can't handle it");
                    }
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    	AppUtils.getLogger().log(0, "using ptime " + packetSize + " instead");
                    }
                }
                // If the offer carries crypto attributes or an SRTP profile, the answer is always
                // secure; otherwise the secure-media setting decides.
                if (sdp.hasCrypto() == true || sdp.hasSrtpProfile() == true) {
                    if (ClientSettings.isUlawCodec()) {
                            sdpAnswer = SdpMessage.createSecureUlawAnswer(sessionId, this.rtpPort, packetSize, tls);
                    } else {
                            sdpAnswer = SdpMessage.createSecureAlawAnswer(sessionId, this.rtpPort, packetSize, tls);
                    }
                } else {
                    if (ClientSettings.isUlawCodec()) {
                            sdpAnswer = SdpMessage.createUlawAnswer(sessionId, this.rtpPort, packetSize,
                                    SipUtil.isSecureMediaEnabled());
                    } else {
                            sdpAnswer = SdpMessage.createAlawAnswer(sessionId, this.rtpPort, packetSize,
                                    SipUtil.isSecureMediaEnabled());
                    }
                }
            }
            else {
                packetSize = ClientSettings.getPacketInterval();
                if (ClientSettings.isUlawCodec()) {
                        sdpAnswer = SdpMessage.createUlawAnswer(sessionId, this.rtpPort, packetSize,
                                SipUtil.isSecureMediaEnabled());
                } else {
                        sdpAnswer = SdpMessage.createAlawAnswer(sessionId, this.rtpPort, packetSize,
                                SipUtil.isSecureMediaEnabled());
                }
            }
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            	AppUtils.getLogger().log(1, "Going to send 200 OK with SDP: " + sdpAnswer);
            }
            message.initResponse(200);

            message.setHeader("Content-Type", "application/sdp");
            // Content-Length counts characters of the answer while the body is written as bytes in
            // the default charset; these match only for single-byte text.
            message.setHeader("Content-Length", "" + sdpAnswer.length());
            //removing old contact header
            message.removeHeader("Contact");
            message.setHeader("Contact", getContactHeader());
            
            final OutputStream out = message.openContentOutputStream();
            out.write(sdpAnswer.getBytes());
            
            // Send the message
            out.close();
            
            return sdpString;
        }                            
    
    private static byte[] readBody(InputStream in, int length) throws IOException {
        // Sizes the buffer from the declared length but caps it at 4096 and floors it at 0, so a
        // negative or huge Content-Length never causes a large or invalid allocation up front.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(0, Math.min(length, 4096)));
        final byte[] chunk = new byte[4096];
        int remaining = length;
        // Reads until the declared length is consumed; a negative or zero length returns an empty
        // array without touching the stream.
        while (remaining > 0) {
            // A read may return fewer bytes than requested, so the loop keeps reading until the
            // remaining count reaches zero rather than trusting one call.
            final int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            // End of stream before the declared length is reached stops the loop, so the result
            // can be shorter than the length asked for; callers get only the bytes that arrived.
            if (n < 0) {
                break;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Builds a From header such as "auth" <sip:user@host:5060;transport=UDP>;tag=abc, using the
     * given tag; the transport must not be null.
     */
    private static String buildFromHeader(final String tag) {
        	StringBuffer buffer = new StringBuffer(50);
        	return buffer
        	.append('"').append(ClientSettings.getAuthUsername()).append("\" <sip:")
        	.append(userName).append('@').append(serverHost).append(':').append(serverPort).append(";transport=")
        	.append(transport.toUpperCase()).append(">;tag=").append(tag).toString();
    }

    private void sendSubscribe(RegistrationStateMachine regStateMachine, SipClientConnectionListener requestListener, String sipUser)
            throws IOException {
        try {
            final String sipTo = "sip:" + userName + "@" + serverHost;
            
            final ConnectionParams connParams = regStateMachine.sipStack;
            
            if (this.sipStack == null) {
                throw new IllegalStateException("No valid stack connector");
            }
    
            if (this.connectionListener == null) {
                throw new IllegalStateException("No sip connection ");
            }
            
            final SipClientConnection request = (SipClientConnection)SipConnectionFactory.openClientConnection(sipTo, connParams, this.sipStack);
            request.setListener(
                    (requestListener == null) ? new PresenceResponseListener(false)
                    : requestListener);

            request.initRequest("SUBSCRIBE", this.connectionListener);
            
            request.setHeader("Event", "presence");
            request.replaceHeader("From", buildFromHeader(request.getFromHeader()));
            request.setHeader("Contact", getContactHeader());
            
            request.replaceHeader("To", (buildSipUri(sipUser)));
            
            request.setHeader("User-Agent", userAgent);
            request.setHeader("Supported", "100rel, timer");
            request.setHeader("Content-Length", "0");
            // The subscription asks for 28800 seconds, which is 8 hours.
            request.addHeader("Expires", "28800");  // 8 hours

            addCustomSipHeaders("SUBSCRIBE", request);
            
            // The subscription has no body, so the request is sent without opening an output
            // stream.
            request.send();
        } catch (Exception ex) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(4, "Error sending SIP SUBSCRIBE: " + ex.toString());
            }
            throw ex;
        }
    }
    
    private void handleIncomingCancel(SipServerConnection message) {   
        SipService.getInstance().callController.cancelIncomingCall();
        //Send OK to the responses
        try {
            message.initResponse(200);
            
            // Replace the contact header
            message.removeHeader("Contact");
            message.setHeader("Contact", getContactHeader());
    
            message.send();
        } catch (Exception e1) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(4,
                        "Error sending OK response to cancel: " + e1.toString());
            }
        }
    }
    
    /**
     * Switches the RTP media substitute source on or off, if an RTP manager exists.
     */
    private void setSubstituteSourceEnabled(boolean enabled) {
            // With no RTP manager there is nothing to switch, so the call is a logged no-op.
            if (rtpManager == null) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                	AppUtils.getLogger().log(3, "rtpManager is null, not changing RTP media substitute source usage");
                }
                return;
            }
            
            rtpManager.setSubstituteSource(enabled);
        }
    
    private void handleIncomingBye(SipServerConnection message) {
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        	AppUtils.getLogger().log(0, "handleIncomingByeRequest");
        }
        // The call is ended in the controller before RTP is stopped and the OK sent, and each
        // later step has its own catch so one failure does not skip the next.
        SipService.getInstance().callController.remoteHangUp();
        try {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(0, "calling stopRtp");
            }
            this.stopRtp2();
        } catch (Exception e) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(4,
                        "Error stopping RTP in response to BYE request: " + e.toString());
            }
        }
        
        try {
            //Send OK to the responses
            message.initResponse(200);
            
            // Replace the contact header
            message.removeHeader("Contact");
            message.setHeader("Contact", getContactHeader());
            message.send();
        } catch (Exception e1) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(4,
                        "Error initializing or sending OK response to BYE request: " + e1.toString());
            }
        }
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(1, "sent OK to bye");
        }
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        	AppUtils.getLogger().log(0, "handleIncomingByeRequest finished");
        }
    }
    
    private static void handleMwiNotify(String contents) {
        try {
            // Expects text such as "Voice-Message: 2/0" and "Messages-Waiting: yes" before
            // "Message-Account"; the second space-separated token of each is used. A missing
            // marker or token throws and the notification is only logged.
            final String messageSummary = contents.substring(contents.indexOf("Voice-Message"));
            final String messagesWaitingString = contents.substring(contents.indexOf("Messages-Waiting"), contents.indexOf("Message-Account"));
            final String[] parts = messageSummary.split(" ");
            boolean messagesWaiting = messagesWaitingString.split(" ")[1].trim().equalsIgnoreCase("yes");
            SipService.getInstance().updateMessageWaiting(parts[1], messagesWaiting);
        } catch (Exception e) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            	AppUtils.getLogger().log(4, "Error processing MWI Notify: " + e.toString());
            }
        }
    }
    
    private void handleIncomingInfo(SipServerConnection message) {
        sendOkResponse(message, false);
    }
    
}
