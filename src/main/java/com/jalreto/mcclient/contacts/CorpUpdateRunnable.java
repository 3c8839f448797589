/*
 * Only asks the fragment's adapter to redraw; the data has already been changed before this runs.
 */
package com.jalreto.mcclient.contacts;

/**
 * Redraws the contact list (directory results or presence states changed).
 */
final class CorpUpdateRunnable implements Runnable {
	final CorporateResultHandler handler;

	CorpUpdateRunnable(CorporateResultHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void run() {
		handler.fragment.contactAdapter.notifyDataSetChanged();
	}
}
