/*
 * The adapter is invalidated first, so rows built from stale contact data are dropped, and then
 * the loader is told its content changed so it loads again.
 */
package com.jalreto.mcclient.gui.presence;

/**
 * The contacts changed: forget the cached names and pictures and show the list again.
 */
final class ContactsRefreshTask implements Runnable {

	final RecentMessagesFragment fragment;

	ContactsRefreshTask(RecentMessagesFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.adapter.notifyDataSetInvalidated();
		fragment.loader.onContentChanged();
	}
}
