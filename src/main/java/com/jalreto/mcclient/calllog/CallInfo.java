/*
 * A mutable holder filled and updated by its creator. ringing starts true and logType starts
 * NORMAL, so an incoming call counts as missed until ringing is cleared. The one-argument
 * constructor builds an outgoing call with no id, start time or display name.
 */
package com.jalreto.mcclient.calllog;

import java.util.Date;

/**
 * One call as the service follows it, for the call history: a call is ringing until it is
 * answered, when it gets its start time.
 */
public final class CallInfo {
	/** PBX call id, null when the PBX gave none. */
	public String uuid;
	/** When the call was answered; null while it was not. */
	public Date startTime;
	public String number;
	public String displayName;
	public boolean outgoing;
	/** The PBX calls back for a call the user asked for. */
	public boolean callReverse;
	public boolean ringing = true;
	public CallLogType logType = CallLogType.NORMAL;

	public CallInfo(String uuid, Date startTime, String number, String displayName, boolean outgoing) {
		this.uuid = uuid;
		this.startTime = startTime;
		this.number = number;
		this.displayName = displayName;
		this.outgoing = outgoing;
	}

	public CallInfo(String uuid, Date startTime, String number, String displayName, boolean outgoing, boolean callReverse) {
		this(uuid, startTime, number, displayName, outgoing);
		this.callReverse = callReverse;
	}

	/** An outgoing call to the number. */
	public CallInfo(String number) {
		this(null, null, number, null, true);
	}

	/** An incoming call that ended while still ringing. */
	public final boolean isMissed() {
		// Outgoing calls are never missed, even when unanswered. An incoming call whose ringing is
		// still true is missed.
		return !outgoing && ringing;
	}
}
