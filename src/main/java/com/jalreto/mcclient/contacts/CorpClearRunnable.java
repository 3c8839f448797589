/*
 * Updates the list after the directory reported no matches.
 */
package com.jalreto.mcclient.contacts;

/**
 * Redraws the list after an empty directory answer removed the previous results.
 */
final class CorpClearRunnable implements Runnable {
	final CorporateResultHandler handler;

	CorpClearRunnable(CorporateResultHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void run() {
		// The "show more" row goes, since there are no directory results left to page through.
		handler.fragment.contactAdapter.removeItemsOfType(EntryType.FOOTER);
		handler.fragment.contactAdapter.notifyDataSetChanged();
	}
}
