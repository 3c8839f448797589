/*
 * Waits for the favourites to be loaded, then starts the presence subscription refresher once.
 */
package com.jalreto.mcclient.contacts;

import android.content.Context;

/**
 * Starts the presence subscriptions once the favourites store has loaded its lists.
 */
final class FavoritesLoadedListener implements ContactChangeListener {
	final Context context;

	FavoritesLoadedListener(Context context) {
		this.context = context;
	}

	@Override
	public final void onContactsChanged(ContactChange change) {
		if (change == ContactChange.FAVORITES && ContactChangeNotifier.isLoaded(change)) {
			// Removed before starting the refresher, so later FAVORITES changes never start it
			// again.
			ContactChangeNotifier.removeListener(this);
			ContactsHandler.startSubscriptionRefresher(context);
		}
	}
}
