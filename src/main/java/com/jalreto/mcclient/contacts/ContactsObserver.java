/*
 * Turns every address book change into a flag for a later reload instead of reloading at once.
 */
package com.jalreto.mcclient.contacts;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Watches the address book: a change marks the contacts for a reload, which the main screen
 * starts when it is shown again.
 */
final class ContactsObserver extends ContentObserver {

	ContactsObserver(Handler handler) {
		super(handler);
	}

	@Override
	public final void onChange(boolean selfChange) {
		// Only the flag is set here, so any number of changes before the main screen returns lead
		// to one reload.
		ContactsHandler.setReady(true);
	}
}
