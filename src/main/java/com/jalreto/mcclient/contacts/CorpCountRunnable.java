/*
 * Handles the directory's match count on the UI side before the entries of the page arrive.
 */
package com.jalreto.mcclient.contacts;

import com.jalreto.mcclient.service.ContactSource;

/**
 * The directory answer begins: a first page replaces the previous results, and the "show more"
 * row is shown while more matches remain than the pages fetched.
 */
final class CorpCountRunnable implements Runnable {
	final ContactsFragment fragment;
	final int total;

	CorpCountRunnable(ContactsFragment fragment, int total) {
		this.fragment = fragment;
		this.total = total;
	}

	@Override
	public final void run() {
		// Offset 0 marks a new search, so earlier results are dropped; later pages append to the
		// same list.
		if (fragment.corpOffset == 0) {
			ContactsFragment.corporateContacts.clear();
		}
		fragment.contactAdapter.removeItemsOfType(EntryType.FOOTER);
		// With page size P and offset 0, a total above P shows the row; a total of exactly P or
		// fewer does not, since that page holds every match.
		if (total > fragment.corpOffset + ContactSource.PAGE_SIZE) {
			fragment.addShowMoreFooter();
		}
	}
}
