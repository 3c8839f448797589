/*
 * Tries Settings.System.putInt for WIFI_SLEEP_POLICY. A false result or any thrown exception, such
 * as a SecurityException, counts as not written and falls back to opening the Wi-Fi IP settings
 * screen.
 */
package com.jalreto.mcclient.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.jalreto.util.AppUtils;

/**
 * Keeps Wi-Fi on during sleep. Where the system no longer lets the app write that setting, the
 * Wi-Fi settings are opened so the user can set it.
 */
final class WifiSleepYesListener implements DialogInterface.OnClickListener {
	final MCClient client;

	WifiSleepYesListener(MCClient client) {
		this.client = client;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		boolean written;
		try {
			written = Settings.System.putInt(client.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
				Settings.System.WIFI_SLEEP_POLICY_NEVER);
		}
		catch (Exception e) {
			AppUtils.logException("MCClient", "cannot set the Wi-Fi sleep policy:", e);
			written = false;
		}
		// Only one of the two paths runs, so a successful write opens no settings screen.
		if (!written) {
			client.startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
		}
	}
}
