/*
 * Hangs up the GSM call by invoking TelephonyManager's private getITelephony through reflection
 * and then endCall on the object it returns. Any failure falls back to a dialog, posted to the UI
 * thread, that asks the user to hang up.
 */
package com.jalreto.mcclient.gui.call;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

import java.lang.reflect.Method;

/**
 * Ends the GSM call through the hidden ITelephony interface (by reflection, as acceptCall
 * answers it). It runs on its own thread because the hang-up can block. Where the platform lacks
 * that interface, the user is asked to hang up by hand.
 */
final class EndCallRunnable implements Runnable {

    private static final String TAG = "McClientCallCard";

    final CallCard callCard;

    EndCallRunnable(CallCard cc) {
        callCard = cc;
    }

    @Override
    public final void run() {
        try {
            TelephonyManager telMgr = (TelephonyManager) callCard.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // getDeclaredMethod searches only the runtime class itself, not its superclasses, and
            // setAccessible is needed because the method is private.
            Method getITelephony = telMgr.getClass().getDeclaredMethod("getITelephony");
            getITelephony.setAccessible(true);
            Object iTelephony = getITelephony.invoke(telMgr);
            // endCall is looked up by name on the returned object and invoked with no arguments.
            iTelephony.getClass().getMethod("endCall").invoke(iTelephony);
            Logger.info(TAG, "GSM call ended");
        } catch (Exception e) {
            AppUtils.logException(TAG, "Cannot end the GSM call: ", e);
            // This code runs on a worker thread, so the dialog is handed to the UI thread.
            callCard.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callCard.showManualHangupDialog();
                }
            });
        }
    }
}
