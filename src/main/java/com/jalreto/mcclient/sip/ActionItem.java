/*
 * Immutable pair of an action code and its parameters, queued for the SIP worker.
 */
package com.jalreto.mcclient.sip;

import java.util.Hashtable;

/**
 * One job for the SIP worker thread: the action code that SipStackHelper.run() switches on and
 * the parameters the queueing method stored for it.
 */
final class ActionItem {

	final int actionId;

	/**
	 * A raw Hashtable, so it can hold neither null keys nor null values.
	 */
	final Hashtable params;

	ActionItem(int actionId, Hashtable params) {
		this.actionId = actionId;
		this.params = params;
	}
}
