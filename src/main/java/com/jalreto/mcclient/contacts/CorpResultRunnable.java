/*
 * Adds one parsed directory entry to the static corporate result list.
 */
package com.jalreto.mcclient.contacts;

import com.jalreto.mcclient.service.ContactSource;

/**
 * One directory entry arrived: it joins the corporate results.
 */
final class CorpResultRunnable implements Runnable {
	final ContactsFragment fragment;
	final String entry;

	CorpResultRunnable(ContactsFragment fragment, String entry) {
		this.fragment = fragment;
		this.entry = entry;
	}

	@Override
	public final void run() {
		// Goes into the static list, not the adapter; the rows show only when the list is rebuilt,
		// for example by ShowContactsRunnable.
		ContactsFragment.corporateContacts.add(new Contact(EntryType.CORPORATE, ContactSource.parseEntry(entry)));
	}
}
