package com.jalreto.mcclient.sip;
import com.jalreto.stack.api.javax.microedition.sip.SipConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnectionListener;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.im.InstantMessage;
import com.jalreto.mcclient.im.InstantMessageService;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.alert.Alert;
import com.jalreto.mcclient.service.alert.AlertList;
import com.jalreto.stack.gov.nist.core.DebugFlags;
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

public final class SipStackHelper extends Thread implements SipServerConnectionListener {
	//Conversation call action variables:
	public static final int ACTION_STATE		= 13; 
	
	public static final int ACTION_SEND_DTMFS	= 3; 
	public static final int ACTION_INVITE 		= 5;
	public static final int ACTION_HOLD			= 6;
	public static final int ACTION_SEND_DTMF	= 9;
	public static final String FMC_PHONE_CALL_PARAM = "ACTION_PARAM_FMC_PHONE_CALL";
	//End conversation call action variables.
	
	private SipConnectionNotifier connectionNotifier;
	SipConnection inviteConnection;
	private int inviteCseq;

	private static byte[] readBody(InputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid Content-Length: " + length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] buf = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(remaining, buf.length));
			if (n < 0) {
				break;
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
    

	@Override
	public final void notifyRequest(SipConnectionNotifier sipConnectionNotifier) {
	try {
		if (DebugFlags.enabled) {
			com.jalreto.util.AppUtils.getLogger().log(0, "fmcsipstackhelper.notifyrequest() called");
		}
		SipServerConnection iconnReq	= sipConnectionNotifier.acceptAndOpen();

		if (iconnReq == null)
			throw new NullPointerException(
			    "sipConnectionNotifier.acceptAndOpen() returned null");

			try {
				if (DebugFlags.enabled) {
					com.jalreto.util.AppUtils.getLogger().log(0, "notifyRequest");
				}

				if (iconnReq.getMethod().equals("INFO")) {
					iconnReq.initResponse(200);
					iconnReq.removeHeader("Contact");
                    iconnReq.setHeader("Contact",getContactHeader());
					iconnReq.send();

				} else {

				    String contentType = iconnReq.getHeader("Content-Type");
					if (com.jalreto.util.AppUtils.isEmpty(contentType)) {
						// no content type in message

						if (DebugFlags.enabled)
						    com.jalreto.util.AppUtils.getLogger().log(0,
						        "calling handleIncomingRequestNoContentBody, request type = " + iconnReq.getMethod());

						if ("BYE".equalsIgnoreCase(iconnReq.getMethod())) {
							handleIncomingBye(iconnReq);
						} else if ("CANCEL".equalsIgnoreCase(iconnReq.getMethod())) {

                            SipService.getInstance().incomingCallHandler.onCallCancelled();
                            try {
                                iconnReq.initResponse(200);
                                iconnReq.removeHeader("Contact");
                                iconnReq.setHeader("Contact",getContactHeader());
                                iconnReq.send();
                            } catch (Exception e) {
                                if (DebugFlags.enabled) {
                                    com.jalreto.util.AppUtils.getLogger().log(4, "Error sending OK response to cancel: " + e.toString());
                                }
                            }

						} else if ("NOTIFY".equalsIgnoreCase(iconnReq.getMethod())) {
							sendOkResponse(iconnReq, true);

						} else if ("INVITE".equalsIgnoreCase(iconnReq.getMethod())) {
							if (isInviteResponse(iconnReq)) {
								handleReInvite(iconnReq);

							} else {
								if (DebugFlags.enabled) {
									com.jalreto.util.AppUtils.getLogger().log(3,
									    "Error: Incoming INVITE without SDP data is no re-INVITE, ignoring");
								}

								sendOkResponse(iconnReq, false);
							}
						} else if ("ACK".equalsIgnoreCase(iconnReq.getMethod())) {
							// an ACK gets no response
						} else {
							sendOkResponse(iconnReq, false);
						}

					} else {
						// content type was present in message
						String notifyMessage = null;
						String notifyState = null;
						String notifyPerson = null;
						String eventHeader = null;
						boolean callReverseAllowed = false;
						boolean isCallReverseNotify = false;
						if (DebugFlags.enabled || DebugFlags.enabled)
						    com.jalreto.util.AppUtils.getLogger().log(0,
						        "calling handleIncomingRequestWithContentBody, request type = "
						        + iconnReq.getMethod());

						if (DebugFlags.enabled || DebugFlags.enabled)
						    com.jalreto.util.AppUtils.getLogger().log(1,
						        "SipStackHelper.handleIncomingRequestWithContentBody: contentType = "
						        + contentType);
						InputStream inp;
						String sdpString;
						int bodySize;

						if ("BYE".equalsIgnoreCase(iconnReq.getMethod())) {
							handleIncomingBye(iconnReq);
						} else {
						    String notifyWaitingStatus;
						    bodySize = Integer.parseInt(iconnReq.getHeader("Content-Length"));
							if (contentType.equals("application/pidf+xml")) {
    							if (DebugFlags.enabled)
    							    com.jalreto.util.AppUtils.getLogger().log(0,
    							        "contentType: application/pidf+xml");
    
    							notifyState = (iconnReq.getHeaderLine("Subscription-State").split(";"))[0];
    
    							inp = iconnReq.openContentInputStream();
    							
    							byte str[] = readBody(inp, bodySize);
    							notifyMessage = new String(str);
    

    							notifyPerson = iconnReq.getHeader("From");
    							Pattern pattern = Pattern.compile("<sip:[^;>]+");
    							Matcher m = pattern.matcher(notifyPerson);
    							
    							String address = null;
    							if (m.find()) {
    							    address = m.group().substring(5);
    							}
    
    							handlePresenceNotify(notifyMessage, address, notifyState);
    
    							sendOkResponse(iconnReq, true);
							} else if (contentType.equals("application/simple-message-summary")) {
							    if (DebugFlags.enabled)
							        com.jalreto.util.AppUtils.getLogger().log(0,
	                                    "contentType: application/simple-message-summary");
							    
							    inp = iconnReq.openContentInputStream();
	                            
	                            byte str[] = readBody(inp, bodySize);
	                            notifyMessage = new String(str);
	                            
	                            if (DebugFlags.enabled)
	                                com.jalreto.util.AppUtils.getLogger().log(0, "notifyMessage: "+notifyMessage);
	                            
                                try {
                                    String voiceMessage = notifyMessage.substring(notifyMessage.indexOf("Voice-Message"));
                                    notifyWaitingStatus = notifyMessage.substring(notifyMessage
                                            .indexOf("Messages-Waiting"), notifyMessage.indexOf("Message-Account"));
                                    
                                    String sParts[] = voiceMessage.split(" ");
                                    
                                    boolean messageWaiting = ((notifyWaitingStatus.split(" ")[1].trim())
                                            .equalsIgnoreCase("yes")) ? true : false;
    
                                    SipService.getInstance().updateVoicemailStatus((sParts[1]), messageWaiting);
                                    

                                } catch (Exception e) {
                                    if (DebugFlags.enabled) {
                                        com.jalreto.util.AppUtils.getLogger().log(4, "Error processing MWI Notify: " + e.toString());  
                                    }
                                }
                                sendOkResponse(iconnReq, false);
							} else if (contentType.equals("application/xml")) {
    							if (DebugFlags.enabled)
    							    com.jalreto.util.AppUtils.getLogger().log(0, "contentType: application/xml");
    
    							inp = iconnReq.openContentInputStream();
    
    							byte str[] = readBody(inp, bodySize);
    							sdpString = new String(str);
    							 
								eventHeader = iconnReq.getHeader("Event");
								
								if (com.jalreto.util.AppUtils.isNotEmpty(eventHeader)) {
								    eventHeader = eventHeader.trim(); 
								    if ("JalretoCallReverseNotify".equalsIgnoreCase(eventHeader)) {
								        isCallReverseNotify = true;
								        //First determine if call reverse is enabled.
								        if (! ClientSettings.isCallReverseEnabled()) {
								            AppUtils.log("FmcCallReverseHandler",
								                    "Call reverse disabled, no call reverse",
								                    LogLevel.INFO);
								        } else if (NetworkState.isRoaming()) {
											com.jalreto.util.AppUtils.log("FmcCallReverseHandler",
													"Phone is in roaming state, no call reverse",
													com.jalreto.util.LogLevel.INFO);
								        } else if (VoipCallManager.isCallDialingOrActive()) {
								            //Check if VoIP call in progress
													com.jalreto.util.AppUtils.log("FmcCallReverseHandler",
															"VoIP call currently ongoing, no call reverse",
															com.jalreto.util.LogLevel.INFO);
								        } else if (com.jalreto.util.AppUtils.isEmpty(ClientSettings.getCallReverseNumber())) {
								            //See if there's a reverse call number configured
											com.jalreto.util.AppUtils.log("FmcCallReverseHandler",
											        "No Reverse Call Number configured, cannot perform Call Reverse",
											        com.jalreto.util.LogLevel.ERROR);
								        } else {
								            callReverseAllowed = true;
								        }
								        
								    }
								}

                                if (DebugFlags.enabled)
                                    com.jalreto.util.AppUtils.getLogger().log(0, "eventHeader: [" + eventHeader + "]");
                                
								
								if (isCallReverseNotify) {
								    //Respond with 200 if call reverse is allowed, else with 406
								    if (callReverseAllowed)   {
							            iconnReq.initResponse(200);
							            iconnReq.removeHeader("Contact");
		                                iconnReq.setHeader("Contact", getContactHeader());
		                                iconnReq.addHeader("X-Jalreto-CallReverse", "accepted");
								    } else {
								        iconnReq.initResponse(406);
	                                    iconnReq.removeHeader("Contact");
	                                    iconnReq.setHeader("Contact", getContactHeader());
	                                    iconnReq.addHeader("X-Jalreto-CallReverse", "rejected");
								    }
	                                
	                                iconnReq.send();
								} else {
								    iconnReq.initResponse(200);
	                                iconnReq.removeHeader("Contact");
	                                iconnReq.setHeader("Contact", getContactHeader());
	                                iconnReq.send();
								}

								if (isCallReverseNotify) {
								    if (DebugFlags.enabled)
								        com.jalreto.util.AppUtils.getLogger().log(0, "NOTIFY CallReverseNotify received: " + sdpString);
								    //read the number to call
								    if (callReverseAllowed) {
    								    try {
    								        AlertList alertList = new AlertList(sdpString);
    								        List l = alertList.getAlerts();
    								        if (l.size() != 1) {
    								            AppUtils.log("FmcCallReverseHandler",
    								                    "Number of alerts != 1, NOT processing call reverse request.",
    								                    LogLevel.ERROR);
    								        } else {
    								            Alert alert = (Alert) l.get(0);
    								            if (! "CallReverse".equals(alert.getType())) {
    								                AppUtils.log("FmcCallReverseHandler",
    								                        "Request does not contain a \"CallReverse\" Alert, aborting...",
    								                        LogLevel.ERROR);
    								            } else {
    								                String displayName = null;
    								                if (AppUtils.isNotEmpty(alert.getNumber())) {
                                                        displayName =  AppUtils.lookupContactName(alert.getNumber());
                                                        AppUtils.log("FmcCallReverseHandler",
                                                                "name found in address book?: " + displayName,
                                                                LogLevel.DEBUG);
                                                    }
                                                    if (AppUtils.isEmpty(displayName)) {
                                                        if (AppUtils.isNotEmpty(alert.getName())) {
                                                            displayName = alert.getName();
                                                            AppUtils.log("FmcCallReverseHandler",
                                                                    "using name from NOTIFY request: " + displayName,
                                                                    LogLevel.DEBUG);
                                                        } else if (AppUtils.isNotEmpty(alert.getNumber())) {
                                                            displayName = alert.getNumber();
                                                            AppUtils.log("FmcCallReverseHandler",
                                                                    "using number from NOTIFY request as name: " + displayName,
                                                                    LogLevel.DEBUG);
                                                        } else {
                                                            displayName = "Unknown";
                                                            AppUtils.log("FmcCallReverseHandler",
                                                                    "No name or number found",
                                                                    LogLevel.DEBUG);
                                                        }
                                                    }
													String callerNumber  = alert.getNumber();
													if(AppUtils.isEmpty(callerNumber)) {
														callerNumber = "Unknown";
													}
    								                SipService.getInstance().startCallReverse(callerNumber, displayName);
    								            }
    								        }
    								    	
    								    } catch (Exception e) {
											AppUtils.logException("FmcCallReverseHandler",
													"Exception while processing call reverse request",
													e);
    								    }
								    }
								} else if ("PresenceInvitation".equalsIgnoreCase(eventHeader)) {
									// presence invitations need no further handling here
								} else if ("JalretoFeatureNotify".equalsIgnoreCase(eventHeader)) {
									Logger.log("Feature Notify request received.");
									if (DebugFlags.enabled) {
										com.jalreto.util.AppUtils.getLogger().log(0, "NOTIFY application/xml received: " + sdpString);
									}
									SipService.getInstance().handleFeatureNotify(sdpString);
								} else if (DebugFlags.enabled) {
									com.jalreto.util.AppUtils.getLogger().log(4, "Unknown notify event type: " + eventHeader);
								}
							} else if (contentType.equals("application/sdp")) {
								if ("INVITE".equalsIgnoreCase(iconnReq.getMethod())) {
									if (isInviteResponse(iconnReq)) {
										handleReInvite(iconnReq);

									} else {
										try {
											Logger.log("Received VoIP call Invite request from "+iconnReq.getHeader("From"));
											CallerId callerId = parseCallerId(iconnReq.getHeader("From"));
											//Extract diversion header info
											String divertedName = "";
											String divertedNumber = "";
											boolean callIsDiverted;
							                if (DebugFlags.enabled) {
							                    com.jalreto.util.AppUtils.getLogger().log(0, "getDiversionInfo()");
							                }
											String[] diversionInfo = VoipCallManager.getDiversionInfo(iconnReq);
											if (diversionInfo != null) {
												if (DebugFlags.enabled) {
													com.jalreto.util.AppUtils.getLogger().log(0, "diversionInfo != null");
												}
												divertedName = diversionInfo[0];
												if (DebugFlags.enabled) {
													com.jalreto.util.AppUtils.getLogger().log(0, "divertedName: "+ divertedName);
												}
												divertedNumber = diversionInfo[1];
												Logger.log("VoIP call is diverted from number=" + divertedNumber + ", name=" + divertedName);
												if (DebugFlags.enabled) {
													com.jalreto.util.AppUtils.getLogger().log(0, "divertedNumber: " + divertedNumber);
												}
												callIsDiverted = true;
											} else {
												callIsDiverted = false;
											}
											
											if (VoipCallManager.isCallInProgress()) {
												Logger.log("VoIP call already in progress, responding with 486 BUSY HERE");
												if (DebugFlags.enabled) {
													com.jalreto.util.AppUtils.getLogger().log(1, "VoIP call already in progress, responding with 486 BUSY HERE");

												}

												sendBusyHere(iconnReq);
											} else {
												boolean gsmCallActive;
												try {
													gsmCallActive = (SipService.getInstance().hasTelephony() && !SipService.getInstance().isPhoneIdle()) ?true :false;
												} catch (Exception e) {
													com.jalreto.util.AppUtils.logException("FmcSipStackHelper", e);
													//NOTE: Choosing to assume that no call is active in this case
													gsmCallActive = false;
												}
												if (gsmCallActive) {
													Logger.log("GSM call already in progress, responding with 486 BUSY HERE");
													if (DebugFlags.enabled) {
														com.jalreto.util.AppUtils.getLogger().log(1, "GSM call already in progress, responding with 486 BUSY HERE");
													}

													sendBusyHere(iconnReq);

												    //Send Notification
	                                                SipService.getInstance().notifyMissedCall
	                                                (callerId.number, callerId.name);
												} else if ((!NetworkState.isWifiConnected()) && (!NetworkState.is3gConnected() || ! ClientSettings.isVoipOver3gEnabled())) {
													Logger.log("Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled");
													if (DebugFlags.enabled)
													 	com.jalreto.util.AppUtils.getLogger().log(2, "Ignore incoming invite since we are not connected via wifi or 3G with voip over 3G enabled");
												} else {
												    inviteConnection = iconnReq;                
												    
         											SipService.getInstance().incomingCallHandler.onIncomingCall();
        
        											iconnReq.initResponse(100);
        											iconnReq.removeHeader("Contact");
        											iconnReq.send();
        
        											iconnReq.initResponse(180);
        											iconnReq.removeHeader("Contact");
        											iconnReq.setHeader("Contact", getContactHeader());
        											iconnReq.send();
        
        
        											//Send Notification
        											SipService.getInstance().notifyIncomingCall(
        											        callerId.number, callerId.name,
        													callIsDiverted, divertedNumber, divertedName);
												}
											}
											
										} catch (RuntimeException e) {
											if (DebugFlags.enabled) {
												com.jalreto.util.AppUtils.getLogger().log(4, "There was an error handling the incoming call: " + e.toString());
											}
											throw e;
										}

									}
								} else if ("ACK".equalsIgnoreCase(iconnReq.getMethod())) {
									if (iconnReq.getCSeqNumber() == inviteCseq) {
										sdpString = null;
										String sLength = iconnReq.getHeader("Content-Length"); 
										int length =  (AppUtils.isNotEmpty(sLength)) 
														?Integer.parseInt(sLength)
														:0;

                                        if (length > 0) {
                                            inp = null;
                                            try {
                                                inp = iconnReq.openContentInputStream();
                                                byte str[] = readBody(inp, length);
                                                sdpString = new String(str);
                                                if (DebugFlags.enabled && DebugFlags.enabled) {
                                                    com.jalreto.util.AppUtils.getLogger().log(1, "sdpString "
                                                            + sdpString);
                                                }
                                            } catch (IOException e) {
                                                if (DebugFlags.enabled) {
                                                    com.jalreto.util.AppUtils.getLogger().log(4, "Exception while reading SDP data from ACK: "
                                                                    + e.toString());
                                                }
                                            } finally {
                                                try {
                                                    if (inp != null) {
                                                        inp.close();
                                                    }
                                                } catch (IOException e) {
                                                    if (DebugFlags.enabled) {
                                                        com.jalreto.util.AppUtils.getLogger().log(4, "Exception while closing input stream: "
                                                                + e.toString());
                                                    }
                                                }
                                            }
                                        }

										applySdpParameters(sdpString);
									} else if (DebugFlags.enabled) {
										com.jalreto.util.AppUtils.getLogger().log(3,
										    "Error: Incoming ACK with SDP data does not belong to a re-INVITE transaction, ignoring");
									}
								}

							} else if (contentType.equals("text/html")) {

								if(iconnReq.getMethod().equalsIgnoreCase("MESSAGE")){
									if (DebugFlags.enabled) {
										com.jalreto.util.AppUtils.getLogger().log(1, "FmcSipStackHelper.handleIncomingMessage() invoked");
									}
									String fromNo=iconnReq.getHeader("From");		
									Pattern pattern = Pattern.compile("<sip:[^;>]+");
									Matcher m = pattern.matcher(fromNo);										
									
									if (m.find()) {
										fromNo = m.group().substring(5);
									} else {
										fromNo = "Unknown";
									}
									
									Contact fromContact = ContactsHandler.findContact(fromNo);
									
									inp = iconnReq.openContentInputStream();
									byte str[] = readBody(inp, bodySize);
									
									String data=null;
									
									try {
									    data = new String(str,"UTF-8"); 
									} catch (UnsupportedEncodingException uee) {
									    if (DebugFlags.enabled) {
											com.jalreto.util.AppUtils.getLogger().log(4, "UnsupportedEncodingException in FmcSipStackHelper.handleIncomingMessage(), Exception: " + uee.toString());
									    }
									} 
									
									if (DebugFlags.enabled) {
										com.jalreto.util.AppUtils.getLogger().log(1, "@"+fromNo+" says: "+data);
									}
									InstantMessage event= new InstantMessage(fromNo,fromContact,data);
									
									if (DebugFlags.enabled) {
										com.jalreto.util.AppUtils.getLogger().log(1, "FmcInstantMessage.notifyListeners() invoked");
									}
									InstantMessageService messageService = SipService.getInstance().messageService;
									messageService.notifyListeners(event);

									sendOkResponse(iconnReq, true);
								}	

							} else if (contentType.equals("application/b2bua-group-call")) {
                                if (VoipCallManager.isCallDialingOrActive()) {
                                    if (DebugFlags.enabled) {
                                        com.jalreto.util.AppUtils.getLogger().log(1,
                                            "voip call dialing or in progress, ignore pickup notify");
                                    }
                                } else {

                                    try {
                                        inp = iconnReq.openContentInputStream();
                                        byte str[] = readBody(inp, bodySize);
                                        sdpString = new String(str);

                                    } catch (Exception e) {
                                        if (DebugFlags.enabled) {
                                            com.jalreto.util.AppUtils.getLogger().log(4, "Error reading incoming group pickup notify: "
                                                            + e.toString());
                                        }
                                    }

                                    try {
                                        iconnReq.initResponse(200);
                                        iconnReq.removeHeader("Contact");
                                        iconnReq.setHeader("Contact",getContactHeader());
                                        iconnReq.send();
                                    } catch (Exception e) {
                                        if (DebugFlags.enabled) {
                                            com.jalreto.util.AppUtils.getLogger().log(4, "Error sending OK response to incoming group pickup notify: "
                                                            + e.toString());
                                        }
                                    }
                                }

							} else {
                                if (DebugFlags.enabled) {
                                    com.jalreto.util.AppUtils.getLogger().log(2, "Response with unsupported media type received");
                                }
                                iconnReq.initResponse(415);
                                iconnReq.removeHeader("Contact");
                                iconnReq.setHeader("Contact",getContactHeader());
                                iconnReq.send();
							}
						}
					}
				}

			} catch (Exception e) {   
    			if (DebugFlags.enabled) {
    				com.jalreto.util.AppUtils.getLogger().log(4, "Error handling incoming request: " + e.toString());
    			}
			}

		} catch (Exception e) {   
    			if (DebugFlags.enabled) {
    				com.jalreto.util.AppUtils.getLogger().log(4, "Error handling incoming request: " + e.toString());
    			}
		}

	}

}
