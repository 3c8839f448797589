/*
 * Builds and launches the intents that open the in-call screen for outgoing, incoming, callback,
 * call-reverse, handover-end and ongoing calls. Each builder creates an intent for one action
 * constant and puts the number and a display name under the shared extra keys. It sets
 * FLAG_ACTIVITY_NEW_TASK and starts the intent from SipService.getContext(); the handover-end
 * builder uses a context passed in. The outgoing, handover-end and in-call builders pick the name
 * in a fixed order: a string resource when SipService.simpleUIEnabled is set, else the contact
 * name looked up by number, else a fallback. startInCall and startInCallActivity share
 * buildInCallIntent.
 */
package com.jalreto.mcclient.service.ui;

import android.content.Context;
import android.content.Intent;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.call.CallCard;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

/**
 * This class contains utility methods for easily moving to the CallCard from other classes in the jalreto.service
 * package.
 *
 */
public final class InCallIntents {

    // Extra keys used in the intent that launches the incall screen
    public static final String EXTRA_PHONE_NUMBER =
            "com.jalreto.mcclient.service.PHONE_NUMBER";
    /**
     * Holds an int. The handover and callback builders put fixed PHONE_TYPE_CODE values here,
     * while startOutgoingCallWithType, startIncomingCall and startInCall pass the caller's value
     * through unchecked.
     */
    public static final String EXTRA_PHONE_TYPE =
            "com.jalreto.mcclient.service.PHONE_TYPE";
    /**
     * Usually the display name, but startCallReverseRequest stores the transferor here instead.
     */
    public static final String EXTRA_CONTACT_NAME =
            "com.jalreto.mcclient.service.CONTACT_NAME";
    
    /**
     * Only startIncomingCall sets this, and only for a non-empty diversion name, so a reader must
     * handle its absence.
     */
    public static final String EXTRA_DIVERSION_NAME =
            "com.jalreto.mcclient.service.DIVERSION_NAME";

    // Allowed values for the PHONE_TYPE extra
    public static final int PHONE_TYPE_CODE_OUTGOING_CALL=0;
    public static final int PHONE_TYPE_CODE_INCOMING_CALL=1;
    /**
     * startHandoverEndActivity always sends this value (2), and startCallback always sends the
     * next one (3).
     */
    public static final int PHONE_TYPE_CODE_CALL_HANDOVER_ON_WIFI=2;
    public static final int PHONE_TYPE_CODE_CALL_HANDOVER_ON_MOBILE=3;
    public static final int PHONE_TYPE_CODE_CALL_HANDOVER_RATCHANGE_WIFI=4;
    public static final int PHONE_TYPE_CODE_CALL_HANDOVER_RATCHANGE_MOBILE=5;
    
    /**
     * The intents built from these actions name no component, so Android resolves them by action
     * through an activity's intent filter.
     */
    public static final String ACTION_OUTGOING_CALL_STARTED =
            "com.jalreto.mcclient.service.OUTGOING_CALL_STARTED";    
    public static final String ACTION_INCOMING_CALL_RECEIVED=
            "com.jalreto.mcclient.service.INCOMING_CALL_RECEIVED";
    public static final String ACTION_IN_CALL =
            "com.jalreto.mcclient.service.IN_CALL";
    
    public static final String ACTION_CALL_REVERSE_REQUEST_RECEIVED =
            "com.jalreto.mcclient.service.CALL_REVERSE_REQUEST_RECEIVED";
    
    public static final String ACTION_CALLBACK_STARTED =
            "com.jalreto.mcclient.service.CALLBACK_STARTED";
    
    public static final String ACTION_HANDOVER_END =
            "com.jalreto.mcclient.service.HANDOVER_END";

    public static final String ACTION_SERVICE_REGISTERED =
            "com.jalreto.mcclient.service.SERVICE_REGISTERED";

    
    /**
     * Returns an Intent that can be used to go to the CallCard Activity.
     */
    public static Intent newCallCardIntent(Context context) {
        Intent incallIntent = new Intent(context, CallCard.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity, such as a service or application context.
        incallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);        
        return incallIntent;
    }
    
    /**
     * Starts the handover-end screen with phone type PHONE_TYPE_CODE_CALL_HANDOVER_ON_WIFI. The
     * name is the resource string under simple UI, else the looked-up contact, else
     * phoneNumberName, so a blank lookup for "555" with phoneNumberName "Desk" shows "Desk".
     */
    private static void startHandoverEndActivity(Context appContext, String phoneNumber, String phoneNumberName){
        // The lookup runs even when simple UI is on, in which case its result is discarded.
        String name = AppUtils.lookupContactName(phoneNumber);
        Intent intent = new Intent(ACTION_HANDOVER_END);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        String tmpName = null;
        
        if (SipService.simpleUIEnabled)	{
        	tmpName = AppUtils.getContext().getString(R.string.DTMF_ID_122);
        	intent.putExtra(EXTRA_CONTACT_NAME, tmpName);
            Logger.log("Update of incall screen with the following data: number = "+phoneNumber+", name="+tmpName);
        }
        else	{
        if (AppUtils.isBlank(name)) {
            intent.putExtra(EXTRA_CONTACT_NAME, phoneNumberName);
            Logger.log("Update of incall screen with the following data: number = "+phoneNumber+", name="+phoneNumberName);
        } else {
            intent.putExtra(EXTRA_CONTACT_NAME, name);
            Logger.log("Update of incall screen with the following data: number = "+phoneNumber+", name="+name);
        }
        }
       
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_PHONE_TYPE, PHONE_TYPE_CODE_CALL_HANDOVER_ON_WIFI);
        appContext.startActivity(intent);
    }
    
    /**
     * Starts an already built intent unchanged, so the caller must set FLAG_ACTIVITY_NEW_TASK and
     * every extra itself.
     */
    private static void startActivityFromService(Intent intent) {
        Context context = SipService.getContext();
        context.startActivity(intent);       
    }
    
    /**
     * Outgoing-call screen whose fallback name is the number itself: with no contact for "12345",
     * the name extra is "12345". No phone type extra is added, so the reader sees whatever default
     * it asks for.
     */
    public static void startOutgoingCall(String phoneNumber) {
        String name = AppUtils.lookupContactName(phoneNumber);
        Intent intent = new Intent(ACTION_OUTGOING_CALL_STARTED);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);      
      
        String tmpName = null;
        
        if (SipService.simpleUIEnabled)	{
        	tmpName = AppUtils.getContext().getString(R.string.DTMF_ID_122);
        	intent.putExtra(EXTRA_CONTACT_NAME, tmpName);
            Logger.log("Updating incall screen with the following data: number="+phoneNumber+", name="+tmpName);
        }
        else	{
       	 // The test is inverted compared with the sibling builders, but the effect matches: a
       	 // non-blank contact name wins.
       	 if (!AppUtils.isBlank(name)) {
    		 intent.putExtra(EXTRA_CONTACT_NAME, name);
             Logger.log("Updating incall screen with the following data: number="+phoneNumber+", name="+name);        
    	 } else {
    		 intent.putExtra(EXTRA_CONTACT_NAME, phoneNumber);
             Logger.log("Updating incall screen with the following data: number="+phoneNumber+", name="+phoneNumber);        
    	  }
    	 }
        
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context = SipService.getContext();
        context.startActivity(intent);             
    }
   
    /**
     * Same as startOutgoingCall, but the fallback is the supplied name. A contact found by number
     * still overrides that name.
     */
    private static void startOutgoingCallWithName(String phoneNumber, String name) {
        String contactName = AppUtils.lookupContactName(phoneNumber);
        Intent intent = new Intent(ACTION_OUTGOING_CALL_STARTED);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);      
       
        String tmpName = null;
        if (SipService.simpleUIEnabled)	{
    	 tmpName = AppUtils.getContext().getString(R.string.DTMF_ID_122);
    	 intent.putExtra(EXTRA_CONTACT_NAME, tmpName);
         Logger.log("Updating incall screen with the following data: number="+phoneNumber+", name="+tmpName);
        }
        else	{
       	 if (AppUtils.isBlank(contactName)) {
    		 intent.putExtra(EXTRA_CONTACT_NAME, name);
             Logger.log("Updating incall screen with the following data: number="+phoneNumber+", name="+name);        
    	 } else {
    		 intent.putExtra(EXTRA_CONTACT_NAME, contactName);
             Logger.log("Updating incall screen with the following data: number="+phoneNumber+", name="+contactName);        
    	  }
    	 } 
        
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context = SipService.getContext();
        context.startActivity(intent);             
    }
   
    /**
     * Same name rules as startOutgoingCallWithName, and phoneType is added as given, whether or
     * not it matches a PHONE_TYPE_CODE constant.
     */
    public static void startOutgoingCallWithType(String phoneNumber, String phoneName, int phoneType) {
        String contactName = AppUtils.lookupContactName(phoneNumber);
        Intent intent = new Intent(ACTION_OUTGOING_CALL_STARTED);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);      
       
        String tmpName = null;
        if (SipService.simpleUIEnabled)	{
    	 tmpName = AppUtils.getContext().getString(R.string.DTMF_ID_122);
    	 intent.putExtra(EXTRA_CONTACT_NAME, tmpName);
         Logger.log("Updating incall screen with the following data: number="+phoneNumber+", name="+tmpName);
        }
        else	{
       	 if (AppUtils.isBlank(contactName)) {
    		 intent.putExtra(EXTRA_CONTACT_NAME, phoneName);
             Logger.log("Updating incall screen with the following data: number="+phoneNumber+", name="+phoneName);        
    	 } else {
    		 intent.putExtra(EXTRA_CONTACT_NAME, contactName);
             Logger.log("Updating incall screen with the following data: number="+phoneNumber+", name="+contactName);        
    	  }
    	 } 
        intent.putExtra(EXTRA_PHONE_TYPE, phoneType);     
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context = SipService.getContext();
        context.startActivity(intent);             
    }
    
    /**
     * Unlike the outgoing builders, this one never checks simpleUIEnabled, so the incoming screen
     * shows the looked-up contact name or phoneName.
     */
    public static void startIncomingCall(String phoneNumber, String phoneName, int phoneType, String diversionName) {
        String contactName = AppUtils.lookupContactName(phoneNumber);
        Intent intent = new Intent(ACTION_INCOMING_CALL_RECEIVED);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);      
        intent.putExtra(EXTRA_PHONE_TYPE, phoneType);
        if (!AppUtils.isBlank(contactName)) {
            intent.putExtra(EXTRA_CONTACT_NAME, contactName);
        } else {
            intent.putExtra(EXTRA_CONTACT_NAME, phoneName);
        }              
        
        // An empty diversion name leaves the extra unset rather than storing an empty value.
        if (AppUtils.isNotEmpty(diversionName)) {
        	intent.putExtra(EXTRA_DIVERSION_NAME, diversionName);
        }
        
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context = SipService.getContext();
        context.startActivity(intent);             
    }
     
    /**
     * Callback screen typed as PHONE_TYPE_CODE_CALL_HANDOVER_ON_MOBILE. It falls back to the
     * number when no contact name is found.
     */
    private static void startCallback(String phoneNumber) {
        String contactName = AppUtils.lookupContactName(phoneNumber);
        Intent intent = new Intent(ACTION_CALLBACK_STARTED);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);      
        intent.putExtra(EXTRA_PHONE_TYPE, PHONE_TYPE_CODE_CALL_HANDOVER_ON_MOBILE);
        if (!AppUtils.isBlank(contactName)) {
            intent.putExtra(EXTRA_CONTACT_NAME, contactName);
        } else {
            intent.putExtra(EXTRA_CONTACT_NAME, phoneNumber);
        }              
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context = SipService.getContext();        
        context.startActivity(intent);                    
    }
    
    /**
     * No contact lookup is done: destination and transferor go into the number and name extras
     * exactly as given.
     */
    private static void startCallReverseRequest(String destination, String transferor) {
        Intent intent = new Intent(ACTION_CALL_REVERSE_REQUEST_RECEIVED);
        intent.putExtra(EXTRA_PHONE_NUMBER, destination);
        intent.putExtra(EXTRA_CONTACT_NAME, transferor);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context context = SipService.getContext();
        context.startActivity(intent);             
    }

    
    /**
     * Starts the in-call screen with the given phone type.
     *
     * @param phoneNumber
     * @param name
     * @param phoneType
     */
    public static void startInCall(String phoneNumber, String name, int phoneType) {
    	// buildInCallIntent has already set FLAG_ACTIVITY_NEW_TASK, so only the phone type needs
    	// adding before the start.
    	Intent intent = buildInCallIntent(phoneNumber, name);
    	intent.putExtra(EXTRA_PHONE_TYPE, phoneType);
    	Context context = SipService.getContext();
    	context.startActivity(intent);
    }

    /**
     * Returns the intent without starting it, so callers can add extras first. The name goes
     * through the same simple-UI, contact, fallback order as the outgoing builders.
     */
    private static Intent buildInCallIntent(String phoneNumber, String name) {
        String contactName = AppUtils.lookupContactName(phoneNumber);
        Intent intent = new Intent(ACTION_IN_CALL);
        intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
        
        String tmpName = null;        
        if (SipService.simpleUIEnabled)	{
        	tmpName = AppUtils.getContext().getString(R.string.DTMF_ID_122);
        	intent.putExtra(EXTRA_CONTACT_NAME, tmpName);
            Logger.log("Update of incall screen with the following data: number = "
                    +phoneNumber+", name="+tmpName);
        }
        else	{
        if (AppUtils.isBlank(contactName)) {
            intent.putExtra(EXTRA_CONTACT_NAME, name);
            Logger.log("Update of incall screen with the following data: number = "+phoneNumber+", name="+name);
        } else {
            intent.putExtra(EXTRA_CONTACT_NAME, contactName);
            Logger.log("Update of incall screen with the following data: number = "+phoneNumber+", name="+contactName);
        }
        }
       
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This summary log chooses the name by the blank test alone, without regard to
        // simpleUIEnabled.
        Logger.log("Update of incall screen with the following data: number = "+phoneNumber+", name="
                +(AppUtils.isBlank(contactName)?name:contactName));
        return intent;
    }

    /**
     * Starts the in-call screen Activity
     *
     * @param phoneNumber
     * @param name
     */
    private static void startInCallActivity(String phoneNumber, String name) {
        // Same as startInCall minus the phone type extra.
        Intent intent = buildInCallIntent(phoneNumber, name);
        Context context = SipService.getContext();
        context.startActivity(intent);
    }
}
