/*
 * Removes directory results and the footer row, then notifies the adapter once. Rows of all other
 * types stay.
 */
package com.jalreto.mcclient.contacts;

/**
 * The search text was emptied: the directory rows leave the list.
 */
final class ClearResultsRunnable implements Runnable {
	final ContactsFragment fragment;

	ClearResultsRunnable(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.contactAdapter.removeItemsOfType(EntryType.CORPORATE);
		fragment.contactAdapter.removeItemsOfType(EntryType.FOOTER);
		fragment.contactAdapter.notifyDataSetChanged();
	}
}
