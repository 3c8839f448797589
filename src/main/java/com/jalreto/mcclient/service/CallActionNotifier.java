/*
 * Sends service events to a copy-on-write list of listeners and wraps each callback, so a listener
 * that throws does not stop the others from being called. notifyCallState also keeps
 * registeredSince up to date from the state codes that pass through it.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.service.callstatus.CallSnapshot;
import com.jalreto.mcclient.service.ui.Notifier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the service's events to the user interface callbacks (the Notifier, the screens,
 * presence). A listener that throws is logged and skipped.
 */
final class CallActionNotifier {
	private static final String TAG = "CallActionNotifier";

	/**
	 * Iteration works on a snapshot, so a listener may add or remove listeners during a broadcast
	 * without a ConcurrentModificationException, and the current broadcast is unaffected.
	 */
	private final List<CallActionListener> listeners = new CopyOnWriteArrayList<CallActionListener>();
	/** When the client got registered (ms), 0 while it is not. */
	private volatile long registeredSince = 0;

	final void addListener(CallActionListener listener) {
		// A null listener or one already in the list is ignored, so onReset reaches each listener
		// once, and only the newly added one.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
			try {
				listener.onReset();
			} catch (Exception e) {
				Logger.logException(TAG, e);
			}
		}
	}

	final void removeListener(CallActionListener listener) {
		listeners.remove(listener);
	}

	final void addNotifier(Notifier notifier) {
		addListener(notifier);
	}

	final void removeNotifier(Notifier notifier) {
		removeListener(notifier);
	}

	final void notifyCallState(int state, String text) {
		// Codes 2 and 14 start the registered period, but only while the value is 0, so the first
		// time is kept. Codes 0, 3, 5, 16 and 20 clear it, and other codes leave it alone.
		// Example: 2 at t=1000, then 14 at t=5000, keeps 1000; a following 3 sets 0.
		if (state == 2 || state == 14) {
			if (registeredSince == 0) {
				registeredSince = System.currentTimeMillis();
			}
		} else if (state == 0 || state == 3 || state == 5 || state == 16 || state == 20) {
			registeredSince = 0;
		}
		// Listeners run after the timestamp update, so getRegisteredSince inside onStateChanged
		// already returns the new value.
		for (CallActionListener l : listeners) {
			try {
				l.onStateChanged(state, text);
			} catch (Exception e) {
				Logger.logException(TAG, e);
			}
		}
	}

	final void notifyFeature(String text) {
		for (CallActionListener l : listeners) {
			try {
				l.onText(text);
			} catch (Exception e) {
				Logger.logException(TAG, e);
			}
		}
	}

	final void onCallState(CallSnapshot snapshot) {
		for (CallActionListener l : listeners) {
			try {
				l.onEvent(snapshot);
			} catch (Exception e) {
				Logger.logException(TAG, e);
			}
		}
	}

	final void showTrialExpired() {
		for (CallActionListener l : listeners) {
			try {
				l.onClear();
			} catch (Exception e) {
				Logger.logException(TAG, e);
			}
		}
	}

	final void showWaitIndicator() {
		setWaitIndicator(true);
	}

	final void hideWaitIndicator() {
		setWaitIndicator(false);
	}

	private void setWaitIndicator(boolean shown) {
		for (CallActionListener l : listeners) {
			try {
				l.onFlag(shown);
			} catch (Exception e) {
				Logger.logException(TAG, e);
			}
		}
	}

	/**
	 * Goes through notifyCallState, so it also updates registeredSince.
	 */
	final void updateState(int state) {
		notifyCallState(state, "");
	}

	/**
	 * 0 means not registered; otherwise subtract this from System.currentTimeMillis() to get the
	 * registered time.
	 */
	final long getRegisteredSince() {
		return registeredSince;
	}

	/**
	 * Drops all listeners without notifying them; registeredSince keeps its value.
	 */
	final void release() {
		listeners.clear();
	}
}
