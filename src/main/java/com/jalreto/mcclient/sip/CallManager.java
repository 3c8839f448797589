/*
 * Reacts to the SIP responses that arrive for an outgoing call INVITE and drives the call
 * controller and the RTP media accordingly. notifyResponse receives each response and dispatches
 * it on its status code. Provisional responses (100, 180, 183) and 200 OK start RTP only when they
 * carry an SDP body, and the shared started flag ensures RTP is started at most once per call.
 * Failures and timeouts notify the controller, stop RTP and show a message. A 200 OK is always
 * acknowledged, and if the user has already cancelled, a BYE follows the ACK.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.media.stack.SrtpHandler;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.siplite.TimeoutEvent;
import com.jalreto.util.SrtpKeys;
import com.jalreto.util.AppUtils;
import com.jalreto.util.CallerId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Handles the responses to an outgoing call INVITE.
 * 
 */
public class CallManager implements CallResponseListener {

    /**
     * true once RTP has been started for this call
     */
    protected boolean started = false;

    /**
     * Set only when the constructor receives a non-null CallerId; otherwise it stays null, as do
     * peerUri and sdpOffered.
     */
    private CallerId callInfo;
    
    /**
     * Copied from callInfo.uri at construction.
     */
    private String peerUri;
    
    /**
     * Copied from callInfo.sdpOffered at construction; false when no CallerId was given.
     */
    private boolean sdpOffered;

    /**
     * Assigned only by the private constructor, after the public constructor has run.
     */
    private boolean inbound;
    
    /**
     * Fixed at false by the public constructor, which the private constructor also runs, so every
     * instance holds false.
     */
    private final boolean incoming;
    
    /**
     * Creates the call manager
     * 
     * @param callInfo 
     *          information about the call, may be null
     */ 
    public CallManager(CallerId callInfo) {
        this.incoming = false;
        // A null CallerId leaves all call details at their defaults instead of failing.
        if (callInfo != null) {
            this.peerUri = callInfo.uri;
            this.sdpOffered = callInfo.sdpOffered;
            this.callInfo = callInfo;
        }
    }

    private CallManager(boolean inbound, CallerId info) {
        // Delegating first means the CallerId fields are filled before inbound is assigned.
        this(info);
        this.inbound = inbound;
    }

    private static void logCallCancelled() {
        if (DebugFlags.enabled) {
            AppUtils.getLogger().log(1, "Call cancelled, received response: " + 487);
        }
    }

    /**
     * Builds the user-facing text from a stock phrase for a few known codes plus an optional
     * reason. For 486 with reason "Busy Here" it shows "The subscriber is busy. Reason: Busy
     * Here". For 404 with a non-empty reason, no stock phrase is added, so the text is " Reason:
     * ..." with a leading space. Codes outside the switch, such as 500, get only the reason part.
     */
    private static void reportCallFailure(int statusCode, String reason) {
        StringBuffer sb = new StringBuffer();
        
        switch (statusCode) {
            case 404:
                // For 404 and 480 the stock phrase is used only when the server supplied no reason
                // of its own.
                if (AppUtils.isEmpty(reason)) {
                    sb.append("The subscriber cannot be found.");
                }
                break;
            case 480:
                if (AppUtils.isEmpty(reason)) {
                    sb.append("The subscriber cannot be reached temporarily.");
                }
                break;
            case 486:
                sb.append("The subscriber is busy.");
                break;
            case 603:
                sb.append("The subscriber declined the call.");
                break;
            case 606:
                sb.append("Bandwith limit exceeded.");
                break;
        }
        if (AppUtils.isNotEmpty(reason)) {
            sb.append(" Reason: ").append(reason);
        }

        // The message is shown to the user whether or not debug logging is enabled.
        AppUtils.showMessage(sb.toString());
        if (DebugFlags.enabled) {
            AppUtils.getLogger().log(1, "Call failed: " + sb.toString());
        }
    }

    /**
     * Handle the peer rejecting the call.
     */
    static private void handlePeerRejectedCall () {
        if (DebugFlags.enabled) {
            AppUtils.getLogger().log(1, "handlePeerRejectedCall() calling onPeerRejected");
        }

        // The controller is told first, so the UI reacts to the rejection even if stopping RTP
        // then throws.
        SipService.getInstance().callController.onPeerRejected();
        // stop the RTP here; errors while stopping are only logged
        try {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(1, "handlePeerRejectedCall() stopping rtp");
            }
            // Any exception from stopRtp is caught and only logged, so callers such as
            // notifyResponse and notifyError go on to report the failure.
            SipService.getInstance().sipStackHelper.stopRtp();
        } catch (Exception ex) {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(4, "Error stopping RTP in response to 480 Temporarily Unavailable Response");
            }
        }

        if (DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "handlePeerRejectedCall() calling popCallProgressScreen()");
        }
    }

    static private  void noOp () {
    }

    /**
     * Reads the SDP body of a response and starts RTP through startRtp, passing false as its last
     * argument. Unlike startRtpTraffic, it returns nothing and does not touch the started flag.
     * Every exception is logged and swallowed, and both streams are closed in finally.
     */
    protected static void startRtp4 (SipClientConnection rcvdResponse) {
        ByteArrayOutputStream baos = null;
        InputStream is = null;
        try {
            int statuscode = rcvdResponse.getStatusCode();
            baos = new ByteArrayOutputStream();
            is = rcvdResponse.openContentInputStream();
            // A response with no body yields a null stream; RTP is not started and the method
            // returns early.
            if (is == null) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(3,
                            "Could not open inputstream to read SDP content for SIP message with status code "
                                    + statuscode + " did not contain SDP, cannot start RTP");
                }
                return;
            }
            byte buffer[] = new byte[256];
            // Copies only the bytes the stream reports as available, in chunks of up to 256. For
            // example, a 600-byte body is typically copied as 256, 256 and 88 bytes.
            while (is.available() > 0) {
                baos.write(buffer, 0, is.read(buffer));
            }
            String sdpStr = baos.toString();
            if (AppUtils.isEmpty(sdpStr)) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(3,
                            "SIP message with status code " + statuscode + " did "
                                    + "not contain SDP, cannot start RTP");
                }
                return;
            }
            SdpMessage sdpMsg = new SdpMessage(sdpStr);
            String rutpIpStr = sdpMsg.getRemoteIp();
            int rtpPort = sdpMsg.getRemotePort();

            int ptimeMs = sdpMsg.getPtime();
            // Over TLS, when the SDP carries no SDES crypto attribute, SRTP receive is configured
            // with the preset master key instead. A failure here is logged and RTP is still
            // started.
            if (ClientSettings.isTlsTransportSelected()) { 
                if (!sdpMsg.isSdes()) {
                    try {
                        SrtpHandler.getInstance().configureReceive(SrtpKeys.MASTER_KEY, SrtpHandler.AES_CM_128_HMAC_SHA1_80);
                    } catch (Exception ex) {
                        if (DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "Exception when configuring master key for SRTP sending: "
                                            + ex.toString());
                        }
                    }
                }
            }

            long sipStackTime = System.currentTimeMillis();
            SipService.getInstance().sipStackHelper.startRtp(
                    SipStackHelper.getDirection(sdpMsg), rutpIpStr, rtpPort, ptimeMs, false);
            long sipStackElapsed = System.currentTimeMillis() - sipStackTime;
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(0,
                        "called mFmcSipStackHelper.startRtp, took " + sipStackElapsed + " ms");
            } // if (DebugFlags.enabled)

        } catch (Exception ex) {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(4, "Error starting rtp: " + ex.toString());
            } // if (DebugFlags.enabled)
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    if (DebugFlags.enabled) {
                        AppUtils.getLogger().log(4,
                                "startRtp: Error closing InputStream: " + ex.toString());
                    } // if (DebugFlags.enabled)
                }
            } // if (is != null)
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ex) {
                    if (DebugFlags.enabled) {
                        AppUtils.getLogger().log(4,
                                "startRtp: Error closing ByteArrayOutputStream: "
                                        + ex.toString());
                    } // if (DebugFlags.enabled)
                }
            } // if (baos != null)

        } // finally
    }

    /**
     * Handle 180 ringing response.
     */
    private void handleResponseRinging( SipClientConnection rcvdResponse) {        
        // The content type is compared case-insensitively, so "Application/SDP" also counts as an
        // SDP body.
        String contentType = rcvdResponse.getHeader("Content-Type");
        if (contentType != null && contentType.equalsIgnoreCase("application/sdp")) {
            handleResponseWithSdp(rcvdResponse);
        } else {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(1, "handleResponseRinging() got 180 without SDP content, not starting rtp");
            } // DebugFlags.enabled
        } // if
    }

    /**
     * Handle 100 Trying Response. Starts RTP if the response carries SDP content.
     */
    private void handleResponseTrying( SipClientConnection rcvdResponse) {
    	// Same check as for 180 and 183; a 100 response normally has no body, so this usually only
    	// logs.
    	String contentType = rcvdResponse.getHeader("Content-Type");
        if (contentType != null && contentType.equalsIgnoreCase("application/sdp")) {
            handleResponseWithSdp(rcvdResponse);
        } else {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(1, "handleResponseTrying() got 100 without SDP content, not starting rtp");
            } // DebugFlags.enabled
        } // if (sdp)
    }

    
    /**
     * Handle 183 Session Progress response.
     */
      private void handleResponseSessionProgress( SipClientConnection rcvdResponse) {
        // A 183 with SDP usually carries early media, so RTP may start here before the 200 OK.
        String contentType = rcvdResponse.getHeader("Content-Type");
        if (contentType != null && contentType.equalsIgnoreCase("application/sdp")) {
            handleResponseWithSdp(rcvdResponse);
        } else {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(1,
                        "handleResponseSessionProgress() got 183 without SDP content, not starting rtp");
            } // DebugFlags.enabled
        } // if (sdp)
    }

    /**
     * Starts RTP when receiving a response with SDP body. Side effects: Sets a status flag
     * to indicate that RTP has been started. 
     */
    private void handleResponseWithSdp( SipClientConnection rcvdResponse) {

        // The started flag is shared by 100, 180, 183 and 200 handling, so RTP starts at most once
        // per call. If startRtpTraffic returns false, the flag stays false and a later response
        // with SDP retries.
        if (!started) {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(1,
                        "handleResponseWithSdp() - starting rtp, flag indicates it has not been started yet");
            } // DebugFlags.enabled

            ClientSettings.isAastraSupported();
            // The flag takes the actual outcome, not just the fact that an attempt was made.
            started = startRtpTraffic(rcvdResponse);
        } else {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(1,
                        "handleResponseWithSdp() - not starting rtp, flag indicates it was already started");
            } // DebugFlags.enabled
        }
    }

    /**
     * Reads the SDP body of the response and starts RTP traffic.
     * @param rcvdResponse
     * @return whether RTP was started
     */
    private static boolean startRtpTraffic(SipClientConnection rcvdResponse) {
        // Returns true only after sipStackHelper.startRtpTraffic returns without throwing. A
        // missing or empty body returns false early. Any exception during parsing, SRTP setup or
        // startup is logged, the finally block closes the streams, and control falls through to
        // the final return false.
        ByteArrayOutputStream baos = null;
        InputStream is = null;
        try {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(1,
                        "FmcOutgoingCallInviteListener.startRtpTraffic() called");
            }

            int statuscode = rcvdResponse.getStatusCode();
            baos = new ByteArrayOutputStream();
            is = rcvdResponse.openContentInputStream();
            if (is == null) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(3,
                            "Could not open inputstream to read SDP content for SIP message with status code "
                                    + statuscode + " did not contain SDP, cannot start RTP");
                }
                return false;
            }
            byte buffer[] = new byte[256];
            while (is.available() > 0) {
                baos.write(buffer, 0, is.read(buffer));
            }
            String sdpStr = baos.toString();
            if (AppUtils.isEmpty(sdpStr)) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(3,
                            "SIP message with status code " + statuscode + " did "
                                    + "not contain SDP, cannot start RTP");
                }
                return false;
            }
            SdpMessage sdpMsg = new SdpMessage(sdpStr);
            String rutpIpStr = sdpMsg.getRemoteIp();
            int rtpPort = sdpMsg.getRemotePort();
            int ptimeMs = sdpMsg.getPtime();
            // Same SRTP fallback as in startRtp4: with TLS and no SDES in the SDP, the preset
            // master key is used for receiving, and a failure only logs.
            if (ClientSettings.isTlsTransportSelected()) { 
            	if (!sdpMsg.isSdes() ) {
                    try {
                        SrtpHandler.getInstance().configureReceive(SrtpKeys.MASTER_KEY, SrtpHandler.AES_CM_128_HMAC_SHA1_80);
                    } catch (Exception ex) {
                        if (DebugFlags.enabled) {
                            AppUtils.getLogger().log(0,
                                    "Exception when configuring master key for SRTP sending: "
                                            + ex.toString());
                        }
                    }
                }
            }

            long sipStackTime = System.currentTimeMillis();
            // The direction is derived from the SDP by SipStackHelper.getDirection, and the remote
            // address, port and packet time come from the parsed SDP.
            SipService.getInstance().sipStackHelper.startRtpTraffic(
                    SipStackHelper.getDirection(sdpMsg), rutpIpStr, rtpPort, ptimeMs);
            long sipStackElapsed = System.currentTimeMillis() - sipStackTime;
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(0,
                        "called mFmcSipStackHelper.startRtpTraffic, took " + sipStackElapsed
                                + " ms");
            } // if (DebugFlags.enabled)
            return true;

        } catch (Exception ex) {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(4, "Error starting rtp traffic: " + ex.toString());
            } // if (DebugFlags.enabled)
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    if (DebugFlags.enabled) {
                        AppUtils.getLogger().log(4,
                                "startRtpTraffic: Error closing InputStream: " + ex.toString());
                    } // if (DebugFlags.enabled)
                }
            } // if (is != null)
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ex) {
                    if (DebugFlags.enabled) {
                        AppUtils.getLogger().log(4,
                                "startRtpTraffic: Error closing ByteArrayOutputStream: "
                                        + ex.toString());
                    } // if (DebugFlags.enabled)
                }
            } // if (baos != null)

        } // finally
        // Reached only after an exception, because every other path has already returned.
        return false;
    }

    @Override
    public final void onSignalTooWeak(int type) {
        // Only type 1 is logged; any other type is ignored.
        if (type == 1) {
        	if (DebugFlags.enabled) {
        		AppUtils.getLogger().log(1, "Signal too weak for voip call, falling back to enterprise call");
        	}
        }
    }

     @Override
     public void notifyResponse(SipClientConnection response) {     	 
        if (DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "FmcOutgoingCallInviteListener notifyResponse() called");
        }
       
        try {
            // Loads the response into the connection before its status code is read. An
            // IOException is only logged, and dispatch still goes ahead on whatever status code
            // the connection reports.
            response.receive(0);
        } catch (IOException ex) {
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(4,
                        "Error in notifyResponse calling sipClientConnection.receive: " + ex.toString());
            } // if (DebugFlags.enabled)
        }

        int statusCode = response.getStatusCode();
        if (DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "Response status code: " + statusCode);
        }
        // Dispatch order matters: 487 is tested before the 400 to 699 range, so a cancelled call
        // stops RTP and logs, but no failure message is shown to the user.
        if (statusCode==200) {             
             handleResponseOk(response);
        } // on 100 Trying, check if we have SDP content type and then start RTP
        else if (statusCode == 100) {                	
             handleResponseTrying(response);           
        } else if (statusCode == 180) {
             handleResponseRinging(response);         
        } else if (statusCode == 183) {
             handleResponseSessionProgress(response);        	
        } else if (statusCode == 487) {        	 
             handlePeerRejectedCall();
             SipUtil.extractReason(response);
             logCallCancelled();        	 
        } 
        else if ((statusCode >= 400) && (statusCode<=699)) {        	 
             // 401 and 407 are authentication challenges left for the stack to answer, so the call
             // is neither torn down nor reported.
             if ((statusCode == 401) || (statusCode == 407)) {
        	        if (DebugFlags.enabled) {
        		          AppUtils.getLogger().log(0, "FmcOutgoingCallInviteListener notifyResponse() status code is 401 or 407, ignoring this and letting stack handle it");
        	       }        	 
             }
             else {
                 handlePeerRejectedCall();
                 String reason;
                 // For 404 and 480 the response's own reason phrase is used, which
                 // reportCallFailure appends only when it is not empty. Other codes use
                 // SipUtil.extractReason; for example, 486 tears down the call and shows "The
                 // subscriber is busy." plus any extracted reason.
                 if ((statusCode == 404) || (statusCode == 480)) {
                   reason = response.getReasonPhrase();
                 } else {
                  reason = SipUtil.extractReason(response);
                 }
                 reportCallFailure(statusCode, reason);
             } // else { // if ((statusCode == 401) || (statusCode == 407))
         } // else if ((statusCode >= 400) && (statusCode<=699))  
         else {
             // Codes outside all of the handled cases, for example 181 or any 3xx, are logged and
             // otherwise ignored.
             if (DebugFlags.enabled) {
                 AppUtils.getLogger().log(1, "Ignoring SIP INVITE response: " + statusCode);
             } // DebugFlags.enabled
         } // else       
    }


    @Override
    public void notifyError(TimeoutEvent incomingRequest) {
        if (DebugFlags.enabled) {
            AppUtils.getLogger().log(1, "sip invite timeout!");
        }

        // An INVITE timeout is treated as a rejection: RTP is stopped and the failure is reported
        // as a 480 with no reason phrase.
        handlePeerRejectedCall();
        reportCallFailure(480, null);
    }

    
    @Override
    public void onCallFailed(String reason) {
        if (DebugFlags.enabled) {
            AppUtils.getLogger().log(3, "Call Failed: " + reason);
        }

        // Only the controller is notified here; RTP is not stopped and no message is shown.
        SipService.getInstance().callController.onCallFailed();
    }
    
    public void handleResponseOk(SipClientConnection rcvdResponse) {

    	// The forwarding status header is processed before the cancellation check, so it is
    	// handled for cancelled calls too.
    	String cfwHeader = rcvdResponse.getHeader("X-HPMC-CFW-Status");

        if (AppUtils.isNotEmpty(cfwHeader)) {
            SipUtil.handleForwardingStatus(cfwHeader);
        }
        
        // The INVITE was answered after the user cancelled, so the dialog must still be completed
        // with an ACK and then ended with a BYE.
        if (rcvdResponse.isCancelled()) {
        
            if (DebugFlags.enabled) {
                AppUtils.getLogger().log(1,
                        "200 OK received for the Invite, but user has already canceled the call => send ACK and then BYE");
            }

            // send an ACK
            SipUtil.sendAck(rcvdResponse);
            // send BYE
            try {
            	// A RuntimeException from sending the BYE is only logged, so this method still
            	// returns normally.
            	SipService.getInstance().sipStackHelper.sendBye(SipService.getInstance().registrationStateMachine);
            } 
            catch (RuntimeException ex) {
            	String logtext = "handleResponseOK(): WARNING: failed to send SIP BYE to other side: " + ex.toString();

                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(4, logtext);
                }
            } 
        } 
        else {
            // The controller is told the call is connected before RTP starts, even if starting RTP
            // then fails.
            SipService.getInstance().callController.onCallConnected();
            if (!started) {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(1,
                        "call startRtp() handleResponseOK() got 200, flag indicates it has not been started yet.");
                }

                ClientSettings.isAastraSupported();
                // RTP starts here only if no earlier provisional response with SDP has already
                // started it.
                started = startRtpTraffic(rcvdResponse);
            } else {
                if (DebugFlags.enabled) {
                    AppUtils.getLogger().log(1, "got 200 - not starting rtp, flag indicates it was already started");
                }
            } // if (started)
            // Send ACK to whoever send us this 200 OK
            SipUtil.sendAck(rcvdResponse);
        } // if (rcvdResponse.isCancelled())

    }
}
