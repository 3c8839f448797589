/*
 * Handles the call screen for call-reverse requests, layered on CallCard. A
 * CALL_REVERSE_REQUEST_RECEIVED intent switches the view to the incoming-call state, and every
 * other intent goes to CallCard. Accepting closes the card, notifies state 2 and starts a cellular
 * call to the configured call-reverse number; rejecting tells SipService the call completed,
 * closes the card and notifies state 2. On bind, the card pushes state 11 when no call is active
 * and otherwise defers to CallCard.
 */
package com.jalreto.mcclient.gui.call;

import android.content.Intent;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

/**
 * Controls what action to take in response to call intents.
 *
 */
public class CallReverseCard extends CallCard {
    private static final String LOG_TAG = "CallReverseCard";
    
	
    @Override
	protected final void updateViewFromIntent(Intent intent) {
        try {

            if(intent.getAction() != null){
        	AppUtils.log(LOG_TAG, "updateViewFromCallIntent new state: " +intent.getAction().toString(), LogLevel.DEBUG);

                if ("com.jalreto.mcclient.service.CALL_REVERSE_REQUEST_RECEIVED".equals(intent.getAction())) {
                	setViewState(CallViewState.INCOMING_CALL);
                } else{
                    super.updateViewFromIntent(intent);
                }
            }

        } catch (final Exception e) {
            AppUtils.logException(LOG_TAG, "Exception in updateViewFromIntent(): ", e);
        }
    }
    
    
    @Override
	public final void onServiceBound() {
    	try {
			if (!SipService.getInstance().isInCall()) {
				AppUtils.log(
						LOG_TAG,
						"onBind(): not in call, changing state to RINGING",
						LogLevel.DEBUG);
				// With no call in progress, state code 11 is pushed through SipService; the log
				// line above names this change RINGING.
				SipService.notifyCallState(11, "");
			} else {
				super.onServiceBound();
			}      
        } catch (Exception e) {
            AppUtils.logException(LOG_TAG, "Exception in onBind(): ", e);    
        }
    }

    @Override
    protected final void acceptCall() {
        try {
            AppUtils.log(LOG_TAG, "acceptButton pressed.", LogLevel.DEBUG);

            AppUtils.log(LOG_TAG, "close the call reverse card", LogLevel.DEBUG);
            // The card is finished and state 2 is notified before the cellular call is started.
            finish();
            SipService.notifyCallState(2, "");


            String oldNumber = contactNumber;
            String oldName = contactName; 

            SipService.getInstance().doStartCellularCall(ClientSettings.getCallReverseNumber(), false, true);

            // After the call starts, contactName and contactNumber take the text shown in the
            // caller views, and viewState drops back to UNKNOWN.
            contactName = callerNameText.getText().toString();
            contactNumber = callerNumberText.getText().toString();
           
            
            viewState = CallViewState.UNKNOWN;
        } catch (final Exception e) {
            AppUtils.logException(LOG_TAG, "Exception in handleAccept(): ", e);
        }
    }

    @Override
    protected final void endCall() {

        try {
            AppUtils.log(LOG_TAG, "rejectButton pressed.", LogLevel.DEBUG);

            String oldNumber = contactNumber;
            String oldName = contactName; 
    	    // SipService hears of the completed call before the card closes and state 2 is sent.
    	    SipService.getInstance().onCallCompletedNotify();
            
            AppUtils.log(LOG_TAG, "close the call reverse card", LogLevel.DEBUG);
            finish();
            SipService.notifyCallState(2, "");

        } catch (final Exception e) {
            AppUtils.logException(LOG_TAG, "Exception in handleReject(): ", e);
        }
    }
    
 
 
}// end class CallReverseCard
