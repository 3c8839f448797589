/*
 * Records when the current call was connected and tells the registered SipEventListeners about it.
 * prepare sets the time and tells everyone 0; a listener that registers later is told how long the
 * call has lasted; reset clears the time without telling anyone.
 */
package com.jalreto.mcclient.service;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the call screens when the call got connected, so that their timers show the time spent
 * in the call even when a screen comes up later.
 */
public final class ServiceInitializer {
	private static ServiceInitializer instance;
	/**
	 * Copy-on-write, so prepare iterates a snapshot and registering or unregistering during it
	 * does not disturb the loop.
	 */
	private static final List<SipEventListener> listeners = new CopyOnWriteArrayList<SipEventListener>();
	/** elapsedRealtime of the connect, 0 while no call is connected. */
	private static long connectedAt = 0;

	private ServiceInitializer() {
	}

	public static synchronized ServiceInitializer getInstance() {
		if (instance == null) {
			instance = new ServiceInitializer();
		}
		return instance;
	}

	public static void register(SipEventListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
			// The time is read once, so the check and the subtraction use the same value. For
			// example, a connect at 10000 ms and a register at 13500 ms tell the listener 3500.
			long since = connectedAt;
			if (since > 0) {
				listener.onCallConnected(SystemClock.elapsedRealtime() - since);
			}
		}
	}

	public static void unregister(SipEventListener listener) {
		listeners.remove(listener);
	}

	/** A call got connected. */
	static void prepare() {
		connectedAt = SystemClock.elapsedRealtime();
		for (SipEventListener l : listeners) {
			// Listeners present at the moment of connect get 0 elapsed milliseconds.
			l.onCallConnected(0);
		}
	}

	/** The call is over. */
	static void reset() {
		connectedAt = 0;
	}
}
