/*
 * Stores the number a SIM answers as in the SIM number setting, logging the SIM serial beside it.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Context;

import com.jalreto.mcclient.service.Logger;

/**
 * After the PBX accepted a SIM change (SIM travelling), keeps the phone's own number of the new
 * SIM as the stored SIM number ("ExtraSettings"/"sim", read by AppUtils.getStoredNumber and the
 * in-call features).
 */
public final class ContactUpdater {

	final Context context;

	public ContactUpdater(Context context) {
		this.context = context;
	}

	/**
	 * simSerial only goes into the log line; number replaces whatever was stored before and is
	 * written as given, even when empty.
	 */
	public final void updateContact(String simSerial, String number) {
		Logger.log("ContactUpdater", "SIM " + simSerial + " answers as " + number);
		SettingsStore.putString(context, "ExtraSettings", "sim", number);
	}
}
