/*
 * The database work runs on the calling thread. The result is then posted to the main looper,
 * where the fragment's list, the static adapter and the empty view are updated together.
 */
package com.jalreto.mcclient.calllog;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Background work of the call history list. afterwards: 1 loads all calls, 2 to 4 the calls of
 * type afterwards - 1 (incoming, outgoing, missed), 10 only marks the missed calls seen, 20 deletes
 * all calls. With markRead the missed calls are marked seen after loading (they still show unseen
 * this time).
 */
final class LoadHistoryTask implements Runnable {
	private static final int MARK_READ = 10;
	private static final int CLEAR_CALLS = 20;

	final CallHistoryFragment fragment;
	final int afterwards;
	final boolean markRead;

	LoadHistoryTask(CallHistoryFragment fragment, int afterwards, boolean markRead) {
		this.fragment = fragment;
		this.afterwards = afterwards;
		this.markRead = markRead;
	}

	@Override
	public final void run() {
		// A fragment with no activity has no context for the database, so nothing at all is done.
		if (fragment.getActivity() == null) {
			return;
		}
		CallHistoryRegistry registry = CallHistoryRegistry.getInstance(fragment.getActivity());
		// Only marks calls as seen; the list is left as it is and nothing is posted.
		if (afterwards == MARK_READ) {
			registry.markMissedRead();
			return;
		}
		final List calls;
		if (afterwards == CLEAR_CALLS) {
			registry.deleteAll();
			calls = new ArrayList();
		} else {
			// For example, afterwards 4 loads type 3, the missed calls, and afterwards 1 gives 0,
			// which means all calls.
			calls = registry.getEntries(afterwards - 1);
		}
		// Runs after loading, so the rows just read still show their missed calls as unseen this
		// time.
		if (markRead) {
			registry.markMissedRead();
		}
		// An interrupted worker drops its result instead of overwriting the list.
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fragment.callLogs = calls;
				CallHistoryAdapter adapter = CallHistoryFragment.adapter;
				// The adapter is static and may not exist yet; the fragment's list and empty view
				// are updated anyway.
				if (adapter != null) {
					adapter.clear();
					adapter.addItems(calls);
				}
				fragment.updateEmptyView();
			}
		});
	}
}
