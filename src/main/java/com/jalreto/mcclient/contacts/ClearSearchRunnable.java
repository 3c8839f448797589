/*
 * Clears the two static search flags shared by all ContactsFragment instances and removes pending
 * messages with what 4 from the fragment's result handler.
 */
package com.jalreto.mcclient.contacts;

/**
 * Leaving the screen ends a directory search: its state is reset and its timeout dropped.
 */
final class ClearSearchRunnable implements Runnable {
	final ContactsFragment fragment;

	ClearSearchRunnable(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		ContactsFragment.corpSearchStarted = false;
		ContactsFragment.corpSearchPending = false;
		fragment.corpResultHandler.removeMessages(4);
	}
}
