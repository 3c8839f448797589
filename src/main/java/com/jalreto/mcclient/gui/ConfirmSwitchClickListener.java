/*
 * On OK in the SIM switch confirmation, starts a switch if a switch number is configured: it saves
 * the current SIM serial, raises SipService's switch flags, hangs up and resets the service, dials
 * the number and clears simSwitchPending; with no number it shows a toast naming the setting that
 * is not set.
 */
package com.jalreto.mcclient.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.util.AppUtils;

final class ConfirmSwitchClickListener implements DialogInterface.OnClickListener {
	final SimSwitchDialog owner;

	ConfirmSwitchClickListener(SimSwitchDialog dialog) {
		this.owner = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

        String simSwitchNumber = ClientSettings.getSimSwitchNumber();
        // if number to switch to not empty, switch
        if (!"".equals(simSwitchNumber)) {
            TelephonyManager mgr = (TelephonyManager) this.owner.context.getSystemService(Context.TELEPHONY_SERVICE);
            String ss = mgr.getSimSerialNumber();
            // The serial is stored under key sim in ExtraSettings, through SipService's context
            // rather than the dialog's.
            SettingsStore.putString(SipService.getContext(), "ExtraSettings", "sim", ss);

            // These flags are raised before hangupAndReset and dialing, so the service already sees a
            // switch in progress.
            SipService.simSwitchInProgress = true;
            SipService.forceSimSwitch = true;

            SipService.getInstance().hangupAndReset();

            try {
                // Uri.encode percent-escapes the number, for example "+41 44" becomes
                // "%2B41%2044".
                this.owner.service.dialDestination(Uri.encode(simSwitchNumber), false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Cleared even when dialling threw, since that exception is only printed.
            SipService.simSwitchPending = false;
        } else {
            // else tell the user
            AppUtils.showToast(MCClient.getInstance(), this.owner.context.getString(R.string.enterprise_numbers_settings_sim_switch_numer) + " " + this.owner.context.getString(R.string.notification_number_not_set));
        }
	}
}
