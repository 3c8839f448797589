/*
 * Runs on each service-state broadcast and reads the current roaming state from TelephonyManager.
 * It copies that flag into NetworkMonitor and LcrTable, then lets RoamingReminderHelper decide on
 * the reminder.
 */
package com.jalreto.mcclient.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.sip.NetworkMonitor;
import com.jalreto.util.LcrTable;

/**
 * Service-state changes of the phone: keeps the roaming flag of the network monitor and of the
 * LCR table, and reminds of automatic handover while roaming.
 */
final class RoamingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		boolean roaming = tm.isNetworkRoaming();
		NetworkMonitor.setRoaming(roaming);
		LcrTable.setRoaming(roaming);
		// Runs after both flags are set, so the reminder check sees the new roaming state.
		RoamingReminderHelper.checkRoamingReminder(context);
	}
}
