/*
 * Turns an own presence state code into PIDF basic status, RPID activity and note, then queues a
 * SIP PUBLISH through SipService. The entity tag from the last successful response, supplied
 * through setEntityTag, goes into each following publish, and a remove publish clears it so the
 * next publish starts a new publication.
 */
package com.jalreto.mcclient.events;

import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.sip.SipMessage;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;

/**
 * Publishes the own presence state with SIP PUBLISH (SipService.presenceSender). The state
 * (1 online, 2 away, 3 do not disturb, 4 unavailable, 5 offline) goes out as the PIDF basic
 * status, RPID activity and note that the incoming NOTIFYs are read back with.
 */
public final class PresencePublisher {

	private static final String TAG = "PresencePublisher";

	/** The entity tag of the current publication (SIP-ETag of the last 2xx), null if none. */
	private String entityTag;

	/** Publishes the state; the response listener reports back to PresenceManager. */
	public final void sendPresenceState(int state, String user) {
		// Only state 5 is closed; every other value, including out-of-range ones, publishes open.
		String basic = state == 5 ? "closed" : "open";
		String activity;
		String note;
		switch (state) {
		case 2:
			activity = "away";
			note = "away";
			break;
		case 3:
			activity = "dnd";
			note = "do not disturb";
			break;
		case 4:
			activity = "xa";
			note = "unavailable";
			break;
		case 5:
			activity = "unknown";
			note = "offline";
			break;
		// Covers state 1 and any value outside 2 to 5, which are therefore published as online.
		default:
			activity = "unknown";
			note = "online";
			break;
		}
		// A new response listener is built from the state for every publish, and it is never a
		// remove.
		sendNotify(new SipMessage(state, 0), basic, activity, note, user, false);
	}

	/**
	 * Sends the PUBLISH; with remove set the publication is withdrawn (Expires 0).
	 */
	public final void sendNotify(SipClientConnectionListener listener, String basic,
			String activity, String note, String user, boolean remove) {
		Logger.info(TAG, "publish " + basic + "/" + activity + " for " + user + (remove ? " (remove)" : ""));
		SipService service = SipService.getInstance();
		// The current entity tag goes with the request; it is null until a successful response has
		// supplied one.
		service.sipStackHelper.queuePublish(service.registrationStateMachine, listener, basic, activity,
				note, entityTag, remove);
		// Cleared once the remove is queued, so the next publish carries no tag and starts afresh.
		if (remove) {
			entityTag = null;
		}
	}

	/** Called with the SIP-ETag of a successful PUBLISH response. */
	public final void setEntityTag(String entityTag) {
		this.entityTag = entityTag;
	}
}
