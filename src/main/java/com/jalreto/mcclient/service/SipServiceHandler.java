/*
 * Turns numbered messages into actions on the owning SipService: starting, stopping and restarting
 * the engine, placing outgoing calls over VoIP, cellular, callthrough or callback, sending feature
 * and DTMF sequences, answering and ending calls, switching SIM, and updating call-action
 * indicators. Every case reads or writes fields of the service and static flags of SipService,
 * such as callLocked, preAnonymous, callbackActive and outgoingNumber, so one case can change how
 * a later one behaves. Some cases only work as a pair. The restart case sets serviceRestarting and
 * stops the engine, and the stop case then clears that flag and starts the engine again. The
 * callback case starts a worker thread and a timeout timer, and the result case interrupts the
 * thread and cancels the timer.
 */
package com.jalreto.mcclient.service;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.calllog.CallInfo;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.SimSwitchDialog;
import com.jalreto.mcclient.gui.features.FeatureFormatter;
import com.jalreto.mcclient.media.AudioHandler;
import com.jalreto.mcclient.service.ui.FmcProgressDialog;
import com.jalreto.mcclient.service.ui.InCallIntents;
import com.jalreto.mcclient.sip.CallthroughMessage;
import com.jalreto.mcclient.sip.NetworkMonitor;
import com.jalreto.mcclient.sip.RequestBuilder;
import com.jalreto.mcclient.sip.SipActionRequest;
import com.jalreto.util.AppUtils;
import com.jalreto.util.FeatureManager;
import com.jalreto.util.LogLevel;

import java.util.Date;
import java.util.Timer;

/**
 * Keeps no state of its own beyond the service reference; each case works through that service or
 * through static members of other classes.
 */
final class SipServiceHandler extends Handler {

	private static final String TAG = "SipService";

	private final SipService service;

	/**
	 * Uses Handler's no-argument constructor, so messages are dispatched on the looper of the
	 * thread that creates this object.
	 */
	SipServiceHandler(SipService sipService) {
		this.service = sipService;
	}

	/**
	 * Checks whether a given <code>String</code> can be parsed as a
	 * <code>long</code> number.
	 * 
	 * @param value
	 *            the <code>String</code> to check
	 * 
	 * @return <code>true</code> if value is a number
	 */
	private static boolean isNumeric(String value) {
		// Accepts anything Long.parseLong accepts: "5551234" gives true, while "12a", "", null and
		// "99999999999999999999" (beyond the long range) all throw NumberFormatException and give
		// false.
		try {
			Long.parseLong(value);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}
	
	@Override
	public synchronized void handleMessage(Message msg) {
		// Branches on msg.what; any code without a case reaches the default branch at the end.
		switch (msg.what)
		{
			case 2: // RESTART_SIP_SERVICE
			{
				Logger.warn(TAG, "RESTART_SIP_SERVICE, mServiceRestarting: " + service.serviceRestarting);
				// The flag makes repeated restart requests idempotent; it is cleared when the stop
				// message (28) runs, and that message then schedules the engine restart. An engine
				// that does not run has nothing to restart.
				if (!service.serviceRestarting && service.engineStarted) {
					service.serviceRestarting = true;
					AlarmScheduler.getInstance().cancelAlarms();
					service.stopEngine();
				}
				break;
			}
	    	case 6: // PERFORM_OUTGOING_CALL
	    	{
	    		// The UI step comes first and the call step comes after it, so the in-call screen
	    		// or the progress dialog is already shown by the time the call is started or the
	    		// DTMF is sent.
	    		Logger.info(TAG,"PERFORM_OUTGOING_CALL number="+msg.obj+"; mIsFeatureSendingAsSipCall: "+ service.featureSendingAsSipCall);
	        	// msg.obj must be a String; any other type throws ClassCastException, which
	        	// nothing in this method catches.
	        	String number= (String)msg.obj;
	        	// With the out-call feature, the screen shows the feature text instead of the
	        	// number. The in-call screen is used when the feature is sent as a SIP call, and a
	        	// progress dialog otherwise.
	        	if(SipService.isOutCallFeature()) {
		            if (service.featureSendingAsSipCall)
		            	InCallIntents.startOutgoingCall(service.getString(R.string.outcall_feature_text_in_incall_screen));
		            else {
		            	// Show progress dialog
		            	Intent i = new Intent(SipService.getInstance(), FmcProgressDialog.class);
		                i.putExtra("com.jalreto.mcclient.service.ui.FmcProgressDialog.EXTRA_TITLE", 
		                        service.getString(R.string.outcall_feature_text_in_incall_screen));
		                i.putExtra("com.jalreto.mcclient.service.ui.FmcProgressDialog.EXTRA_TEXT",
		                        service.getString(R.string.please_wait));                
		                // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK,
		                // because no calling activity task exists.
		                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		                
		                service.startActivity(i);
		            }
	        	}
	        	else {
					// Without the out-call feature, the in-call screen gets the number together
					// with a network type: 0 on GSM, 1 on UMTS, and the plain number-only call on
					// any other network.
					if (NetworkMonitor.isGsmNetwork())
					{
						InCallIntents.startOutgoingCallWithType(number, number, 0);
					} 
					else if (NetworkMonitor.isUmtsNetwork()) 
					{
						InCallIntents.startOutgoingCallWithType(number, number, 1);
					} 
					else 
					{
						InCallIntents.startOutgoingCall(number);
					}
	        	}
	            
	            // A new SIP call is started only when none is active; otherwise the number, with
	            // its plus prefix rewritten, is sent as a feature call on the existing call (not as a
	            // SIP call of its own, which would come back here).
	            if (!SipService.isSipCallActive())
	        	{
		            service.startVoipCall(number);
	        	}
	            else
	            {
	            	Logger.info(TAG, "check the replacement: " + ClientSettings.getPlusReplacement());
	            	service.sendDtmf(FeatureManager
									.formatPlusReplacement(number), 
									-1);
	            } 
	            
	            break;
	        }
	        case 9:
	    	{
	        	// The normalized number is kept in SipService.outgoingNumber before any branch
	        	// runs, so the later callthrough case finds it already set and does not overwrite
	        	// it.
	        	String phone = AppUtils.normalizeNumber((String)msg.obj);
	        	SipService.outgoingNumber = phone;
	        	Logger.info(TAG,"mFeature.getDTMFSequence(): "+service.featureCallTracker.getDtmfSequence());
	            // A pending feature sequence takes priority over every other path. The dialed
	            // number is merged into it and the result is sent as DTMF.
	            if (!"".equals(service.featureCallTracker.getDtmfSequence())) {
	                Logger.log("FeatureWithNumber");

	                service.sendDtmf(FeatureFormatter.format(service.featureCallTracker.getDtmfSequence(), phone, service.featureCallTracker.getFeatureCode()), service.featureCallTracker.getFeatureFlag());
                    // The tracker is reset (empty sequence, type -1, not waiting) so that the next
                    // dialed number goes through the normal call paths instead of being merged
                    // again.
                    service.featureCallTracker.setDtmfSequence("");
                    service.featureCallTracker.setFeatureType(-1);
                    service.featureCallTracker.setWaiting(false);
                    MCClient.connectAttempted = false;
	            }
	            else {
	            	
					//Service Numbers Handling
					if (SipService.isServiceNumber(phone)) {
						// Make a direct call
						if( SipService.preAnonymous )
							phone = SipService.addAnonymousPrefix(phone);
						// This is the only cellular branch in this case that passes false as the
						// second argument; the other cellular branches pass true.
						service.startCellularCall(phone, false);
						Logger.info( TAG, "isServiceNumber: make a direct call." );
					} else if ( !SipService.isOutCallFeature() &&
					        (service.performPreselectedCall(phone) || service.performLcrCall(phone)) ) {
					    break;                     
					} else {                           
						Logger.info( TAG, "do not have a suggested CallType or do not consult lcr, then do as normal" );
						Logger.info(TAG, "getdialmode: " + ClientSettings.getDialMode() +" | mode prev: 0");
						Logger.debug(TAG, "isWifiRegistered()? "+ service.isWifiRegistered() 
								+ " isInfoREG? "+service.isInfoReg()
								+ " isRegisteredOnlyForSignalling? "+service.isRegisteredOnlyForSignalling() + " Network Mode is: "+ClientSettings.getNetworkMode());

						// 
						// WiFi mode, perform VoIP call
						//
						if(service.canMakeVoipCall()) 
						{
							// The VoIP path sends the number, with the anonymous prefix if
							// preAnonymous is set. The flag is then cleared, so the prefix applies
							// to this one call only.
							if(SipService.preAnonymous)
								service.sendDtmfWithoutCall(SipService.addAnonymousPrefix(phone));
							else 
								service.sendDtmfWithoutCall(phone);

							Logger.info(TAG, "Wifi Mode out going call: " + (SipService.preAnonymous ? SipService.addAnonymousPrefix(phone):phone));
							SipService.preAnonymous = false;
						}
						else if (service.isRegisteredOnlyForSignalling())
						{
							//
							// GSM call with the signalling sent over GPRS
							//
							if(SipService.preAnonymous)
								phone = SipService.addAnonymousPrefix(phone);
							service.startCellularCall(phone, true);
							Logger.info(TAG, "We perform GSM call with signalling over GPRS call");
							SipService.preAnonymous = false;
						}
						else
						{
							Logger.debug(TAG, "Is Always MCClient : " + true + "; However no corresponding outgoing call method found.Do call through");
	
							if(SipService.preAnonymous)
								phone = SipService.addAnonymousPrefix(phone);
							service.startCellularCall(phone, true);
							SipService.preAnonymous = false;
						}
					}                   
	            }                   
	            
	            break;
	        }
	        case 10:
	    	{
	        	// msg.obj must be a PhoneNumberHolder; the number is put into the tel URI as it
	        	// is, without encoding.
	        	String phoneNumber = ((PhoneNumberHolder)msg.obj).getNumber();
	            Logger.info(TAG, "PhoneNumber: "+phoneNumber);
	            Uri u = Uri.parse(String.format("tel:%s", phoneNumber));

	            Logger.info(TAG, "Starting GSM call to uri: "+u+" isManualHandover: " + service.manualHandover);
	            Intent intent = new Intent(Intent.ACTION_CALL, u);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Dialer handling is turned off before ACTION_CALL is fired. Every case here that
                // starts a call through the system dialer uses this same order.
                DialerHandler.setHandlingEnabled(false);

	            service.startActivity(intent);
	
	            break;
	        }
	        case 11:
	    	{
	            // The callback number is stored on the service because the result case later dials
	            // it over cellular when the callback fails or times out.
	            service.callbackNumber = (String)msg.obj;
	            
	            // Set incoming number in order to populate the call log
	            if (!AppUtils.isEmpty(service.callbackNumber)) {
	            	// A call-log entry is prepared only for a non-empty number. The contact name
	            	// falls back to the number itself when the lookup returns nothing.
	            	String name = AppUtils.lookupContactName(service.callbackNumber);            	
	            	if (AppUtils.isEmpty(name))
	            		name = service.callbackNumber; 
	            	service.callInfo = new CallInfo(null, new Date(), service.callbackNumber, name, true);
	            }
	            
	        	// Set before the worker thread starts. The result case clears it for result codes
	        	// 1 and 2 but not for 0.
	        	SipService.callbackActive = true;
	        	            
	        	//
	            // Do the callback request in a seperate thread
	            //
	            service.mCallbackThread = new Thread(service.mCallbackRunnable);
	            service.mCallbackThread.start();

	        	//
	        	// Start a timeout in case we receive no message back from the callback thread
	        	//
	            service.mCallbackTimer = new Timer();
				// The timeout task gets this handler and runs after SipService.CALLBACK_TIMEOUT_MS
				// unless the result case cancels the timer first.
				service.mCallbackTimer.schedule(new CallbackTimeoutTask(this), SipService.CALLBACK_TIMEOUT_MS);
	
                Logger.warn("JalretoCallCard","UiMessenger.CALLBACK_VIA_GSM@Sipservie: 3");
	            String number = service.callbackNumber;
	            String contactName = AppUtils.lookupContactName(number);
	            Intent intent = new Intent("com.jalreto.mcclient.service.CALLBACK_STARTED");
	            intent.putExtra("com.jalreto.mcclient.service.PHONE_NUMBER", number);
	            // The started activity gets the number, the phone type 3 and a display name that
	            // falls back to the number, just like the call-log entry above.
	            intent.putExtra("com.jalreto.mcclient.service.PHONE_TYPE", 3);
	            intent.putExtra("com.jalreto.mcclient.service.CONTACT_NAME",
	            		!AppUtils.isEmpty(contactName) ? contactName : number);
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            SipService.getContext().startActivity(intent);
	        	
	            break;
	        }
	        case 12: // HTTPSCALLBACK_SUCCESS_RESPONSE
	    	{
	        	// msg.obj carries an Integer result code; a null obj throws NullPointerException
	        	// on unboxing. Codes 0, 1 and 2 have branches, and any other code only cancels the
	        	// timer below.
	        	switch ((Integer)msg.obj)
	        	{
		        	case 0:
					{
						// On success, the worker thread is interrupted and dropped; callbackActive
						// stays true and no cellular fallback is made.
						if (service.mCallbackThread != null)
						{
							service.mCallbackThread.interrupt();
							service.mCallbackThread = null;
						}
	
						Logger.info(TAG, "HTTPSCALLBACK_SUCCESS_RESPONSE: successed");
						break;
					}
		
					case 1:
					{
						Logger.info(TAG, "HTTPSCALLBACK_SUCCESS_RESPONSE: HttpsCallback.Messages.NOT_SUCCESS_RESPONSE!!");
						// On a failure response, the cellular fallback to the callback number is
						// made only when sslConfigured is false. The flag is then reset to false
						// whatever its value was.
						if (!HttpsCallback.sslConfigured)
						{
							if (service.mCallbackThread != null)
							{
								service.mCallbackThread.interrupt();
								service.mCallbackThread = null;
							}
							
							service.startCellularCall(service.callbackNumber, true);
						}
						HttpsCallback.sslConfigured = false;
		
						SipService.callbackActive = false;	
						break;
					}
		
					case 2:
					{
						if (service.mCallbackThread != null)
						{
							service.mCallbackThread.interrupt();
							service.mCallbackThread = null;
						}
	
						Logger.info(TAG, "HTTPSCALLBACK_SUCCESS_RESPONSE: HttpsCallback.Messages.TIMEOUT!!");
						// On a timeout, the thread is stopped, the callback number is dialed over
						// cellular and sslConfigured is set to true. The prepared call-log entry
						// is written only if it holds a non-empty number.
						service.startCellularCall(service.callbackNumber, true);
						HttpsCallback.sslConfigured = true;	
						SipService.callbackActive = false;	
	
						if (service.callInfo != null && !AppUtils.isEmpty(service.callInfo.number))
	    				{
	    				    service.callLogWriter.updateCallLog(service.callInfo);
	    				}
	    			
						break;
					}
				}
	        	
	        	// Cancels the timer started by the callback case for every result code, including
	        	// codes without a branch.
	        	AppUtils.cancelTimer(service.mCallbackTimer);
	        	
	            break;
	        }
	        case 17:
	    	{
	        	// The SIP unregistration and the alarm cancellation come before the trial-expiry
	        	// dialog that ends the app.
	        	service.unregisterSip();
	        	AlarmScheduler.getInstance().cancelAlarms();
	        	SipService.showTrialExpirationDlgAndExit();
	    		break;
	    	}

	        case 26:
	    	{	        	
	        	Logger.debug(TAG, "Messages.START_SIP_SERVICE_NG");
	        	// The dialer handler is registered before SIP is initialized. engineStarted is set
	        	// afterwards, and the restart case checks that flag before it will stop the
	        	// engine.
	        	service.registerDialerHandler();
	        	service.initSip(false);
	        	service.engineStarted = true;

	            break;
	        }

	        case 27:
	    	{	        	
	        	Logger.debug(TAG, "Messages.START_SIP_SERVICE_AND_REGISTER_NG");
	        	service.registerDialerHandler();
	        	// Differs from the previous case only in passing true to initSip instead of false.
	        	service.initSip(true);
	        	service.engineStarted = true;

	            break;
	        }

	        case 28:
	        {
                Logger.info(TAG, "STOP_SIP_SERVICE_NG");

                if (service.dialerHandler != null)
                {
                   // unregisterReceiver throws when the receiver is not registered. The exception
                   // is logged, and dialerHandler is set to null only when unregistering
                   // succeeded.
                   try
                   {
                	   service.unregisterReceiver(service.dialerHandler);
                	   service.dialerHandler = null;
                   }
                   catch (Exception x)
                   {
                	   AppUtils.logException(TAG, x);
                   }
                }                
                
                // The stack helper is shut down while the registration state machine is still
                // running, because it receives that machine as an argument. The machine itself is
                // shut down afterwards, and both references are cleared.
                if (service.sipStackHelper != null)
                	service.sipStackHelper.shutDown(service.registrationStateMachine);

                if (service.registrationStateMachine != null)
               	    service.registrationStateMachine.shutdown();
                service.sipStackHelper = null;
                service.registrationStateMachine = null;
                service.engineStopping = false;

                service.engineStarted = false;
                
                // When this stop was triggered by a restart request, the flag is cleared before
                // startEngine runs. After that, a new restart request can be accepted again.
                if (service.serviceRestarting)
                {
                	AppUtils.log(TAG, "Scheduling engine restart...", LogLevel.DEBUG);
                	service.serviceRestarting = false;
                	service.startEngine();
                }

	            break;
	        }
	        
	        case 35:
	    	{
	    		// The ringtone is stopped before the accept thread starts. The CALL_ACCEPTED state
	    		// (10) is reported and handleCallAcceptedByPeer runs even when there is no stack
	    		// helper and no thread was started.
	    		SipService.terminateRequested = false;
	            Logger.debug(TAG, "ANSWER_CALL_NG");
	            RingtonePlayer.stop();

	        	if (service.sipStackHelper != null)
	            {
	                new CallAcceptedThread(this)
	                	.start();
	            }

	        	Logger.debug(TAG, "fireStateChanged: CALL_ACCEPTED");
		        SipService.notifyCallState(10, "");
	        	service.handleCallAcceptedByPeer();

	            break;
	        }
	        
	    	case 36:
	    	{
	    		try
	    		{
		            // msg.obj must be an Object[] of {call id String, CallthroughMessage, Boolean
		            // anonymous}. A cast failure, or a null stack helper, throws and ends up in
		            // the catch block below.
		            Object[] msgData = (Object[])msg.obj;
		            String newCallID = (String) msgData[0];
		            CallthroughMessage message = (CallthroughMessage) msgData[1];
		            boolean anonymous = (Boolean) msgData[2];
		
		            // An anonymous call needs the feature access number, and any other call needs
		            // the callthrough number. When the one that is needed is empty, a notification
		            // and a toast are shown, and the break leaves the switch without sending
		            // anything.
		            if (anonymous) {
		            	if ("".equals(ClientSettings.getFeatureAccessNumber())) {
		            		service.notifier.showNumberNotSetNotification(service.getString(R.string.aastra_settings_mcconfig_ecn_number_settings), 4);
		            		AppUtils.showToast(service.getString(R.string.no_callthrough_number_alert));
		            		break;
		            	}
		            }
		            else {
		            	if ("".equals(ClientSettings.getCallThroughNumber())) {
		            		service.notifier.showNumberNotSetNotification(service.getString(R.string.enterprise_numbers_settings_call_through_number), 4);
		            		AppUtils.showToast(service.getString(R.string.no_callthrough_number_alert));
		            		break;
		            	}
		            }
		            	
		            service.sipStackHelper.sendDtmfs(message.getDestination(), service.registrationStateMachine, message);
	    		}
	    		catch (Exception e)
	    		{
	    			AppUtils.logException(TAG, "Exception while sending callthrough call SIP message: ", e);
	    		}
	
	    		break;
	    	}
	    	
	    	case 37:
	    	{
	    		try
	    		{
		            // msg.obj must be an Object[] of {SIP call id String, RequestBuilder}. Any
		            // exception is logged and is not passed on.
		            Object[] msgData = (Object[])msg.obj;
		            
	                String sipCallId = (String)msgData[0];
	                RequestBuilder requestBuilder = (RequestBuilder)msgData[1];
	                service.sipStackHelper.sendDtmfs(sipCallId, service.registrationStateMachine, requestBuilder);
	    		}
	    		catch (Exception e)
	    		{
	    			AppUtils.logException(TAG, "Exception while sending DTMF Seq via SIP message: ", e);
	    		}
	
	    		break;
	    	}

	    	case 38:
	    	{
	    		try
	    		{
	                // A new, empty action request is queued on the stack helper with the
	                // registration state machine. Failures are only logged.
	                SipActionRequest requestBuilder = new SipActionRequest();
		            service.sipStackHelper.queueRequest(service.registrationStateMachine, requestBuilder);
	    		}
	    		catch (Exception e)
	    		{
	    			AppUtils.logException(TAG, "Exception while sending DTMF Seq via SIP message: ", e);
	    		}
	
	    		break;
	    	}

	    	case 14:
	    	{
	    		// arg1 holds the sequence part size; a value of 0 picks the SIP-call path in the
	    		// non-AMC branch below.
	    		String dtmfSequence = (String)msg.obj;
	            int seqPartSize = msg.arg1; 
	    	            	            	            
	            // Both flags are set before any branch runs. The three special strings clear
	            // callLocked again, but the branches that send a sequence leave it true.
	            SipService.callLocked = true;
	            SipService.skipNumberCheck = true;
	            Logger.info(TAG, "dtmfSequence is::::::" + dtmfSequence);
	            if("Perform SIM Switch".equals(dtmfSequence)){
                    SipService.callLocked = false;
                    service.onSimNumberSwitched(""); 
                }else if("Call Voice Mail".equals(dtmfSequence) || 
	                (!AppUtils.isEmpty(dtmfSequence) && dtmfSequence.toUpperCase().contains("VOICEMAILNUMBER"))){
	                SipService.callLocked = false;
	                service.callVoicemail();
                }else if("FDial:Dial".equals(dtmfSequence)){
                	Logger.info(TAG, "Do manual handover: Handover sequence: " + dtmfSequence);
                    SipService.callLocked = false;
                    service.doManualHandover();
                }else {	            
                	if (MCClient.clientBrand.equals("AMC")) {
	                    Logger.info(TAG, "DTMF sent via GSM");
	                    service.sendFeatureSequence(dtmfSequence);
                    } else {
						// For non-AMC clients, a part size of 0 sends the sequence as a SIP call
						// and sets featureSendingAsSipCall, which the outgoing-call case reads.
						// Otherwise the sequence goes over SIP when waitForRegistration returns
						// true, and over GSM when it returns false.
						if (seqPartSize == 0) {
							service.featureSendingAsSipCall = true;
							service.sendDtmfWithoutCall(dtmfSequence);
						} else if (SipService.waitForRegistration()) {
							Logger.info(TAG, "DTMF sent via SIP 02");
							service.sendDtmfViaSip(dtmfSequence);
						} else {
							Logger.info(TAG, "DTMF sent via GSM 03");
							service.sendFeatureSequence(dtmfSequence);
						}
	            	}
	            }
	            
	    		break;
	    	}
	    	
	    	case 19:
	        {
	        	String simSwitchFgString = (String)msg.obj;
	        	// The dialog is built before the branches because the manual and the GSM branches
	        	// both show it; the HTTPS path does not use it.
	        	SimSwitchDialog simSwitchDlg = new SimSwitchDialog(MCClient.getInstance(), service.getBinder());
	        	Logger.info(TAG, "sim switching...mIsManualSimSwitchPressed: " +service.manualSimSwitch);
	        	
	        	// A manual switch only shows a dialog, picked by the HTTPS feature, and clears the
	        	// manual flag without starting any search.
	        	if (service.manualSimSwitch) {	        		
	        		if(AppUtils.isFeatureEnabled("SIM Switch via HTTPS"))
	        			simSwitchDlg.showSimSwitchedDialog();
	        		else
	        			simSwitchDlg.showSimSwitchViaGsmDialog();
        	        		
	        		service.manualSimSwitch = false;
	        		break;
	        	}
	        	
	        	// Unlike the other brand checks in this method, this one ignores case: "amc" also
	        	// counts as AMC here.
	        	if (!AppUtils.isFeatureEnabled("SIM Switch via HTTPS")
	        			&& !MCClient.clientBrand.equalsIgnoreCase("AMC")) {
	        		simSwitchDlg.showSimSwitchViaGsmDialog();
	                break;
	        	}

	        	/// logic for https SimSwitch
	            SipService.callLocked = false;
	            // The search is started with the value returned by getSimSerialNumber. An
	            // exception from the search is logged, and the manual flag is still cleared after
	            // it.
	            String currentIMSI = service.telephonyManager.getSimSerialNumber();
	
	            SimTravelling simTravelling = new SimTravelling(simSwitchFgString);
	                                    
	            try {
					simTravelling.startSearch(currentIMSI);
				} catch (Exception e) {
					Logger.logException(e);
				}
	            
	            service.manualSimSwitch = false;
                
                break;
            }
	    	
	    	case 20:
	    	{
	            final String callVoiceMail = (String)msg.obj;
	            
	            if (MCClient.clientBrand.equals("AMC")) {
		            // The AMC branch maps the number through the DTMF mapper and dials the ECN
		            // number; the other branch below dials the feature access number and uses the
		            // number unmapped.
		            String formattedNumber = service.aastraDtmfMapper.map(callVoiceMail, "");
		            Logger.debug(TAG, "AMC so + number is formated ::: " + formattedNumber);
		            String ecnNumber = ClientSettings.getAastraEcnNumber();
		            // When the access number is missing, callLocked is cleared because no call is
		            // started, and the break skips the call.
		            if (AppUtils.isEmpty(ecnNumber)) {
	            		service.notifier.showNumberNotSetNotification(service.getString(R.string.settings_feature_access_number), 4);
	            		SipService.callLocked = false;
	            		
	            		break;
		            }
		            Uri u=null;
		            
		            String modelInfo = Build.MODEL;
		            // The separator between the access number and the digits dialed after it is
		            // 'p' on models whose name contains "htc hero", and ',' on all other models.
		            // For example, access number A and number N give "tel:A,N" on other models.
		            if (modelInfo.toLowerCase().contains("htc hero"))
		            {
		            	u = Uri.parse(String.format("tel:%sp%s", ecnNumber,
		            			ClientSettings.encodeDialNumber(formattedNumber)));	            	
		            }
		            else
		            {
		            	u = Uri.parse(String.format("tel:%s,%s", ecnNumber,
		            			ClientSettings.encodeDialNumber(formattedNumber)));	            	
		            }
		            
                    // Stop the audio that might run in the MCClient
                    AudioHandler.getInstance(service).stop();

		            Intent intent = new Intent(Intent.ACTION_CALL, u);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    DialerHandler.setHandlingEnabled(false);

		            Logger.info(TAG, "Staring ECN call to uri: "+u+"PhoneNumber = "+formattedNumber);
		            service.startActivity(intent);
	            
	            }else{
	            	
		            String ecnNumber = ClientSettings.getFeatureAccessNumber();
		            if (AppUtils.isEmpty(ecnNumber)) {
	            		service.notifier.showNumberNotSetNotification(service.getString(R.string.settings_feature_access_number), 4);
	            		SipService.callLocked = false;
	            		
	            		break;
		            }
		            Uri u=null;
		            
		            String modelInfo = Build.MODEL;
		            if (modelInfo.toLowerCase().contains("htc hero"))
		            {
		            	u = Uri.parse(String.format("tel:%sp%s", ecnNumber,
		            			ClientSettings.encodeDialNumber(callVoiceMail)));	            	
		            }
		            else
		            {
		            	u = Uri.parse(String.format("tel:%s,%s", ecnNumber,
		            			ClientSettings.encodeDialNumber(callVoiceMail)));	            	
		            }
		            
                    // Stop the audio that might run in the MCClient
                    AudioHandler.getInstance(service).stop();
		            
		            Intent intent = new Intent(Intent.ACTION_CALL, u);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    DialerHandler.setHandlingEnabled(false);

		            Logger.info(TAG, "Staring ECN call to uri: "+u+"PhoneNumber = "+callVoiceMail);
		            service.startActivity(intent);
	            }
	
	            break;
	        }
	    	
	        case 21: // TERMINATE_CALL
	    	{
	    		SipService.terminateRequested = false;
	            Logger.info(TAG, "Messages.TERMINATE_CALL" + SipService.callState);
	    		
	    		//
	    		// Hang up a pending GSM feature call
	    		//
	            if (SipService.cardDismissPending) {
		    		if (service.isGsmCallActive()) {
		            	Logger.info(TAG, "terminate gsm feature: isGsmCallActive()? true");
		                AppUtils.endCall(SipService.getContext());
		            } else {
		            	service.hangupCall();
		            }
		    		SipService.cardDismissPending = false;
	            }
	            
	            break;
	        }

	        case 24:
	        {
	        	String phone = ((PhoneNumberHolder)msg.obj).getNumber();
	        	// Keeps a number already stored by the outgoing-number case and only fills in an
	        	// empty one.
	        	if (AppUtils.isEmpty(SipService.outgoingNumber))
	        		SipService.outgoingNumber = phone;
	        	SipService.callThroughActive = true;

	        	int maxGsmNumberLength;
	        	try {
	        		maxGsmNumberLength = Integer.parseInt(ClientSettings.getMaxNumberLength());
	        	} catch (NumberFormatException e) {
	        		AppUtils.log(TAG, "Maximal GSM number length should only contain numbers!", LogLevel.WARNING);
	        		// A non-numeric setting gives 0. Because the callthrough number is checked to
	        		// be non-empty below, the length test then always fails and the pause path is
	        		// used.
	        		maxGsmNumberLength = 0;
	        	}

	        	if ("".equals(ClientSettings.getCallThroughNumber())) {
	        		if (MCClient.clientBrand.equals("AMC"))
	        			service.notifier.showNumberNotSetNotification(service.getString(R.string.enterprise_numbers_settings_call_pbx_dialin_number), 4);
	        		else
	        			service.notifier.showNumberNotSetNotification(service.getString(R.string.enterprise_numbers_settings_call_through_number), 4);
	        		AppUtils.showToast(service.getString(R.string.no_callthrough_number_alert));
	        		break;
	        	}

	        	String path;
	        	Uri u;
	        	// The number is appended directly only for non-AMC clients, and only when it has
	        	// no leading '+', is numeric and fits the limit. Example: callthrough "0301234" (7
	        	// characters) and phone "5551234" (7 characters) with a limit of 15 give 14 <= 15,
	        	// so the URI is "tel:0301234" followed by "5551234".
	        	if (!MCClient.clientBrand.equals("AMC") && !phone.startsWith("+")
	        			&& maxGsmNumberLength >= ClientSettings.getCallThroughNumber().length() + phone.length()
	        			&& isNumeric(phone)) {
	        		// Short enough: append the number directly to the callthrough number
	        		path = String.format("tel:%s", Uri.encode(ClientSettings.getCallThroughNumber()) + phone);
	        		u = Uri.parse(path);
	        	} else {
	        		// Dial the part after '#' of the callthrough number, then the number after a pause
	        		String callThroughNumber = ClientSettings.getCallThroughNumber();
	        		// Takes the part after the first '#'. With no '#', indexOf returns -1, so the
	        		// start index is 0 and the whole number is used; for example "12#0301234"
	        		// becomes "0301234".
	        		String dialInNumber = callThroughNumber.substring(callThroughNumber.indexOf("#") + 1);
	        		if (Build.MODEL.toLowerCase().contains("htc hero")) {
	        			path = String.format("tel:%sp%s", Uri.encode(dialInNumber), ClientSettings.encodeDialNumber(phone));
	        			u = Uri.parse(path);
	        		} else {
	        			path = String.format("tel:%s,%s", Uri.encode(dialInNumber), ClientSettings.encodeDialNumber(phone));
	        			u = Uri.parse(path);
	        		}
	        	}

	        	if (u != null && path != null)
	        		Logger.info(TAG, "Performing Callthrough with number: " + path + " using Uri: " + u);
	        	Logger.log("Starting outgoing callthrough call, intended Uri: " + u);

	        	// Stop the audio that might run in the MCClient
	        	AudioHandler.getInstance(service).stop();

	        	Intent intent = new Intent(Intent.ACTION_CALL, u);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	        	DialerHandler.setHandlingEnabled(false);

	        	service.startActivity(intent);
	        	break;
	        }
	        
	        case 18:
	    	{
	            Logger.info(TAG, "Send DTMF triggered by dial pad");
	            // msg.obj must be a String; it is passed on unchanged.
	            service.sendDtmfFromDialpad((String)msg.obj);
	            break;
	        }

	        case 39:
	        {
	        	// arg1 selects the action: 16 shows the wait indicator, 17 hides it, and any other
	        	// value, or a missing notifier, does nothing.
	        	int state = msg.arg1;
	        	if (SipService.callActionNotifier != null) {
	        		switch (state) {
	        			case 16:
	        				SipService.callActionNotifier.showWaitIndicator();
	        				break;
	        			case 17:
	        				SipService.callActionNotifier.hideWaitIndicator();
	        				break;
	        			default:
	        				break;
	        		}
	        	}
	        	break;
	        }

	        case 40:
	        {
	        	int state = msg.arg1;
	        	// arg1 is passed unchanged as the new state whenever a notifier is set.
	        	if (SipService.callActionNotifier != null)
	        		SipService.callActionNotifier.updateState(state);
	        	break;
	        }
	        
	        default:
	    	{
	    		// Handler's default handleMessage does nothing, so unknown message codes are
	    		// ignored.
	    		super.handleMessage(msg);
	            break;
	        }
		}
	}
}
