package com.jalreto.mcclient.sip;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.messaging.InstantMessage;
import com.jalreto.mcclient.events.MessageService;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.alerts.Alert;
import com.jalreto.mcclient.service.alerts.AlertParser;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnectionListener;
import com.jalreto.util.CallerId;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * SIP stack helper thread: handles incoming SIP requests, their content bodies
 * and the responses sent back.
 */
public final class SipStackHelper extends Thread implements SipServerConnectionListener {

    public static final String FMC_PHONE_CALL_PARAM = "ACTION_PARAM_FMC_PHONE_CALL";

    public static final int ACTION_SEND_DTMFS = 3;
    public static final int ACTION_INVITE = 5;
    public static final int ACTION_HOLD = 6;
    public static final int ACTION_SEND_DTMF = 9;
    public static final int ACTION_ACCEPT = 12;
    public static final int STATE_13 = 13;

    private SipConnectionNotifier connectionListener;

    // the incoming INVITE currently being answered
    SipConnection inviteConnection;

    // CSeq of the re-INVITE transaction whose ACK may carry SDP data
    private int inviteCseq;

    private static byte[] readContent(InputStream in, int length) throws IOException {
        if (length < 0)
            throw new IOException("Invalid Content-Length: " + length);
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
        byte[] buf = new byte[4096];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0)
                break;
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private void handleIncomingRequest2(SipServerConnection mesage) {
        try {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "notifyRequest");

            // INFO requests are answered right away with 200 OK
            String reqType = mesage.getMethod();
            if (reqType.equals("INFO")) {
                mesage.initResponse(200);
                mesage.removeHeader("Contact");
                mesage.setHeader("Contact", getContactHeader());
                mesage.send();
                return;
            }

            String contentType = mesage.getHeader("Content-Type");

            // Check if the request had a body or not
            if (com.jalreto.util.AppUtils.isEmpty(contentType)) {
                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "calling handleIncomingRequestNoContentBody, request type = " + mesage.getMethod());

                // The request has no content body
                if ("BYE".equalsIgnoreCase(mesage.getMethod())) {
                    // The remote end has requested the call to be ended
                    handleIncomingBye(mesage);
                } else if ("CANCEL".equalsIgnoreCase(mesage.getMethod())) {
                    // The remote end wants to terminate the session
                    SipService.getInstance().callManager.cancelIncomingCall();

                    // Send an OK response
                    try {
                        mesage.initResponse(200);
                        mesage.removeHeader("Contact");
                        mesage.setHeader("Contact", getContactHeader());
                        mesage.send();
                    } catch (Exception e) {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                            com.jalreto.util.AppUtils.getLogger().log(4, "Error sending OK response to cancel: " + e.toString());
                    }
                   	} else if ("NOTIFY".equalsIgnoreCase(mesage.getMethod())) {
                        sendOkResponse(mesage, true);
                   	} else if ("INVITE".equalsIgnoreCase(mesage.getMethod())) {
                        // an INVITE without a body is only handled as a re-INVITE
                        if (isInviteResponse((SipConnection) mesage)) {
                            handleReInvite(mesage);
                        }
                        else {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                com.jalreto.util.AppUtils.getLogger().log(3, "Error: Incoming INVITE without SDP data is no re-INVITE, ignoring");
                            sendOkResponse(mesage, false);
                        }
                   	} else if (!"ACK".equalsIgnoreCase(mesage.getMethod())) {
                   		sendOkResponse(mesage, false);
                    }
            } else {
                 if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                    com.jalreto.util.AppUtils.getLogger().log(0, "calling handleIncomingRequestWithContentBody, request type = " + mesage.getMethod());

                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                    com.jalreto.util.AppUtils.getLogger().log(1, "SipStackHelper.handleIncomingRequestWithContentBody: contentType = " + contentType);

                if ("BYE".equalsIgnoreCase(mesage.getMethod())) {
                    // The remote end has requested the call to be ended
                    handleIncomingBye(mesage);
                    return;
                }

                // Get the content length
                int contentLength = Integer.parseInt(mesage.getHeader("Content-Length"));

                // Check type of message
                if (contentType.equals("application/pidf+xml")) {
                   	if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                        com.jalreto.util.AppUtils.getLogger().log(0, "contentType: application/pidf+xml");

                    String  subState = mesage.getHeaderLine("Subscription-State").split(";")[0];
                    InputStream inputStream = mesage.openContentInputStream();

                    // Read the notification from the body
                    byte[] sipData = readContent(inputStream, contentLength);
                    String pidf = new String(sipData);
                    String fromAddress = mesage.getHeader("From");
                    Matcher texts = Pattern.compile("<sip:[^;>]+").matcher(fromAddress);
                    String normalized = null;

                    // strip the leading "<sip:"
                    if (texts.find())
                        normalized = texts.group().substring(5);

                    handlePresenceNotify(pidf, normalized, subState);
                    sendOkResponse(mesage, true);
                } else if (contentType.equals("application/simple-message-summary")) {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "contentType: application/simple-message-summary");
                    InputStream in = mesage.openContentInputStream();
                    byte[] b = readContent(in, contentLength);
                    String notifyMessage = new String(b);
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "notifyMessage: " + notifyMessage);

                    try {
                        String voiceMessString = notifyMessage.substring(notifyMessage
                                .indexOf("Voice-Message"));
                        String checkVoiceMessString = notifyMessage.substring(notifyMessage.indexOf("Messages-Waiting"),
                                notifyMessage.indexOf("Message-Account"));

                        String[] countMessString = voiceMessString.split(" ");
                        String[] checkVoiceMessStringSplitted = checkVoiceMessString.split(" ");
                        String checkVoiceMessStringPhrase = checkVoiceMessStringSplitted[1].trim(); // delete surrounding whitespace
                        boolean voicemailAvailable = checkVoiceMessStringPhrase.equalsIgnoreCase("yes")?true:false;
                        SipService service = SipService.getInstance();
                        service.updateVoicemailStatus(countMessString[1], voicemailAvailable);
                    } catch (Exception e) {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(4, "Error processing MWI Notify: " + e.toString());
                    }

                    // send 200 OK
                    sendOkResponse(mesage, false);
                } else if (contentType.equals("application/xml")) {
                    boolean callReverseNotify = false;
                    boolean doCallReverse = false;
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "contentType: application/xml");
                    InputStream b = mesage.openContentInputStream();
                    byte[] c = readContent(b, contentLength);
                	String xmlString=new String(c);

                	String eventHeader = mesage.getHeader("Event");
                    if (com.jalreto.util.AppUtils.isNotEmpty(eventHeader)) {
                    	eventHeader = eventHeader.trim();
                    	if  ("JalretoCallReverseNotify".equalsIgnoreCase(eventHeader)) {
                            callReverseNotify = true;
                            // Check if call reverse is enabled, active and valid
                            if (! ClientSettings.isCallReverseEnabled()) {
                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "Call reverse disabled, no call reverse", com.jalreto.util.LogLevel.INFO);
                            } else if (NetworkMonitor.isRoaming()) {
                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "Phone is in roaming state, no call reverse", com.jalreto.util.LogLevel.INFO);
                            } else if (SipUtil.isCallActiveOrIncoming()) {
                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "VoIP call currently ongoing, no call reverse", com.jalreto.util.LogLevel.INFO);
                            } else if (com.jalreto.util.AppUtils.isEmpty(ClientSettings.getCallReverseNumber())) {
                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "No Reverse Call Number configured, cannot perform Call Reverse", com.jalreto.util.LogLevel.ERROR);
                            } else {
                                doCallReverse = true;
                            }
                        }
                    }
                	if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "eventHeader: [" + eventHeader + "]");
                    if (callReverseNotify) {
                        if (doCallReverse) {
                            // accept first (ok), the call reverse is processed afterwards
                            mesage.initResponse(200);
                            mesage.removeHeader("Contact");
                            mesage.setHeader("Contact", getContactHeader());
                            // add header entry indicating that the call
                            // reverse is accepted
                            mesage.addHeader("X-Jalreto-CallReverse", "accepted");
                        } else {
                            mesage.initResponse(406);
                            mesage.removeHeader("Contact");
                            mesage.setHeader("Contact", getContactHeader());
                            // add header entry indicating that the call
                            // reverse is not possible --> "rejected"
                            mesage.addHeader("X-Jalreto-CallReverse", "rejected");
                        }
                        mesage.send();
                    } else {
                        mesage.initResponse(200);
                        mesage.removeHeader("Contact");
                        mesage.setHeader("Contact", getContactHeader());
                        mesage.send();
                    }
                	if (callReverseNotify) {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "NOTIFY CallReverseNotify received: " + xmlString);
                        if (doCallReverse) {
                            try {
                                AlertParser parser = new AlertParser(xmlString);
                                List alerts = parser.parse();
                                int numAlerts = alerts.size();
                                if (numAlerts != 1) {
                                    com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "Number of alerts != 1, NOT processing call reverse request.", com.jalreto.util.LogLevel.ERROR);
                                } else {
                                    Alert firstAlert = (Alert) alerts.get(0);
                                    // Check if alert is CallReverse or not
                                    if (!"CallReverse".equals(firstAlert.getType())) {
                                        com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "Request does not contain a \"CallReverse\" Alert, aborting...", com.jalreto.util.LogLevel.ERROR);
                                    } else {
                                        // Try to resolve name and number
                                        String name = null;
                                        String number = null;
                                        // First: Check if number is in address book
                                        if (com.jalreto.util.AppUtils.isNotEmpty(firstAlert.getNumber())) {
                                            name = com.jalreto.util.AppUtils.lookupContactName(firstAlert.getNumber());
                                            com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "name found in address book?: "+name, com.jalreto.util.LogLevel.DEBUG);
                                        }
                                        if (com.jalreto.util.AppUtils.isEmpty(name)) {
                                            // Second: Use display name if available
                                            if (com.jalreto.util.AppUtils.isNotEmpty(firstAlert.getDisplayName())) {
                                                name = firstAlert.getDisplayName();
                                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "using name from NOTIFY request: "+name, com.jalreto.util.LogLevel.DEBUG);
                                            }
                                            // Third: If number is available use it as name
                                            else if (com.jalreto.util.AppUtils.isNotEmpty(firstAlert.getNumber())) {
                                                name = firstAlert.getNumber();
                                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "using number from NOTIFY request as name: "+name, com.jalreto.util.LogLevel.DEBUG);
                                            } 
                                            // Last: We have no name and no number
                                            else {
                                                name = "Unknown";
                                                com.jalreto.util.AppUtils.log("FmcCallReverseHandler", "No name or number found", com.jalreto.util.LogLevel.DEBUG);
                                            }
                                        }
                                        // Now determine number
                                        number = firstAlert.getNumber();
                                        if (com.jalreto.util.AppUtils.isEmpty(number)) {
                                            number = "Unknown";
                                        }
                                        SipService.getInstance().startCallReverse(number, name);
                                    }
                                }
                            }
                            catch (Exception e) {
                                com.jalreto.util.AppUtils.logException("FmcCallReverseHandler", "Exception while processing call reverse request", e);
                            }
                        }
                		return;
                    }
                    if ("PresenceInvitation".equalsIgnoreCase(eventHeader)) {
                    // we don't present presence information.
                    } else if ("JalretoFeatureNotify".equalsIgnoreCase(eventHeader)) {
                    Logger.log("Feature Notify request received.");
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                        com.jalreto.util.AppUtils.getLogger().log(0, "NOTIFY application/xml received: " + xmlString);
                    SipService.getInstance().onCallStateReceived2(xmlString);
                    } else
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                        com.jalreto.util.AppUtils.getLogger().log(4, "Unknown notify event type: " + eventHeader);

                } else if (contentType.equals("application/sdp")) {
                    if ("INVITE".equalsIgnoreCase(mesage.getMethod())) {
                        // a re-INVITE renegotiates the running call
                        if (isInviteResponse((SipConnection) mesage)) {
                            handleReInvite(mesage);
                            return;
                        }

                        try {
                            Logger.log("Received VoIP call Invite request from " + mesage.getHeader("From"));

                            // extract the caller's name and number
                            final CallerId callerId = parseCallerId(mesage.getHeader("From"));

                            // check if there is call diversion present
                            boolean isDiverted = false;
                            String divertedName = "", divertedNumber = "";
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "getDiversionInfo()");
                            String[] diversionInfo = SipUtil.parseDiversionHeader(mesage);
                            if (diversionInfo != null) {
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "diversionInfo != null");
                                isDiverted = true;
                                divertedName = diversionInfo[0];
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "divertedName: " + divertedName);
                                divertedNumber = diversionInfo[1];
                                Logger.log("VoIP call is diverted from number=" + divertedNumber
                                        + ", name=" + divertedName);
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(0, "divertedNumber: " + divertedNumber);
                            }

                            // check if a dialogue is already in progress
                            if (SipUtil.isCallInProgress()) {
                                Logger.log("VoIP call already in progress, responding with 486 BUSY HERE");
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                    com.jalreto.util.AppUtils.getLogger().log(1, "VoIP call already in progress, responding with 486 BUSY HERE");
                                sendBusyHere(mesage);
                                return;
                            }

                            // check if GSM call is running, if so decline with BUSY_HERE
                            boolean isGsmCallActive = false;
                            try {
                                isGsmCallActive = SipService.getInstance().isGsmCallActive3() &&
                                           !SipService.getInstance().isFmcCallActive();
                            } catch (Exception e) {
                                com.jalreto.util.AppUtils.logException("FmcSipStackHelper", e);
                            }
                            if (isGsmCallActive) {
                                Logger.log("GSM call already in progress, responding with 486 BUSY HERE");
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                    com.jalreto.util.AppUtils.getLogger().log(1, "GSM call already in progress, responding with 486 BUSY HERE");
                                sendBusyHere(mesage);
                                SipService.getInstance().sendCallEvent(callerId.number, callerId.name);
                                return;
                            }

                            // only accept calls over wifi, or over 3G when VoIP over 3G is enabled
                            if (!NetworkMonitor.isWifiConnected() && !(NetworkMonitor.isCellularConnected() && ClientSettings.isVoipOver3gEnabled())) {
                                Logger.log("Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled");
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                    com.jalreto.util.AppUtils.getLogger().log(2, "Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled");
                                return;
                            }

                            inviteConnection = mesage;
                            SipService.getInstance().callManager.prepareIncomingCall();
                            mesage.initResponse(100);
                            mesage.removeHeader("Contact");
                            mesage.send();

                            mesage.initResponse(180);
                            mesage.removeHeader("Contact");
                            mesage.setHeader("Contact", getContactHeader());
                            mesage.send();
                            SipService.getInstance().startIncomingCall(callerId.number, callerId.name, isDiverted, divertedNumber, divertedName);
                        }
                        catch (RuntimeException e) {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                com.jalreto.util.AppUtils.getLogger().log(4, "There was an error handling the incoming call: " + e.toString());
                            throw e;
                        }
                    } else if ("ACK".equalsIgnoreCase(mesage.getMethod())) {
                        // only the ACK of our re-INVITE transaction carries SDP to apply
                        if (mesage.getCSeqNumber() != inviteCseq) {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                com.jalreto.util.AppUtils.getLogger().log(3, "Error: Incoming ACK with SDP data does not belong to a re-INVITE transaction, ignoring");
                            return;
                        }

                        String clString = mesage.getHeader("Content-Length");

                        // Check if anything to read
                        int cengthLength = 0;
                        if (com.jalreto.util.AppUtils.isNotEmpty(clString))
                            cengthLength = Integer.parseInt(clString);

                        String sdpString = null;
                        if (cengthLength > 0) {
                            InputStream in1 = null;
                            try {
                                in1 = mesage.openContentInputStream();
                                byte[] b = readContent(in1, cengthLength);
                                sdpString = new String(b);
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled && com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                    com.jalreto.util.AppUtils.getLogger().log(1, "sdpString " + sdpString);
                            }
                            catch (IOException e) {
                                if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                    com.jalreto.util.AppUtils.getLogger().log(4, "Exception while reading SDP data from ACK: " + e.toString());
                            }
                            finally {
                                if (in1 != null) {
                                    try {
                                        in1.close();
                                    }
                                    catch (IOException e) {
                                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                            com.jalreto.util.AppUtils.getLogger().log(4, "Exception while closing input stream: " + e.toString());
                                    }
                                }
                            }
                        }
                        applySdpParameters(sdpString);
                    }
                } else if (contentType.equals("text/html")) {
                    // the method is MESSAGE
                    // and the content MUST BE text/html
                    if (mesage.getMethod().equalsIgnoreCase("MESSAGE")) {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                            com.jalreto.util.AppUtils.getLogger().log(1, "FmcSipStackHelper.handleIncomingMessage() invoked");

                        String fromAddress = mesage.getHeader("From");
                        String fromNumber = "Unknown";
                        Matcher texts = Pattern.compile("<sip:[^;>]+").matcher(fromAddress);
                        // strip the leading "<sip:"
                        if (texts.find())
                            fromNumber= texts.group().substring(5);
                        Contact student = ContactsHandler.findContact(fromNumber);
                        InputStream b = mesage.openContentInputStream();
                        byte[] c = readContent(b, contentLength);
                        String message = null;
                     	try {
                            message = new String(c,"UTF-8");
                     	}
                     	catch (UnsupportedEncodingException e) {
                            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                                com.jalreto.util.AppUtils.getLogger().log(4, "UnsupportedEncodingException in FmcSipStackHelper.handleIncomingMessage(), Exception: " + e.toString());

                        }

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                            com.jalreto.util.AppUtils.getLogger().log(1, "@" + fromNumber + " says: " + message );

                     	InstantMessage instantMessage = new InstantMessage(fromNumber, student, message);

                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                            com.jalreto.util.AppUtils.getLogger().log(1, "FmcInstantMessage.notifyListeners() invoked");

                        MessageService messageService = SipService.getInstance().messageService;
                        new Object();
                        MessageService.notifyListeners(instantMessage);

                     	sendOkResponse(mesage, true);
                    }


                 } else if (contentType.equals("application/b2bua-group-call")) {
                    boolean hasActiveVoipCall = SipUtil.isCallActiveOrIncoming();
                    if (hasActiveVoipCall) {
                        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(1, "voip call dialing or in progress, ignore pickup notify");
                        return;
                    }

                   	try {
                        InputStream b = mesage.openContentInputStream();
                        byte[] c = readContent(b, contentLength);
                        String groupPickupInfo = new String(c);
                    } catch (Exception e) {
                        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(4, "Error reading incoming group pickup notify: " + e.toString());

                    }

                    // send an OK response
                    try {
                        mesage.initResponse(200);
                        mesage.removeHeader("Contact");
                        mesage.setHeader("Contact", getContactHeader());
                        mesage.send();
                    } catch (Exception e) {
                        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) com.jalreto.util.AppUtils.getLogger().log(4, "Error sending OK response to incoming group pickup notify: " + e.toString());
                    }

                } else {
                    if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                        com.jalreto.util.AppUtils.getLogger().log(2, "Response with unsupported media type received");

                    // send an error message
                    mesage.initResponse(415);
                    mesage.removeHeader("Contact");
                    mesage.setHeader("Contact", getContactHeader());
                    mesage.send();
                }
            }
        } catch (Exception e) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled)
                com.jalreto.util.AppUtils.getLogger().log(4, "Error handling incoming request: " + e.toString());
        }
    }
}
