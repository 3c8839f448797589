/*
 * Runs after a contacts load finishes: it releases the loader through finishLoad, tells listeners
 * only when the load succeeded, then starts any clean-up or reload that was asked for during the
 * load.
 */
package com.jalreto.mcclient.contacts;

/**
 * Completion of a contacts load on the thread that started it: tells the listeners that the
 * contacts are loaded, then carries out a clean-up or reload that was requested meanwhile (a
 * clean-up wins over the reload requested with it).
 */
final class ContactsReadCallback implements Runnable {

	ContactsReadCallback(ContactsReader reader) {
	}

	@Override
	public final void run() {
		// A loader started from here waits for the lock until the finished one has let go of it.
		ContactsHandler.finishLoad();
		// Listeners are not called when the load failed and loaded stayed false.
		if (ContactsHandler.loaded) {
			ContactsHandler.notifyListeners();
		}
		// Nothing pending happens unless reloadPending is set; with both flags set only cleanUp
		// runs and both flags are cleared, with reloadPending alone reloadContacts runs.
		if (ContactsHandler.reloadPending) {
			ContactsHandler.reloadPending = false;
			if (ContactsHandler.cleanUpPending) {
				ContactsHandler.cleanUpPending = false;
				ContactsHandler.cleanUp();
			} else {
				ContactsHandler.reloadContacts();
			}
		}
	}
}
