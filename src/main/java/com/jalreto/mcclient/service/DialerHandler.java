/*
 * Intercepts outgoing native calls and hands them to the SIP client, and maps headset-hook presses
 * onto answering or hanging up SIP calls. In dial mode 0, ACTION_NEW_OUTGOING_CALL goes to
 * handleOutgoingCall, which filters the number, cancels the native call and passes the number to
 * sipService.performCallSelector. When fallback mode is on, phone-state broadcasts are also
 * tracked. An off-hook with no ringing and no new-outgoing-call broadcast before it is ended, and
 * once the line is idle again the number is read from the newest call log entry and redialled
 * through SipService.makeCall. The fields newOutgoingCall, ringing and offhookCount carry this
 * state from one broadcast to the next, so one receiver instance must see all of them in order.
 */
package com.jalreto.mcclient.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.sip.SipUtil;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

public class DialerHandler extends BroadcastReceiver
{

    // when enabled, native outgoing calls are also detected via phone state changes
    private final boolean fallbackEnabled;
    /**
     * Set when ACTION_NEW_OUTGOING_CALL arrives and cleared on idle or ringing. While it is set,
     * an off-hook state counts as a call this receiver already saw, so the fallback path leaves it
     * alone.
     */
    private boolean newOutgoingCall;
    /**
     * True from a ringing state until the next idle, so the off-hook of an answered incoming call
     * is not taken for an outgoing one.
     */
    private boolean ringing;
    /**
     * Counts native calls ended by the fallback path that have not yet reached idle. A substitute
     * SIP call is placed only when an idle brings this back to zero.
     */
    private int offhookCount;

    /**
     * One-shot switch shared by all instances. setHandlingEnabled(false) lets the next outgoing
     * call through untouched, and handleOutgoingCall then sets it back to true.
     */
    private static volatile boolean handlingEnabled = true;
    static final String TAG = "DialerHandler";
    private final PhoneChecker phoneChecker;
    private final SipService sipService;
    public DialerHandler(SipService sipService)
    {
        Logger.debug(TAG, "here establish the new phone checker!!!");
        this.sipService = sipService;
        this.phoneChecker = new PhoneChecker();
        fallbackEnabled = AppUtils.isFallbackModeForced() || AppUtils.isFallbackModeRequired(sipService);
        // In fallback mode this starts false, so the first off-hook that no outgoing-call
        // broadcast preceded counts as a native outgoing call. The phone-state branch that reads
        // it only runs when fallbackEnabled is true.
        newOutgoingCall = !fallbackEnabled;
        ringing = false;
        offhookCount = 0;
    }

    /**
     * Reads the newest native call log entry, deletes it and returns its number.
     */
    private static String getLastCalledNumber(Context context)
    {
        String s = "";
        String s1 = null;
        Cursor c = null;
    
        try
        {
                // Sorting by date descending makes the first row the newest entry, which in the
                // fallback path is expected to be the native call that was just ended.
                c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
                if(c.moveToFirst()) 
                {
                        s1 = c.getString(c.getColumnIndex("_id"));
                        s  = c.getString(c.getColumnIndex("number"));
                }
        }
        catch (Exception ex)
        {
    	// Any failure here, including a null cursor, is logged and leaves the number as the empty
    	// string that is returned.
    	AppUtils.logException(TAG, ex);
        }
        finally
        {
    	if (c != null)
    	{
    	    c.close();
    	}
        }
        
        try
        {
                // The entry is removed by its _id, so the ended native call leaves no row in the
                // call log next to the SIP call placed for it.
                int rows_deleted = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "_id='" + s1 + "'", null);
                Logger.debug(TAG, rows_deleted + " native call log entries are deleted. The number is:" + s);
        }
        catch (Exception ex)
        {
                AppUtils.logException(TAG, "getLastCalledNumber() Exception trying to delete old entries:", ex);
        }


        return s;
    }
    
    /**
         * for automatic callback functionality:
         *   - intercept the outgoing call from native dialer.  If suitable then abort call
         *   - set a flag for indicating dual number call
         */
    private void handleOutgoingCall(Context context, Intent intent)
    {
        // check whether we should handle this call, as requested by application
        if (!handlingEnabled)
        {
            Logger.log(TAG, "onOutgoingCall() Handling is not needed - returning.");
            handlingEnabled = true;
        }
        else
        {
            String phoneNumberToDial = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
            phoneNumberToDial = AppUtils.normalizeNumber(phoneNumberToDial);
            Logger.debug(TAG, "phone number: "+phoneNumberToDial);
            // Both checks use the normalized number. The branches below are tested in order, and
            // each early branch only logs, so the native call proceeds untouched for an empty,
            // emergency or disallowed number or in dial mode 1.
            boolean b_allowedCallNumber = phoneChecker.isAllowedCallNumber(phoneNumberToDial);
            boolean b_isEmergencyNumber = phoneChecker.isEmergencyCallNumber(phoneNumberToDial);
            boolean isGSMActive = false;
            if(AppUtils.isEmpty(phoneNumberToDial))
            {
                Logger.log(TAG, "return because phone number is empty.");
            }
            else if(b_isEmergencyNumber)
            {
                Logger.log(TAG, "return because of isEmergencyNumber; phone number:"+phoneNumberToDial);
            }
            else if(!b_allowedCallNumber)
            {
                Logger.log(TAG, "return because of isAbortCallPhoneNumber ; phone number:"+phoneNumberToDial);
            }
            else if(ClientSettings.getDialMode() == 1)
            {
                Logger.log(TAG, "return because of dialing from native dialer && dual Identity:"+phoneNumberToDial);
            }
            else
            {
                // Read before the call is ended. Only the Huawei branch below uses this value; the
                // other branch asks SipService again after the wait.
                isGSMActive = SipService.getInstance().isGsmCallActive();
                AppUtils.log(TAG , "isGSMActive: " + isGSMActive, LogLevel.INFO);
            	
                try
                {
                    Logger.debug(TAG, "wait 500 milli-second to  abort call from dialer...");
                    // Blocks the receiving thread for half a second before the call is cancelled.
                    Thread.sleep(500);
                }
                catch (InterruptedException e1)
                {
                    e1.printStackTrace();
                }
                
                Logger.debug(TAG, "waiting finished."); 
            	
            	
                //now abort this call
                if(AppUtils.isHuaweiDevice())
                {
                    AppUtils.log(TAG, "workaround for Huawei.", LogLevel.INFO);
                    // On these devices the native call is ended through AppUtils.endCall instead
                    // of through the broadcast result.
                    AppUtils.endCall(context);
                }
                else 
                {
                    // A null result on the ordered ACTION_NEW_OUTGOING_CALL broadcast cancels the
                    // native outgoing call.
                    this.setResultData(null);
                }

                // The call selector only runs when no GSM call is active. A number dialled during
                // a GSM call is therefore cancelled above without being redialled.
                if (AppUtils.isHuaweiDevice())
                {
                    if(!isGSMActive)
                    {
                        Logger.debug(TAG, "no active call, do call selector...");
                        sipService.performCallSelector(phoneNumberToDial);
                    }
                    else
                    {
                        Logger.debug(TAG, "a gsm call is currently acctive, ignore the second call...");
                    }
                }
                else
                {
                    if(!SipService.getInstance().isGsmCallActive())
                    {
                        Logger.debug(TAG, "no active call, do call selector...");
                        sipService.performCallSelector(phoneNumberToDial);                		
                    }
                    else
                    {
                        Logger.debug(TAG, "a gsm call is currently acctive, ignore the second call...");
                    }
                }
            }
        }
    }

    public static void setHandlingEnabled(boolean enabled)
    {
        handlingEnabled = enabled;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    	Logger.log(TAG, "intent captured! "+intent.getAction());

        // Headset button broadcasts are handled in every dial mode; all other actions are handled
        // only in mode 0.
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON))
        {
           // Only the key-down event acts, so one press does not fire twice, once for its down
           // event and once for its up event.
           if ( ((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getAction() == (KeyEvent.ACTION_DOWN))
           {
        	  switch (((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode())
              {
                 case KeyEvent.KEYCODE_HEADSETHOOK:
                    // If we have a ringing SIP call...
                    if (SipUtil.isCallActiveOrIncoming() && !SipUtil.isCallActive())
                    {
                       Logger.log(TAG, "ACTION_MEDIA_BUTTON pressed: answerIncomingCall");
                       abortBroadcast();   	            	
                       // Answer call
                       SipService.getInstance().answerIncomingCall();
                    }
                    else if (SipService.getInstance().isInCall())
                    {

                       Logger.log(TAG, "ACTION_MEDIA_BUTTON pressed: hangUpCall");
                       abortBroadcast();   	            	

                       // Hang up the SIP call
                       SipService.getInstance().hangupCall();
                    }
                    break;
                 default:
                    break;
              }
           }
        }
    	else
    	{
    	    int mode = ClientSettings.getDialMode();
    	    if(mode == 0)
    	    {
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL))
		{
		    // Set before handling, so the off-hook state that follows this dialled call is not
		    // intercepted a second time by the fallback path.
		    newOutgoingCall = true;
		    handleOutgoingCall(context, intent);
		}
		else if (fallbackEnabled && intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
		{
		    String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

		    // An off-hook with no ringing and no outgoing-call broadcast before it means the
		    // native dialer placed a call this receiver never saw. The call is ended here and
		    // redialled once the line is idle.
		    if (!ringing && !newOutgoingCall && TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
		    {
			offhookCount++;

			Logger.log(TAG, "onReceive() fallback - outgoing native call detected - hang up and prepare to " +
				"substitute with call from client");
			AppUtils.endCall(SipService.getInstance());
		    }
		    else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state))
		    {
			// Idle ends any call, so both flags are reset before the counter is checked.
			newOutgoingCall = false;
			ringing = false;

			// Example: one intercepted off-hook raises the count to 1, and the idle after the
			// hang-up lowers it to 0 and places the SIP call. With two off-hooks before an idle,
			// the first idle only lowers 2 to 1.
			if (offhookCount > 0)
			{
			    offhookCount--;

			    if (offhookCount == 0)
			    {
				Logger.log(TAG, "onReceive() fallback - substitute native call with call from client");
				// Takes the number from the newest call log entry and deletes that entry. An empty
				// string comes back if nothing could be read.
				String phoneNumber2 = getLastCalledNumber(context);
				SipService.getInstance().makeCall(phoneNumber2);
				Logger.debug(TAG, "phone number2: "+phoneNumber2);

			    }
			}
		    }
		    else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state))
		    {
			// A ringing state marks an incoming call, so the next off-hook is taken as answering
			// it rather than dialling out.
			newOutgoingCall = false;
			ringing = true;
		    }
		}
    	    }
    	}
    }
}
