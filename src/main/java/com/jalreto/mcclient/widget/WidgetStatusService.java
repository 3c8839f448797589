package com.jalreto.mcclient.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalreto.util.AppUtils;
import com.jalreto.util.FeatureManager;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.call.CallCard;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.ui.InCallIntents;

/**
 * Service for monitoring and updating the widget. 
 * 
 * Status intents update the status values kept here. When the status icon, text or one of
 * the counters changes (or an update is requested with EXTRA_SEND_UPDATE), the current values
 * are broadcast to MCClientWidgetProvider. Changes of the forwarding or do-not-disturb text
 * refresh the WidgetFeatures views instead.
 * 
 * Intents carrying EXTRA_BUTTON_PRESSED launch the screen that belongs to the pressed widget
 * button.
 */
public class WidgetStatusService extends Service {
	
	static final String TAG = "WidgetStatusService";

    public static final String EXTRA_MSG =
        "msg";
    
    public static final String EXTRA_STATE =
        "state";
    
    /**
     * Put in an intent to trigger an update to views in widget
     * <pre>(boolean) - True to send the update, any other value to ignore.</pre>
     */
    public static final String EXTRA_SEND_UPDATE =
        "sendUpdate";
    
    //Intent extra keys
    public static final String EXTRA_STATE_ICON =
        "stateIcon";
    public static final String EXTRA_STATE_TXT =
        "stateTxt";
    public static final String EXTRA_VOICEMAILS =
        "voicemails";
    public static final String EXTRA_MISSED_CALLS =
        "missedCalls";
    public static final String EXTRA_FORWARDING =
        "forwarding";
    public static final String EXTRA_DO_NOT_DISTURB =
        "doNotDisturb";
    public static final String EXTRA_UPDATE_FLAG =
        "updateflag";
    public static final String EXTRA_FEATURES =
        "features";
    public static final String EXTRA_VOICE_MAIL =
		"com.jalreto.mcclient.service.VOICE_MAIL";
    public static final String EXTRA_IM_NEW_MSGS =
        "imNewMsgs";
    public static final String EXTRA_BUTTON_PRESSED =
        "buttonPressed";
    
    //Current status values
    private static String stateText = "off";
    private static String forwardingText = "";
    private static String doNotDisturbText = "";

    private static Boolean featuresPending=false;	//set when the widget features screen is launched, cleared if launching fails
    private static Boolean featuresEnabled=false;	//when true, forwarding/do-not-disturb changes refresh WidgetFeatures
    private int voicemailCount = 0;
    private int imNewMsgCount = 0;
    private int missedCallCount = 0;
    private int stateIconRes=R.drawable.widget_ap_ready_gprs; 

    /** 
     * update the status values from the extras of a status intent
     * @param i current intent
     * @return the kind of update needed: icon_text_update, status_button_update or NO_UPDATE
     */
    private int applyStatusIntent(Intent i){
		int updateType=icon_text_update;
	    Boolean sendUpdate=i.getBooleanExtra(EXTRA_SEND_UPDATE, false);
	    // When EXTRA_SEND_UPDATE is true no values are read and icon_text_update is returned, so
	    // the current values are rebroadcast unchanged.
	    if (sendUpdate==false) {	// not a message to send update
	          // Defaults to the current icon so an intent without an icon extra does not count as
	          // an icon change.
	          int sepStateIconRes = i.getIntExtra(EXTRA_STATE_ICON, stateIconRes);
	          // -1 is the "not present" marker for all three counters, so a sender can never set a
	          // counter to -1.
	          int sepVoicemailCount = i.getIntExtra(EXTRA_VOICEMAILS, -1);
	          int sepImNewMsgCount = i.getIntExtra(EXTRA_IM_NEW_MSGS, -1);
	          int sepMissedCallCount = i.getIntExtra(EXTRA_MISSED_CALLS, -1);
	          String sepStateText = i.getStringExtra(EXTRA_STATE_TXT);
	          String sepForwardingText = i.getStringExtra(EXTRA_FORWARDING);
	          String sepDoNotDisturbText = i.getStringExtra(EXTRA_DO_NOT_DISTURB);
	        // Only one kind of change is applied per intent, checked in this order: missed calls,
	        // voicemails, IM messages, state text, forwarding, do-not-disturb, icon. An intent
	        // carrying several extras updates only the first match.
	        if (sepMissedCallCount != -1){
	        	// A count of 0 resets the missed-call counter; any other value is taken as-is only
	        	// when the counter is 0, otherwise the counter goes up by one no matter what value
	        	// was sent. Example: counter 0, intent says 3 gives 3; a second intent saying 5
	        	// gives 4.
	        	if(sepMissedCallCount==0){
		        	missedCallCount=0;
	        	}else if(missedCallCount==0){
		        	missedCallCount=sepMissedCallCount;
	        	}else{
	        		missedCallCount=missedCallCount+1;
	        	}
	    		updateType=icon_text_update;
	        }else if (sepVoicemailCount != -1){
	        	voicemailCount=sepVoicemailCount;
	    		updateType=icon_text_update;

	        }else if (sepImNewMsgCount != -1){
	        	imNewMsgCount=sepImNewMsgCount;
	    		updateType=icon_text_update;
	        	
	        } else if (sepStateText != null && !sepStateText.equals(stateText) ) {
	            stateText = sepStateText;
	            stateIconRes=sepStateIconRes;
	    		updateType=icon_text_update;
	    		
	        } else if (sepForwardingText != null && !sepForwardingText.equals(forwardingText) ) {
	        	forwardingText=sepForwardingText;
	        	updateType=status_button_update;
	        	
	        } else if (sepDoNotDisturbText != null && !sepDoNotDisturbText.equals(doNotDisturbText) ) {
	        	doNotDisturbText=sepDoNotDisturbText;
	        	updateType=status_button_update;
	        	
	        } else if (sepStateIconRes != stateIconRes){
	            stateIconRes=sepStateIconRes;
	    		updateType=icon_text_update;
	        } else {
	        	updateType=NO_UPDATE;
	        }
	    }
        
        return updateType;
    }
    
	public static void setFeaturesPending(Boolean pending){
		featuresPending=pending;
	}
	
	/**
	 * Running is judged only by SipService having a context set.
	 */
	public static boolean isSipServiceRunning() {
		return (SipService.getContext() != null);		
	}
	
	public static Boolean getFeaturesPending(){
		return featuresPending;
	}
	public static void setFeaturesEnabled(Boolean enabled){
		featuresEnabled=enabled;
	}
	
    /**
     * Read call forwarding setting if/when sent from service
     * @return the last call forwarding text
     */
    public static String getForwardingText(){
    	return forwardingText;
    }
    /**
     * Read Do Not Disturb setting if/when sent from service
     * @return the last do-not-disturb text
     */
    public static String getDoNotDisturbText(){
    	return doNotDisturbText;
    }

    /**
     * broadcast the current status values to the widget provider
     */
    private void sendStatusUpdate(){
		Intent updateIntent = new Intent(getApplicationContext(), MCClientWidgetProvider.class);

	    updateIntent.putExtra(EXTRA_VOICEMAILS, voicemailCount);
	    updateIntent.putExtra(EXTRA_IM_NEW_MSGS, imNewMsgCount);
	    updateIntent.putExtra(EXTRA_STATE_ICON, stateIconRes);
	    updateIntent.putExtra(EXTRA_STATE_TXT, stateText);
        // Lets the provider tell a status update from other broadcasts it receives.
        updateIntent.putExtra(EXTRA_UPDATE_FLAG, true);
        updateIntent.putExtra(EXTRA_MISSED_CALLS, missedCallCount);

		Logger.log(TAG, "send status update: icon: " + stateIconRes +
				", text: " + stateText +
				", vm: " + voicemailCount + 
				", im: " + imNewMsgCount +
				", mc: " + missedCallCount + 
				"; not sent: cf: " + forwardingText +
				", dnd: " + doNotDisturbText);
		try {
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent per provider, so
			// each update replaces the extras of the previous one.
			PendingIntent.getBroadcast(getApplicationContext(), 0, 
					updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).send();
		} catch (PendingIntent.CanceledException e) {
			AppUtils.logException(TAG, "exception while trying to send broadcast: ", e);
		}
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    /* Status icon/text or counters changed, a widget update is sent */
    static final int icon_text_update=1;
    /* Forwarding or do-not-disturb text changed */
    static final int status_button_update=2;
    /* No changes */
    static final int NO_UPDATE=0;

	@SuppressWarnings("deprecation")
	@Override  
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // The system may restart the service with a null intent; nothing is changed then.
	    if (intent == null){
	    	//	service called with no intent
	    	Logger.log(TAG, "onStartCommand intent == null");
	    	return super.onStartCommand(intent, flags, startId);
	    }
	    
	    if (intent.hasExtra(EXTRA_BUTTON_PRESSED)){
			Intent activity = null;
			// Values fall in 0..100, so two presses can still get the same request code; with
			// FLAG_UPDATE_CURRENT the later extras then replace the earlier ones.
			int pushType = (int) Math.round((Math.random() * 100));	//random request code keeps the pending intents distinct
			PendingIntent pendIntent=null;

			/* #,	Btn			Action
			   1.	Dial		dial tab
			   2.	VM			call voicemail via SipService
			   3.	Hist		call history tab
			   4.	Presence	presence tab
			   5.	Features	widget features screen or features tab
			   6.	Call		call card activity	*/
			
		    int buttonPressed=intent.getIntExtra(EXTRA_BUTTON_PRESSED, 1);
		    Logger.log(TAG,"Widget - button pressed - "+buttonPressed);
		    SipService svc = null;
		    //verify whether we need to redirect to the call card activity
			try {
				if (SipService.getContext() != null) {
					svc = SipService.getInstance();
					// While a call is in progress and the call card is paused or was destroyed
					// with SIP still connected, any button opens the call card instead of its own
					// screen.
					if (svc.isInCall() && !SipService.externalGsmCall
							&& (CallCard.paused|| CallCard.sipConnectedAtDestroy) ) {
						// redirect because another call is inProgress
						Logger.log(TAG,"Widget - call active - relaunching the call card");
						buttonPressed=6;
					}
				}
			}catch (Exception e) {
			}
		    
			switch(buttonPressed){
			case 1:	// dial button
				activity = new Intent(getApplicationContext(), MCClient.class);
				activity.putExtra("com.jalreto.mcclient.gui.MCClient.EXTRA_TAB_NAME", "dial");
				activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pendIntent = PendingIntent.getActivity(getApplicationContext(), pushType, activity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				break;
				
			case 2:	// voicemail button
				activity= new Intent(getApplicationContext(), SipService.class);
				activity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.putExtra(EXTRA_VOICE_MAIL, true);
				pendIntent = PendingIntent.getService(getApplicationContext(), pushType, activity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				break;
				
			case 3:	// Call History button
				activity= new Intent(getApplicationContext(), MCClient.class);
				activity.putExtra("com.jalreto.mcclient.gui.MCClient.EXTRA_TAB_NAME", "history");
				activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pendIntent = PendingIntent.getActivity(getApplicationContext(), pushType, activity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				break;
				
			case 4:	// presence button
				activity = new Intent(getApplicationContext(), MCClient.class);
				activity.putExtra("com.jalreto.mcclient.gui.MCClient.EXTRA_TAB_NAME", "presence");
				activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				pendIntent = PendingIntent.getActivity(getApplicationContext(), pushType, activity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				break;

			case 5:	// Features button
				// The widget features screen needs a running SipService, no block on widget
				// features, and every feature in hasRequiredFeatures; otherwise the features tab
				// of MCClient opens.
				boolean versionOK=isSipServiceRunning()&&!(AppUtils.isWidgetFeaturesBlocked());
				boolean isFeatureAvailable=versionOK&&hasRequiredFeatures();
				
				if(versionOK&&isFeatureAvailable){
					// Set before sending so a cancelled send can clear it again below.
					featuresPending=true;
					activity= new Intent(getApplicationContext(),WidgetFeatures.class);
					// setFlags replaces any flags, unlike the addFlags used for the other buttons.
					activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}else{										//or else	
					activity= new Intent(getApplicationContext(), MCClient.class);	//launch MCClient 
					activity.putExtra("com.jalreto.mcclient.gui.MCClient.EXTRA_TAB_NAME", "features");	//and move to features tab
					activity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				}
				
				pendIntent = PendingIntent.getActivity(getApplicationContext(), pushType, activity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				break;

			case 6:	// Call button
				activity = InCallIntents.newCallCardIntent(this);
				pendIntent = PendingIntent.getActivity(getApplicationContext(), pushType, activity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				break;
			}
			
				try{
				// A button value outside 1..6 leaves pendIntent null, so this send throws a
				// NullPointerException, which the catch below does not handle.
				pendIntent.send();
			} catch (PendingIntent.CanceledException e) {
				AppUtils.logException(TAG, e);
				// Cleared on any failed send, not only for the features button.
				featuresPending=false;
			}
			
	
			
	    }else{
	        // A status intent that changed nothing gives NO_UPDATE and sends nothing.
	        int updateType=applyStatusIntent(intent);
	        // This repeats sendStatusUpdate; keep the two in step when the set of extras changes.
	        if (updateType ==icon_text_update) {
				Intent updateIntent = new Intent(getApplicationContext(), MCClientWidgetProvider.class);
	
			    updateIntent.putExtra(EXTRA_VOICEMAILS, voicemailCount);
			    updateIntent.putExtra(EXTRA_IM_NEW_MSGS, imNewMsgCount);
			    updateIntent.putExtra(EXTRA_STATE_ICON, stateIconRes);
			    updateIntent.putExtra(EXTRA_STATE_TXT, stateText);
	            updateIntent.putExtra(EXTRA_UPDATE_FLAG, true);
	            updateIntent.putExtra(EXTRA_MISSED_CALLS,missedCallCount);
			    
				PendingIntent p = PendingIntent.getBroadcast(getApplicationContext(), 0, 
						updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				
				Logger.log(TAG, "send status update: icon: " + stateIconRes +
	    				", text: " + stateText +
	    				", vm: " + voicemailCount + 
	    				", im: " + imNewMsgCount +
	    				", mc: " + missedCallCount + 
	    				"; not sent: cf: " + forwardingText +
	    				", dnd: " + doNotDisturbText);
				try {
					p.send();
				} catch (PendingIntent.CanceledException e) {
					// the pending intent was cancelled before it could be sent
					AppUtils.logException(TAG, "exception while trying to send broadcast: ", e);
				}
		    }else if(featuresEnabled&&updateType==status_button_update){
				// update callForwarding and doNotDisturb text
				WidgetFeatures.refreshViews();
	
	        }
        	
	    }
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * determine if required features are available for widget button calls
	 * @return true if all features needed by the widget features screen are available
	 */
	private static boolean hasRequiredFeatures() {
        // All of these IDs must be available for the widget features screen to open.
        final long[] widgetFeatures={
				109L,
				110L,
				116L,
				117L,
				160L,
				161L,
				162L,
				163L,
				164L,
				165L,
				166L,
				167L,
				168L};
		return FeatureManager.hasAllFeatures(widgetFeatures);
	}

}
