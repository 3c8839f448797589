/*
 * Decides whether to show the roaming reminder screen, keeping its state in the default
 * SharedPreferences with the two action strings used as keys. While roaming with dual mode and
 * auto handover on, checkRoamingReminder opens RoamingReminderActivity once. A later call made
 * while not roaming switches auto handover back on if AUTO_HANDOVER_CHANGED_ACTION is true, and
 * resets both keys.
 */
package com.jalreto.mcclient.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.settings.RoamingReminderActivity;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.sip.NetworkMonitor;
import com.jalreto.util.AppUtils;

public final class RoamingReminderHelper
{
    // Intent when automatic FMC Hand-over changes
    public final static String AUTO_HANDOVER_CHANGED_ACTION = "com.jalreto.mcclient.service.SipService.AUTO_HANDOVER_CHANGED";
    // Intent when we need to show a roaming reminder
    public final static String REMINDER_ROAMING_ON_ACTION = "com.jalreto.mcclient.service.SipService.REMINDER_ROAMING_ON";
    
	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private RoamingReminderHelper() {}
	
    public static void checkRoamingReminder(Context ctx)
    {
        AppUtils.trace();

        boolean b_needtoPopup = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        if (NetworkMonitor.isRoaming())
        {
            // roaming is currently on

            if (
                ClientSettings.isDualModeSelected()    // dual mode enabled
                &&
                ClientSettings.isAutoHandover() // auto handover enabled
               )
            {

                // This key defaults to true, so the reminder shows the first time these conditions
                // are met. It is cleared below when the popup is started.
                if (prefs.getBoolean(REMINDER_ROAMING_ON_ACTION, true))
                {
                    b_needtoPopup = true;
                }

            }
        }
        else
        {
            // roaming is currently off

            if (!prefs.getBoolean(REMINDER_ROAMING_ON_ACTION, true))
            { // but the popup was shown before
                // This key is only reset here. When it is true, auto handover is switched back on
                // before both keys return to their defaults.
                if (prefs.getBoolean(AUTO_HANDOVER_CHANGED_ACTION, false))
                {
                    // and we have changed the setting, so we flip it back...
                    SettingsStore.setAutoHandover(ctx, true);

                }
                // back to the initial state

                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(AUTO_HANDOVER_CHANGED_ACTION, false);
                edit.putBoolean(REMINDER_ROAMING_ON_ACTION, true);
                edit.commit();
            }

        }

        if (b_needtoPopup)
        {
            // to avoid the popup surge
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(REMINDER_ROAMING_ON_ACTION, false);
            edit.commit();

            // FLAG_ACTIVITY_NEW_TASK is needed because ctx may be a non-activity context such as a
            // service.
            Intent roamingIntent = new Intent(ctx, RoamingReminderActivity.class);
            roamingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(roamingIntent);
        }

    }
}
