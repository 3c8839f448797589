/*
 * Performs the directory request for the fragment's current search text and page offset, creating
 * the fragment's ContactSource on first use.
 */
package com.jalreto.mcclient.contacts;

import com.jalreto.mcclient.service.ContactSource;
import com.jalreto.util.AppUtils;

/**
 * Runs the corporate directory request for the fragment's search text and page offset; the
 * directory reports its answer through the fragment's ContactSearchCallback methods. A failed
 * request sends message 0, an exception message 2 to the result handler.
 */
final class CorpSearchRunnable implements Runnable {
	final ContactsFragment fragment;

	CorpSearchRunnable(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		try {
			// Created once per fragment and then reused for later pages and searches.
			if (fragment.contactSource == null) {
				fragment.contactSource = new ContactSource(fragment);
			}
			// A true result means the answer arrives through the fragment's callbacks; false sends
			// message 0 and no callbacks are expected.
			if (!fragment.contactSource.search(fragment.searchText, fragment.corpOffset)) {
				fragment.corpResultHandler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			AppUtils.logException("ContactsFragment", "corporate search failed: ", e);
			fragment.corpResultHandler.sendEmptyMessage(2);
		}
	}
}
