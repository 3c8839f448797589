/*
 * Worker thread that deletes the dynamic bogus contacts before creating the MTC one, so the old
 * contact does not stay beside the new one. Call start, not run, to keep this work off the
 * caller's thread.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Context;

import com.jalreto.mcclient.contacts.BogusContactHelper;

/**
 * Replaces the contact that names the MTC numbers after the MTC number changed; the contacts
 * provider is not touched on the caller's thread.
 */
final class BogusContactUpdater extends Thread {

	final Context context;

	BogusContactUpdater(String name, Context context) {
		super(name);
		this.context = context;
	}

	@Override
	public final void run() {
		BogusContactHelper.deleteDynamicBogusContacts(context);
		BogusContactHelper.createMtcBogusContact(context);
	}
}
