package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.events.InstantMessage;
import com.jalreto.mcclient.events.MessageService;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.alerts.Alert;
import com.jalreto.mcclient.service.alerts.AlertParser;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnection;
import com.jalreto.util.AppUtils;
import com.jalreto.util.CallerId;
import com.jalreto.util.LogLevel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SipStackHelper extends Thread
implements SipServerConnectionListener
{

    // constants
    public static final String FMC_PHONE_CALL_PARAM = "ACTION_PARAM_FMC_PHONE_CALL";
    public static final int ACTION_SEND_DTMFS = 3;
    public static final int ACTION_INVITE = 5;
    public static final int ACTION_HOLD = 6;
    public static final int ACTION_SEND_DTMF = 9;
    public static final int STATE_13 = 13;
    public static final String ACTION_PARAM_DEST_NUM = "ACTION_PARAM_DEST_NUM";
    
    /** The configured SIP port */
    private static int SIP_PORT_CONFIG = AppUtils.toInt(ClientSettings.getSipPort());

    private SipConnectionNotifier connectionListener;
    
    SipConnection inviteConnection;

    private int inviteCseq;

    /**
     * Adds the license header if licensing applies; failures are only logged.
     * 
     * @param response a SIP response
     */
    private static void addLicenseHeader(SipClientConnection response) {
        try {
            // Licensing failures never stop the response. Any exception, including one from
            // fetching the key, is logged, and the response goes out without the header.
            if (checkLicensing())
                response.addHeader("X-Jalreto-License", AppUtils.getLicenseKey());
        }
        catch (Exception x) {
            if (DebugFlags.enabled) AppUtils.getLogger().log(4, "Exception in possiblyAddLicenseHeader(): " + x.toString());
        }
    }

    /**
     * Adds the InfoREG header if the registration state machine asks for it; failures are only logged.
     * 
     * @param response a SIP response
     * @param _regStateMachine the registration state machine
     */
    private static void addInfoRegHeader(SipClientConnection response, RegistrationStateMachine _regStateMachine) 
    {
        try {
            // The header is added only while the state machine reports that a registration is due
            // now.
            if (_regStateMachine.shouldRegisterNow())
            {
                response.addHeader("X-Jalreto-InfoREG", "enabled");
            }
        }
        catch (Exception x) {
            if (DebugFlags.enabled) AppUtils.getLogger().log(4, "Exception in possiblyAddInfoRegHeader(): " + x.toString());
        }
    }

    /**
     * Reads up to the given number of body bytes from the stream, stopping early at end of stream.
     */
    private static byte[] readBody(InputStream is, int contentLength) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int remaining = contentLength;
        // Loops until the declared byte count has arrived, because a single read may return fewer
        // bytes than asked for. If contentLength is zero or negative, nothing is read and an empty
        // array is returned.
        while (remaining > 0) {
            // Each read is capped at the smaller of the buffer size and the bytes still owed.
            // Reading never goes past the declared body into data that belongs to something else.
            // For example, with 5000 bytes the reads ask for 4096, then 904.
            int n = is.read(buf, 0, Math.min(buf.length, remaining));
            // If the stream ends before contentLength bytes have arrived, the shorter body is
            // returned rather than an error. Callers must therefore not assume the array length
            // equals the Content-Length header.
            if (n <= 0) break;
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Reads an incoming group pickup notify and answers it with OK,
     * unless a VoIP call is dialing or in progress.
     */
    private void handleGroupPickupNotify(SipServerConnection msg, int contentLength) {
      
      // A pickup notify during a VoIP call is dropped without any response, so the sender gets no
      // reply at all.
      if (SipUtil.isCallActiveOrIncoming()) {          
          if (DebugFlags.enabled) AppUtils.getLogger().log(1, "voip call dialing or in progress, ignore pickup notify");
          return;
      }
      
      // Read message body
      try 
      {
          InputStream is = msg.openContentInputStream();
          byte[] b = readBody( is, contentLength );
          // The body is read to drain the stream but is not used. A read error is logged, and the
          // OK is still sent.
          String body = new String( b );
      } 
      catch (Exception e) 
      {
          if (DebugFlags.enabled) AppUtils.getLogger().log(4, "Error reading incoming group pickup notify: " + e.toString());
      }
      
      try 
      {
          msg.initResponse( 200 );
          msg.removeHeader( "Contact" );
          msg.setHeader( "Contact", getContactHeader() );
          msg.send();
      }
      catch (Exception e) 
      {
          if (DebugFlags.enabled) AppUtils.getLogger().log(4, "Error sending OK response to incoming group pickup notify: " + e.toString());
      }          
    }
    
    /**
     * Handles an incoming request that carries a message body, depending on its content type.
     * @param msg the SIP request
     * @param contentType the content type as shown in the Content-Type header field (e.g. application/sdp)
     * @throws IOException 
     */
    private void handleIncomingRequestWithContentBody(SipServerConnection msg, String contentType) throws IOException
    {
      if(DebugFlags.enabled) AppUtils.getLogger().log(1, "SipStackHelper.handleIncomingRequestWithContentBody: contentType = " + contentType);
     
      int callReverseResponseCode = 200;
      boolean isCallReverseRequest = false;
   
      // A BYE is handed off before Content-Length is parsed, so a BYE is handled even when it has
      // no usable length header.
      if ("BYE".equalsIgnoreCase(msg.getMethod()))
      {
        handleIncomingBye(msg);
        return;
      }
      
      String contentLengthString = msg.getHeader("Content-Length");
      // This throws NumberFormatException if the header is missing or not a number. No catch here
      // stops it, so it propagates to the caller. Only the ACK branch below guards against an
      // empty length.
      int contentLength = Integer.parseInt(contentLengthString);
      
      boolean isPresence = contentType.equals("application/pidf+xml");
      boolean isMWI = contentType.equals("application/simple-message-summary");
      boolean isNotify = contentType.equals("application/xml");
      boolean isSdp = contentType.equals("application/sdp");
      boolean isMessage = contentType.equals("text/html");
      boolean isGroupNotify = contentType.equals("application/b2bua-group-call");
      
      if ( isPresence )
      {
        if(DebugFlags.enabled) AppUtils.getLogger().log(0, "contentType: " + "application/pidf+xml");
        
        String subStateString = msg.getHeaderLine("Subscription-State");
        // Only the state token before the first ';' is kept. For example, "active;expires=3600"
        // becomes "active". If the header is absent this throws, and no OK is sent.
        String subState = subStateString.split(";")[0];
        
        InputStream is = msg.openContentInputStream();
        byte[] b = readBody( is, contentLength );
        String body = new String( b );
        
        String fromHeader = msg.getHeader("From");
        Pattern pattern = Pattern.compile("<sip:[^;>]+");
        Matcher matcher = pattern.matcher(fromHeader);
        boolean found = matcher.find();
        String from = null;
        if(found)
        {
          // substring(5) drops the "<sip:" prefix the pattern matched. For example,
          // "<sip:1234@host" gives "1234@host". If the From header has no such form, from stays
          // null and is passed on as null.
          from = matcher.group().substring(5);
        }
        handlePresenceNotify(body, from, subState);
        
        sendOkResponse(msg, true);
        
      } 
      else if ( isMWI )
      {
        if(DebugFlags.enabled) AppUtils.getLogger().log(0, "contentType: " + "application/simple-message-summary");
        
        InputStream is = msg.openContentInputStream();
        byte[] b = readBody( is, contentLength );
        String notifyMessage = new String( b );
        if(DebugFlags.enabled) AppUtils.getLogger().log(0, "notifyMessage: " + notifyMessage);
        
        try {
          
          // indexOf returns -1 when a marker is missing, which makes substring throw. The catch
          // below absorbs that, so the OK is still sent after a malformed summary.
          String voiceMessage = notifyMessage.substring(notifyMessage.indexOf("Voice-Message"));
          String messagesWaitingString = notifyMessage.substring(notifyMessage.indexOf("Messages-Waiting"), notifyMessage.indexOf("Message-Account"));
          
          //                                    0                1
          //Voice-Message: ${new_voice}/${old_voice} (${new_p}/${old_p})                     
          String[] strings = voiceMessage.split(" ");
          
          //                                    0    1
          //Messages-Waiting = "yes" | "no" 
          String[] waitingStrings = messagesWaitingString.split(" ");
          // Index 1 is the value after "Messages-Waiting:". Any value other than "yes", case
          // ignored, counts as no messages waiting.
          String messagesWaitingValue = waitingStrings[1].trim();
          boolean messagesWaiting = messagesWaitingValue.equalsIgnoreCase("yes");
            
          // strings[1] is the counts token from the Voice-Message line, such as "2/8".
          SipService.getInstance().setMessageWaiting(strings[1], messagesWaiting);
        
        } catch(Exception x) {
          if(DebugFlags.enabled) AppUtils.getLogger().log(4, "Error processing MWI Notify: " + x.toString());
        }
        
        sendOkResponse(msg, false);
        
      } 
      else if ( isNotify )
      {
          if(DebugFlags.enabled) AppUtils.getLogger().log(0, "contentType: " + "application/xml");
        
          InputStream is = msg.openContentInputStream();
          byte[] b = readBody( is, contentLength );
          String notifyMessage = new String( b );
          
          boolean recognizedEventType = false;
          boolean callReverse = false;
          boolean callReverseAllowed = false;
          String eventHeader = msg.getHeader("Event");
          // Stop if we cannot perform the requested call-reverse function
          if ( AppUtils.isNotEmpty(eventHeader) ) {
          	eventHeader = eventHeader.trim();
          	if ( "JalretoCallReverseNotify".equalsIgnoreCase(eventHeader) ) {
          		recognizedEventType = true;
          		callReverse = true;
	            // The checks run in a fixed order, and only the first failing reason is logged.
	            // Every refusal answers 406; only full success sets callReverseAllowed.
	            if (!ClientSettings.isCallReverseEnabled()) {
	            	String msg3 = "Call reverse disabled, no call reverse";
	                AppUtils.log("FmcCallReverseHandler", msg3, LogLevel.INFO);
	                callReverseResponseCode = 406;
	            } else if (NetworkMonitor.isRoaming()) {
            		String msg2 = "Phone is in roaming state, no call reverse";
            		AppUtils.log("FmcCallReverseHandler", msg2, LogLevel.INFO);
            		callReverseResponseCode = 406;
            	} else if (SipUtil.isCallActiveOrIncoming()) {
	                AppUtils.log("FmcCallReverseHandler",
	                        "VoIP call currently ongoing, no call reverse", LogLevel.INFO);
	                callReverseResponseCode = 406;
	            } else if (AppUtils.isEmpty(ClientSettings.getCallReverseNumber())) {
	                String msg2 = "No Reverse Call Number configured, cannot perform Call Reverse";
	                AppUtils.log("FmcCallReverseHandler", msg2, LogLevel.ERROR);
	                callReverseResponseCode = 406;
	            } else {
	                callReverseAllowed = true;
	            }
          	} 
          }
            if (DebugFlags.enabled)
                AppUtils.getLogger().log(0,
                        "eventHeader: [" + eventHeader + "]");    
        
            // The response is sent before the call-reverse alert is parsed. The server therefore
            // gets accepted or rejected based only on the local checks, even if parsing fails
            // later.
            if (callReverse) {
	            if (callReverseAllowed) {
	                msg.initResponse(200);
	                msg.removeHeader( "Contact" );
	                msg.setHeader( "Contact", getContactHeader() );
	                msg.addHeader("X-Jalreto-CallReverse", "accepted");
	            } else {
	                msg.initResponse(callReverseResponseCode);
	                msg.removeHeader( "Contact" );
	                msg.setHeader( "Contact", getContactHeader() );
	                msg.addHeader("X-Jalreto-CallReverse", "rejected");
	            }
            	msg.send();
            }
            else {
            	//send ok response
                msg.initResponse( 200 );
                msg.removeHeader( "Contact" );
                msg.setHeader( "Contact", getContactHeader() );
                msg.send();
            }
          
          if ( callReverse ) {
        	  	// The request was already marked recognized when the Event header matched, so
        	  	// setting it again here changes nothing. isCallReverseRequest is what keeps the
        	  	// generic event handling below from running.
        	  	recognizedEventType = true;
        	  	isCallReverseRequest = true;
        		String tempLogMsg = "NOTIFY CallReverseNotify received: "+notifyMessage;
            	if(DebugFlags.enabled) AppUtils.getLogger().log(0, tempLogMsg);
                if (callReverseAllowed) {
    			  try {
    			    List<Alert> alerts = new AlertParser(notifyMessage).parse();
    			    // Exactly one alert is required. Zero or several alerts are only logged, and
    			    // no call reverse is started, even though "accepted" was already sent.
    			    if (alerts.size() != 1) {
    			      String msg2 = "Number of alerts != 1, NOT processing call reverse request.";
    			      AppUtils.log("FmcCallReverseHandler", msg2, LogLevel.ERROR);
    			    } else {
    			      Alert alert = alerts.get(0);
    			      if (!"CallReverse".equals(alert.getType())) {
    			    	String msg2 = "Request does not contain a \"CallReverse\" Alert, aborting...";
    			        AppUtils.log("FmcCallReverseHandler", msg2, LogLevel.ERROR);
    			      } else {
    			    	// The display name is taken from the first source that is not empty: the
    			    	// address-book lookup by number, then the name in the NOTIFY, then the
    			    	// number itself, and finally "Unknown".
    			    	String name = null;
    			    	if ( AppUtils.isNotEmpty(alert.getNumber()) ) {
		                  name = AppUtils.lookupContactName(alert.getNumber());		                
		                  AppUtils.log("FmcCallReverseHandler", "name found in address book?: " +name, LogLevel.DEBUG);
    			    	}
		                if ( AppUtils.isEmpty(name) ) {
		                	if ( AppUtils.isNotEmpty(alert.getName()) ) {
		                		name = alert.getName();
		                		AppUtils.log("FmcCallReverseHandler", "using name from NOTIFY request: " +name, LogLevel.DEBUG);
		                	} else if ( AppUtils.isNotEmpty(alert.getNumber()) ) {
		                		name = alert.getNumber();
		                		AppUtils.log("FmcCallReverseHandler", "using number from NOTIFY request as name: " +name, LogLevel.DEBUG);
		                	} else {
		                		name = "Unknown";
		                		AppUtils.log("FmcCallReverseHandler", "No name or number found", LogLevel.DEBUG);
		                	}
		                }
                        String number = alert.getNumber();
                        // The number passed on is never empty, which leaves the service a
                        // non-empty placeholder to work with.
                        if ( AppUtils.isEmpty(number) ) {
                        	number="Unknown";
                        }
	                    SipService.getInstance().notifyCallReverse( number, name);
                      }
    			  }                  
                } catch (Exception e) {	
                  AppUtils.logException("FmcCallReverseHandler", "Exception while processing call reverse request", e);
                }
               }
  			}
          if (!isCallReverseRequest){
        	if ( "PresenceInvitation".equalsIgnoreCase(eventHeader) ) {
          		recognizedEventType = true;
            }
          	else if ( "JalretoFeatureNotify".equalsIgnoreCase(eventHeader) ) {
	        	recognizedEventType = true;
	        	Logger.log("Feature Notify request received.");
	            if(DebugFlags.enabled) AppUtils.getLogger().log(0, "NOTIFY application/xml received: " + notifyMessage);
	            
	            SipService.getInstance().onCallStateReceived2(notifyMessage);
            }
            if ( !recognizedEventType ) {
            	if(DebugFlags.enabled) AppUtils.getLogger().log(4, "Unknown notify event type: " + eventHeader);
            }
          }
          
      }
      else if (isSdp) 
      {
      
          if ("INVITE".equalsIgnoreCase(msg.getMethod())) 
          {
	          // An INVITE that belongs to an existing transaction is handled as a re-INVITE. It
	          // returns before any busy check or ringing, so the current call is left untouched.
	          if ( isInviteResponse( (SipConnection)msg ) ) {
	        	  handleReInvite(msg);
	        	  return;
	          }

             try {
                 Logger.log("Received VoIP call Invite request from " + msg.getHeader("From"));
                 
                 String fromHeader = msg.getHeader("From");
                 CallerId callerId = parseCallerId(fromHeader);
                 
                 String diversionName = "";
                 boolean diverted = false;
                 String diversionNumber = "";             
                 if(DebugFlags.enabled) AppUtils.getLogger().log(0, "getDiversionInfo()");
                 String[] diversionInfo = SipUtil.parseDiversionHeader(msg);
                 if (diversionInfo!=null) {
                     if(DebugFlags.enabled) AppUtils.getLogger().log(0, "diversionInfo != null");
                     diversionName = diversionInfo[0];
                     if(DebugFlags.enabled) AppUtils.getLogger().log(0, "divertedName: " + diversionName);
                     diversionNumber = diversionInfo[1];
                     Logger.log("VoIP call is diverted from number="+diversionNumber+", name="+diversionName);
                     if(DebugFlags.enabled) AppUtils.getLogger().log(0, "divertedNumber: " + diversionNumber);
                     diverted = true;                
                 }
                 
                 // A VoIP call already in progress is checked before the GSM check, and both
                 // answer 486 Busy Here.
                 if (SipUtil.isCallInProgress()) {
                     String error = "VoIP call already in progress, responding with 486 BUSY HERE";
                     Logger.log(error);
                     if (DebugFlags.enabled) AppUtils.getLogger().log(1, error);
                     sendBusyHere(msg);
                 } else {
                   
					   boolean gsmCallInProgress = false;
					   try {
						   // If asking for the GSM state throws, gsmCallInProgress stays false and
						   // the call goes on as if no GSM call were active.
						   if ( SipService.getInstance().isGsmCallActive3() ) {
							   if (!SipService.getInstance().isGsm2SipHandoverActive()) {
								   // if we are currently in a GSM to SIP handover, then we don't consider
								   // the GSM call to be "active" (as the call will be transferred to SIP)
								   gsmCallInProgress = true;
							   }						   
						   }
					   } catch (Exception x) {
						   AppUtils.logException("FmcSipStackHelper", x);
					   }

                     if (gsmCallInProgress) {
                         String error = "GSM call already in progress, responding with 486 BUSY HERE";
                         Logger.log(error);
                         if (DebugFlags.enabled) AppUtils.getLogger().log(1, error);
                         sendBusyHere(msg);
                         
                         // The GSM busy notice goes out after 486 has been sent. callerId is
                         // dereferenced here without a null check.
                         SipService.getInstance().notifyGsmBusy(callerId.number, callerId.name);
                         
                     } else {
                         // Do not respond to incoming voip invites if we are not connected
                     	   // go on if wifi is connected                     	 
                         if (NetworkMonitor.isWifiConnected() || (NetworkMonitor.isGprsConnected() && ClientSettings.isVoipOver3gEnabled())) {
                        	 // This is stored before any provisional response is sent, so a later
                        	 // answer or cancel can find this transaction.
                        	 inviteConnection = msg;
                        	 SipService.getInstance().callManager.release();                        	                        	 
                        	 
                        	 // respond with TRYING
                        	 msg.initResponse(100);
    						 msg.removeHeader("Contact");
    						 // 100 Trying is sent with no Contact header. The 180 that follows
    						 // carries this client's Contact, which the caller uses to reach it.
    						 msg.send();
    						 
                        	 // respond with RINGING
    						 msg.initResponse(180);
    						 msg.removeHeader("Contact");
    						 msg.setHeader("Contact", getContactHeader());
    					 	 msg.send();
    					 	 
	                       	 // Inform the service about the incoming call
	                       	 SipService.getInstance().dispatchIncomingCall(callerId.number, callerId.name, diverted, diversionNumber, diversionName);
                         } else {
                             String logMessage1 = "Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled";
                             Logger.log(logMessage1);
                             if (DebugFlags.enabled) AppUtils.getLogger().log(2, logMessage1);
                         }
                     }
                 }                    
             } 
             catch (RuntimeException x) 
             {
                 if (DebugFlags.enabled) AppUtils.getLogger().log(4, "There was an error handling the incoming call: " + x.toString());
                 // The exception is logged and then rethrown, so the caller still sees the
                 // failure. Only RuntimeException is caught here.
                 throw x;
             }
             
          }
          else if ("ACK".equalsIgnoreCase(msg.getMethod())) 
          {
             // If this ACK hasn't the same id as the OK response to INVITE, drop it.
             if (msg.getCSeqNumber() == this.inviteCseq) {
                // Now we can apply the negotiation result
                String sdpString = null;
                String len = msg.getHeader("Content-Length");
                int cl = 0;
                // An empty or missing Content-Length counts as 0 here. In that case no body is
                // read, and applySdpParameters gets null.
                if ( AppUtils.isNotEmpty(len) )
                  cl = Integer.parseInt(len);
                if (cl > 0) {
                    InputStream is = null;
                    try {
                        is = msg.openContentInputStream();
                        byte[] b = readBody( is, cl );
                        sdpString = new String( b );
                        if(DebugFlags.enabled && DebugFlags.enabled)
                        	AppUtils.getLogger().log(1, "sdpString " + sdpString );
                    } catch (IOException x) {
                        if(DebugFlags.enabled) AppUtils.getLogger().log(4, "Exception while reading SDP data from ACK: " + x.toString());
                    } finally {
                        if (is!=null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                if(DebugFlags.enabled) AppUtils.getLogger().log(4, "Exception while closing input stream: " + e.toString());
                            }
                        }
                    }
                }
                // This is reached even when reading the body failed, in which case sdpString is
                // still null.
                applySdpParameters(sdpString);
             } else 
               if (DebugFlags.enabled) AppUtils.getLogger().log(3, "Error: Incoming ACK with SDP data does not belong to a re-INVITE transaction, ignoring");
      }
      }
      else if ( isMessage )
      {
        if(msg.getMethod().equalsIgnoreCase("MESSAGE"))
        {
          
          if(DebugFlags.enabled) AppUtils.getLogger().log(1, "FmcSipStackHelper.handleIncomingMessage() invoked");
  
          String phoneNo = "Unknown";
          String fromHeader = msg.getHeader("From");
          Pattern pattern = Pattern.compile("<sip:[^;>]+");
          Matcher matcher = pattern.matcher(fromHeader);
          boolean found = matcher.find();
          if(found)
          {
            phoneNo = matcher.group().substring(5);
          }
  
          Contact contact = ContactsHandler.findContact(phoneNo);
              
          InputStream is = msg.openContentInputStream();
          byte[] b = readBody( is, contentLength );
          
          String body = null;
          try {
              // MESSAGE bodies are decoded as UTF-8. If the encoding is unsupported, body stays
              // null and the message is still passed on with a null text.
              body = new String(b, "UTF-8");
          } catch (UnsupportedEncodingException e) {
              if(DebugFlags.enabled) 
                  AppUtils.getLogger().log(4, "UnsupportedEncodingException in "
                          + "FmcSipStackHelper.handleIncomingMessage(), Exception: " + e.toString());
          }
          if(DebugFlags.enabled) AppUtils.getLogger().log(1, "@" + phoneNo + " says: " + body);
          InstantMessage im = new InstantMessage(phoneNo, contact, body);
          if(DebugFlags.enabled) AppUtils.getLogger().log(1, "FmcInstantMessage.notifyListeners() invoked");
          MessageService messageService = SipService.getInstance().messageService;
          new Object();
          MessageService.notifyListeners(im);
          
          sendOkResponse(msg, true);
          
        }
        
        
      }
      else if ( isGroupNotify )
      {
          handleGroupPickupNotify(msg, contentLength);
      }
      else
      {
        //else: A request type has been received that is not supported.
        if(DebugFlags.enabled) AppUtils.getLogger().log(2, "Response with unsupported media type received");
        // 415 Unsupported Media Type answers any content type not handled above. A text/html
        // request that is not a MESSAGE falls through silently, with no response sent.
        msg.initResponse( 415 );
        msg.removeHeader( "Contact" );
        msg.setHeader( "Contact", getContactHeader() );
        msg.send();
        
        
      }
      
    }

    
    /**
     * removeContactHeader only chooses between dropping Contact and replacing it with this
     * client's own. Both paths clear the incoming Contact first, so it is never echoed back. Send
     * errors are only logged.
     */
    private void sendOkResponse(SipServerConnection msg, boolean removeContactHeader) 
    {
      try 
      {
        msg.initResponse(200 );
        
        if(removeContactHeader)
        {
          msg.removeHeader( "Contact" );
        } 
        else 
        {
          msg.removeHeader( "Contact" );
          msg.setHeader( "Contact", getContactHeader() );
        }
        
        msg.send();
        
      } catch (Exception e) {
          if(DebugFlags.enabled) AppUtils.getLogger().log(4, "Error initializing or sending OK response: " + e.toString());
      }
    }

}
