package com.jalreto.mcclient.contacts;

/**
 * Listener of the favourites store (ContactChangeNotifier).
 */
public interface ContactChangeListener {

	/** The list was loaded, saved or changed. */
	void onContactsChanged(ContactChange change);

	/** The list was dropped. */
	default void onContactsCleared(ContactChange change) {
	}

	/** A contact was put into the list. */
	default void onContactAdded(ContactChange change) {
	}
}
