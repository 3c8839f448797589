/*
 * Rebuilds the contact list from scratch when the contacts have loaded, choosing its sources by
 * the fragment's filter flags.
 */
package com.jalreto.mcclient.contacts;

/**
 * The contacts are loaded: the list is rebuilt for the active filter (favourites, or the local
 * contacts with the directory results when the directory is searched too) and the typed text
 * filters it again.
 */
final class ShowContactsRunnable implements Runnable {
	final ContactsFragment fragment;

	ShowContactsRunnable(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		SeparatedContactsAdapter adapter = fragment.contactAdapter;
		// Everything is removed first, so no rows from an earlier filter or search remain.
		adapter.clear();
		if (fragment.searchPresenceEnabled) {
			// Presence mode shows only the favourites; the local and directory lists are left out.
			adapter.addItems(ContactsHandler.getFavorites());
		} else {
			adapter.addItems(ContactsHandler.getContacts());
			if (fragment.searchCorpEnabled) {
				adapter.addItems(ContactsFragment.corporateContacts);
			}
		}
		// Sorting comes after every source is added, so directory results fall into the same order
		// as local contacts.
		adapter.sortItems();
		adapter.notifyDataSetChanged();
		// The typed text filters the fresh rows again; without it every row of the rebuilt list
		// would show.
		if (fragment.searchInput != null && fragment.searchInput.length() > 0) {
			fragment.contactFilter.filter(fragment.searchInput.getText().toString());
		}
	}
}
