/*
 * Debounces the directory search as one Runnable that runs twice: first on a worker thread, where
 * it sleeps, then posted to the UI thread, where it starts the search.
 */
package com.jalreto.mcclient.contacts;

/**
 * Type-ahead directory search: waits until typing pauses, then starts the search on the UI thread.
 * Another keystroke interrupts the wait.
 */
final class CorpSearchTask implements Runnable {
	private static final long TYPING_PAUSE_MS = 1000;

	final ContactsFragment fragment;
	/**
	 * False for the sleeping run, true for the run posted to the UI handler; the same object moves
	 * from one phase to the next.
	 */
	private boolean waited = false;

	CorpSearchTask(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		if (!waited) {
			try {
				Thread.sleep(TYPING_PAUSE_MS);
			} catch (InterruptedException e) {
				// An interrupted wait returns without posting, so the superseded keystroke never
				// starts a search.
				return;
			}
			waited = true;
			fragment.uiHandler.post(this);
		} else if (!ContactsFragment.corpSearchStarted) {
			fragment.startCorpSearch();
		}
	}
}
