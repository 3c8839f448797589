/*
 * A lazily created singleton holds two partial wake locks, built from the app context on first
 * use: one covering a call and one taken briefly after a registration timer is set. Neither lock
 * is reference counted, so repeated acquires do not stack and one release frees the lock. Every
 * method synchronizes on the instance. shutdown releases both locks and drops them, so the next
 * use creates fresh ones.
 */
package com.jalreto.mcclient.service;

import android.content.Context;
import android.os.PowerManager;

import com.jalreto.util.AppUtils;

/**
 * Keeps the CPU running while the client needs it with the screen off: during a call (startAlarm
 * .. stopAlarm, so the call's signalling and media go on) and for a short while after a
 * registration timer was set (refresh, so the REGISTER goes out).
 */
public final class AlarmScheduler {
	private static final String TAG = "AlarmScheduler";
	/** A call holds the CPU at most this long. */
	private static final long CALL_HOLD_MS = 4L * 60L * 60L * 1000L;
	/**
	 * Ten seconds. A further refresh() while the lock is held starts a new timeout instead of
	 * adding a second hold, because the lock is not counted.
	 */
	private static final long REFRESH_HOLD_MS = 10000L;

	private static AlarmScheduler instance;

	private PowerManager.WakeLock callLock;
	private PowerManager.WakeLock refreshLock;

	private AlarmScheduler() {
	}

	public static synchronized AlarmScheduler getInstance() {
		if (instance == null) {
			instance = new AlarmScheduler();
		}
		return instance;
	}

	private static PowerManager.WakeLock newLock(String name) {
		Context context = AppUtils.getContext();
		// Without a context this returns null. The caller then skips the acquire, and because its
		// field stays null the next call tries again.
		if (context == null) {
			return null;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MCClient:" + name);
		// Not counted: two acquires followed by one release leave the lock free, which is how the
		// start/stop and refresh pairs are meant to behave.
		lock.setReferenceCounted(false);
		return lock;
	}

	/** A call starts: hold the CPU. */
	public synchronized void startAlarm() {
		if (callLock == null) {
			callLock = newLock("call");
		}
		if (callLock != null) {
			callLock.acquire(CALL_HOLD_MS);
			Logger.debug(TAG, "call wake lock held");
		}
	}

	/** The call is answered elsewhere or over: let the CPU sleep. */
	public synchronized void stopAlarm() {
		// Skips the release when the lock was never created or its timeout has already released
		// it.
		if (callLock != null && callLock.isHeld()) {
			callLock.release();
			Logger.debug(TAG, "call wake lock released");
		}
	}

	/**
	 * Ends only the call hold; the refresh lock keeps running until its own timeout, unlike
	 * cancelAll.
	 */
	public synchronized void cancelAlarms() {
		stopAlarm();
	}

	/** A registration timer was set: hold the CPU for a few seconds so the request goes out. */
	public synchronized void refresh() {
		if (refreshLock == null) {
			refreshLock = newLock("register");
		}
		if (refreshLock != null) {
			refreshLock.acquire(REFRESH_HOLD_MS);
		}
	}

	public synchronized void cancelAll() {
		stopAlarm();
		if (refreshLock != null && refreshLock.isHeld()) {
			refreshLock.release();
		}
	}

	public synchronized void shutdown() {
		cancelAll();
		// Dropping the references makes the next startAlarm or refresh build new locks through
		// newLock.
		callLock = null;
		refreshLock = null;
	}
}
