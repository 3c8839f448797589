package com.jalreto.mcclient.events;

/**
 * Receives presence changes from {@link PresenceManager}.
 */
public interface PresenceListener {

	/** The own published state changed (1 online .. 5 offline, see PresenceMapper). */
	void onPresenceChanged(int state);

	/** The presence of the given user (SIP URI) changed; null when all users may have changed. */
	void onUserChanged(String sipUri);
}
