/*
 * Watches the telephony call state and forwards each real change to a CallStatusListener as code 6
 * for ringing, 8 for idle and 10 for off-hook. On ringing it also checks the caller against the
 * numbers in ClientSettings.getMtcNumber(). If one matches and no SIP call is active, the call is
 * marked as enterprise in SipService's static fields, and a display name and number are cached
 * there. Registration happens in the constructor and lasts until stopListening is called.
 */
package com.jalreto.mcclient.service;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

/**
 * Triggers call event management callbacks when an incoming call is detected. Enterprise call detection and caching also happen here.
 * 
 */
public final class GsmCallStateListener extends PhoneStateListener
{

    private static final String TAG = "GsmCallStateListener";

    private final CallStatusListener callback;

    private final TelephonyManager telephonyManager;

    /**
     * Starts as idle, so an idle report before any other state produces no callback. Repeated
     * reports of the same state are dropped by comparing against this value.
     */
    private int lastState = TelephonyManager.CALL_STATE_IDLE;

    public GsmCallStateListener(Context ctx, CallStatusListener callback)
    {
        this.callback = callback;
        telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Listening starts as soon as the object is built. stopListening must be called to
        // unregister it from the TelephonyManager.
        telephonyManager.listen(this, LISTEN_CALL_STATE);
    }

    public final void stopListening()
    {
        telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
    }

    private final static int CALL_STATE_LIMIT = 100;

    /**
     * Check the number in the PBX table, which lists enterprise numbers. Compare each to the incoming number. When we have a match it indicates an enterprise call.
     * 
     * @param incomingNumber
     *            The number from which this call is originating.
     * @return true if the incomingNumber is in the PBX list.
     */
    private static boolean isEnterpriseNumber(String incomingNumber)
    {
        // Since we may have more than one hero number, we need a list of them and then do an exact match comparison.
        boolean peerIsRemoteOfficeMember = false;
        // The setting holds several numbers separated by '-'. For example "111-222" yields ["111",
        // "222"], and a match with any one of them is enough.
        String[] peerList = ClientSettings.getMtcNumber().split("-");

        // Do an exact match on each peer number in our list. (exact match avoids false positive inconsistencies like '911' matching
        // '408-911-3453')
        for (int i = 0; i < peerList.length; i++)
        {
            if (PhoneNumberUtils.compare(incomingNumber, peerList[i]))
            {
                peerIsRemoteOfficeMember = true;
                break;
            }
        }
        return peerIsRemoteOfficeMember;
    }

    @Override
    public final void onCallStateChanged(int state, String incomingNumber)
    {
        Logger.debug(TAG, "onCallStateChanged to " + state + " from number " + incomingNumber);
        super.onCallStateChanged(state, incomingNumber);

        // If the state has actually changed since last time we were called:
        if (lastState != state)
        {
            lastState = state;

            // First do some detection...
            switch (state)
            {
                case TelephonyManager.CALL_STATE_RINGING:
                    try
                    {
                        Logger.log("Receiving GSM call from number " + incomingNumber);

                        // Enterprise detection is skipped while a SIP call is active or when the
                        // caller ID is empty, and enterpriseCall keeps its earlier value.
                        if (!SipService.isSipCallActive() && !AppUtils.isEmpty(incomingNumber) && isEnterpriseNumber(incomingNumber))
                        {
                            // Only overwrite if there is no incoming call number. If for some reason there is one already
                            // cached we do not want to run the risk of overwriting that with a phone number and thereby causing
                            // a re-store from the contacts if a previous number was cleared prematurely. To do so causes
                            // looping.
                            if (AppUtils.isEmpty(SipService.incomingNumber))
                            {
                                // We do this first so that the call log entry is correct
                                SipService.incomingName = SipService.getContext().getString(R.string.EXTRA_FEATURE_HERO_CALL) + " "
                                        + SipService.getContext().getString(R.string.call_card_via_office);
                                SipService.incomingNumber = incomingNumber;
                            }

                            // The flag and its start time are set on every match, even when an
                            // already cached number was kept above.
                            SipService.enterpriseCall = true;
                            SipService.enterpriseCallStartMs = System.currentTimeMillis();
                        }

                        Logger.debug(TAG, "Is Enterprise Call: " + SipService.enterpriseCall);
                        Logger.debug(TAG, "IncomingCallNumber: " + SipService.incomingNumber);
                    }
                    catch (Exception e)
                    {
                        // Failures are only logged, so the ringing callback below is still
                        // delivered.
                        AppUtils.logException(TAG, e);
                    }

                    callback.onGsmCallStateChanged(6);

                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    callback.onGsmCallStateChanged(8);

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    callback.onGsmCallStateChanged(10);
                    break;
            }
        }
    }
}
