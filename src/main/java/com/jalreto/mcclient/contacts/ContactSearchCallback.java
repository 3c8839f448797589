/*
 * Callbacks from the contact loader and the corporate directory search, which report in the order
 * count, entries, end, from any thread.
 */
package com.jalreto.mcclient.contacts;

/**
 * Listener of the contact loader (ContactsHandler) and of the corporate directory search
 * (service.ContactSource). The directory reports the number of matches, then each entry of the
 * page, then the end of the search; the calls may come on any thread.
 */
public interface ContactSearchCallback {

	/** The local contacts are loaded. */
	void enableSearchControls();

	/**
	 * The directory answer is complete; it follows the last onCorpResultReceived of the page.
	 */
	void onSearchFinished();

	/** Number of directory entries matching the search, over all pages. */
	void onCorpCountReceived(int total);

	/** One directory entry, in the form service.ContactSource.parseEntry reads. */
	void onCorpResultReceived(String queryResult);
}
