package com.jalreto.mcclient.service;

/**
 * Call events for the call screen, handed out by ServiceInitializer.
 */
public interface SipEventListener {
	/** 1 answer, 2 reject. */
	void onCallAction(int action);

	/** The call is connected since elapsedMs milliseconds. */
	void onCallConnected(long elapsedMs);
}
