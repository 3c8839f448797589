/*
 * Ends a directory search: the results are made available for caller names and the handler is told
 * how to show them.
 */
package com.jalreto.mcclient.contacts;

/**
 * The directory answer is complete: the results become the caller-name source and the result
 * handler shows them (message 1) or reports that nothing matched (message 3).
 */
final class SearchFinishedRunnable implements Runnable {
	final ContactsFragment fragment;

	SearchFinishedRunnable(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		// Handed over before the message is sent, so the handler's work already sees the new
		// caller-name source.
		ContactsHandler.setCorpContacts(ContactsFragment.corporateContacts);
		fragment.corpResultHandler.sendEmptyMessage(ContactsFragment.corporateContacts.isEmpty() ? 3 : 1);
	}
}
