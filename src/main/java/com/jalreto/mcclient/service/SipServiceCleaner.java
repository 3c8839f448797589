/*
 * Singleton that tracks whether the running GSM call is the user's own. When a GSM call ends and
 * it was not flagged as the user's own, it schedules a call-log cleanup.
 */
package com.jalreto.mcclient.service;

import android.content.Context;

import com.jalreto.mcclient.calllog.CallLogWriter;

/**
 * After a GSM call that the client placed (call-through, ECN, feature, handover), the phone's own
 * call log holds the helper number: it is cleaned up when the call ends. The user's own GSM calls
 * (external) are left alone.
 */
final class SipServiceCleaner {
	private static SipServiceCleaner instance;

	private final CallLogWriter callLogWriter;
	/**
	 * Set by a true call, read and reset by the next false call.
	 */
	private boolean externalCall = false;

	private SipServiceCleaner(Context context) {
		callLogWriter = new CallLogWriter(context);
	}

	static synchronized SipServiceCleaner getInstance(Context context) {
		if (instance == null) {
			instance = new SipServiceCleaner(context);
		}
		return instance;
	}

	/**
	 * true: the running GSM call is the user's own. false: the GSM call is over; the call log is
	 * cleaned unless it was the user's own call.
	 */
	synchronized void setExternalCall(boolean external) {
		// Example: true then false leaves the log alone; false alone, or false after an earlier
		// false, schedules a cleanup.
		if (external) {
			externalCall = true;
		} else {
			if (!externalCall) {
				callLogWriter.scheduleCleanup();
			}
			externalCall = false;
		}
	}

	/**
	 * The next getInstance builds a new instance with a new CallLogWriter, and any external flag
	 * is lost.
	 */
	static synchronized void release() {
		instance = null;
	}
}
