/*
 * Detects that the device's SIM serial differs from the one last stored in settings and keeps that
 * as a one-shot flag. checkSimSwitch compares the TelephonyManager serial with
 * ClientSettings.getStoredSimSerial(). When nothing is stored yet, it backs up settings and writes
 * the current serial as sim and home_sim; when the serials differ, it sets simSwitched.
 * consumeSimSwitchFlag reports the flag and clears it. The flag lives in the instance, so the
 * checker and the consumer must share one SimSwitchControl.
 */
package com.jalreto.mcclient.service;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.util.AppUtils;

/**
 * This class checks if the SIM card was switched since the stored one and
 * keeps a pending flag for it. If no SIM has been stored yet, the current
 * SIM is stored.
 */
public final class SimSwitchControl {

    /**
     * Tag for logging
     */
    private static final String TAG = "SIMSwitchControl";

    /**
     * Variable to control logging of SIM-switching.
     */
    private static boolean DEBUG = true;

    /**
     * Boolean for a pending SIM switch
     */
    private boolean simSwitched;

    /**
     * Application context
     */
    private final Context context;

    /**
     * TelephonyManager instance
     */
    private final TelephonyManager telephonyManager;

    /**
     * Constructor
     * 
     * @param applicationContext context used to get the TelephonyManager
     */
    public SimSwitchControl(Context applicationContext) {
        this.context = applicationContext;
        // The TelephonyManager is looked up once here, and every later check reads the SIM through
        // it.
        telephonyManager =
                (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);

    }

    /**
     * This method checks if we have an old sim or not.
     * 
     * @return true if a SIM serial number was stored before
     */
    public static boolean hasOldSim() {
        // Only reads the stored serial; unlike the checks below it never writes one.
        String oldSim = ClientSettings.getStoredSimSerial();
        if (DEBUG && (!AppUtils.isEmpty(oldSim))) {
            Logger.log(TAG, "old number is: " + oldSim);
        }
        return (!AppUtils.isEmpty(oldSim));
    }

    /**
     * Checks if the current SIM differs from the stored one. If no SIM was
     * stored yet, the current one is stored.
     * 
     * @return true if the SIM was switched
     */
    private boolean detectSimSwitch() {

        // Same comparison as checkSimSwitch, but it returns the result instead of setting the
        // pending flag.
        String phoneNumber = telephonyManager.getSimSerialNumber();
        String oldSimNocard = ClientSettings.getStoredSimSerial();

        if (DEBUG) {
            Logger.log(TAG, "isOldSIMAvailable()= " + (!AppUtils.isEmpty(oldSimNocard)));
            Logger.log(TAG, "new sim card number is " + phoneNumber + "old one is: "
                    + oldSimNocard + ".");
            Logger.log(TAG, "new sim card telephone is "
                    + telephonyManager.getLine1Number() + ".");
        }

        // Settings are backed up before the first serial is written under ExtraSettings as both
        // sim and home_sim.
        if (AppUtils.isEmpty(oldSimNocard)) {
            AppUtils.backupSettings();
            SettingsStore.putString(SipService.getContext(),
                    "ExtraSettings", "sim", phoneNumber);
            SettingsStore.putString(SipService.getContext(),
                    "ExtraSettings", "home_sim", phoneNumber);
        }

        // Example: stored A and current B give true. Stored A and current A give false. An empty
        // stored value gives false, even though the current serial was just written.
        return (!AppUtils.isEmpty(phoneNumber)) && (!phoneNumber.equals(oldSimNocard))
                && (!AppUtils.isEmpty(oldSimNocard));
    }

    /**
     * checkSimSwitch
     */
    public final void checkSimSwitch() {

        // Both serials are read before any write, so the comparison below uses the stored value as
        // it was before this call.
        String phoneNumber = telephonyManager.getSimSerialNumber();
        String oldSimNocard = ClientSettings.getStoredSimSerial();

        if (DEBUG) {
            Logger.log(TAG, "isOldSIMAvailable()= " + (!AppUtils.isEmpty(oldSimNocard)));
            Logger.log(TAG, "new sim card number is " + phoneNumber + "old one is: "
                    + oldSimNocard + ".");
            Logger.log(TAG, "new sim card telephone is "
                    + telephonyManager.getLine1Number() + ".");
        }

        /**
         * If no SIM has been stored yet, this is not taken as a SIM switch;
         * the current SIM number is recorded instead.
         */
        if (AppUtils.isEmpty(oldSimNocard)) {
            AppUtils.backupSettings();
            SettingsStore.putString(SipService.getContext(),
                    "ExtraSettings", "sim", phoneNumber);
            SettingsStore.putString(SipService.getContext(),
                    "ExtraSettings", "home_sim", phoneNumber);
        }

        // oldSimNocard still holds the value read before the write above. The first run therefore
        // records the SIM but never reports a switch.
        boolean simSwitch =
                (!AppUtils.isEmpty(phoneNumber)) && (!phoneNumber.equals(oldSimNocard))
                        && (!AppUtils.isEmpty(oldSimNocard));

        // The flag is only set here and only cleared by consumeSimSwitchFlag. A later check that
        // finds the same SIM leaves a pending switch in place.
        if (simSwitch) {
            Logger.log(TAG, "Sim Number was switched");
            simSwitched = true;
        }

    }

    /**
     * This method consumes the pending SIM switch notification. Calling this
     * method again will return false until a new switch is detected.
     * 
     * @return true if a SIM switch was pending
     */
    public final boolean consumeSimSwitchFlag() {
        if (DEBUG) {
            Logger.log(TAG, "mSIMSwitchOn= " + simSwitched);
        }

        if (simSwitched) {
            simSwitched = false;
            return true;
        } else {
            return false;
        }
    }
    
    public final boolean isSimCardExist() {
        // Only SIM_STATE_READY counts. An absent card and a card still waiting for its PIN both
        // give false.
        boolean result = (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
        Logger.verbose(TAG, "isSimCardExist? " + result);
        return result;
    }
}
