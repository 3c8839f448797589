/*
 * Makes the fragment's search progress bar visible when a directory search begins.
 */
package com.jalreto.mcclient.contacts;

import android.view.View;

/**
 * Shows the progress bar of a starting directory search.
 */
final class SearchStartTask implements Runnable {
	final ContactsFragment fragment;

	SearchStartTask(ContactsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void run() {
		fragment.searchProgress.setVisibility(View.VISIBLE);
	}
}
