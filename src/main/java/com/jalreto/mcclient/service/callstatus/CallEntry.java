/*
 * Immutable view of one Call element in the PBX call state. The three flags are parsed from text
 * attributes, and equality and hashing go through the text form of all nine fields.
 */
package com.jalreto.mcclient.service.callstatus;

import android.os.RemoteException;

import org.w3c.dom.Element;

/**
 * One &lt;Call&gt; of the PBX call state (an active or a parked call). Missing attributes read as "".
 */
public final class CallEntry {
	private final String uuid;
	private final String callId;
	private final String name;
	private final String number;
	private final boolean incoming;
	private final boolean held;
	private final boolean ringing;
	private final String diversionName;
	private final String diversionNumber;

	CallEntry(Element e) {
		uuid = e.getAttribute("uuid");
		number = e.getAttribute("number");
		// A missing callId falls back to the number; a present but empty callId stays empty.
		callId = e.hasAttribute("callId") ? e.getAttribute("callId") : number;
		name = e.getAttribute("name");
		// Only "incoming" in any letter case counts as incoming; a missing or different direction
		// means outgoing.
		incoming = "incoming".equalsIgnoreCase(e.getAttribute("direction"));
		// Only "true" in any case sets a flag, so "1" or "yes" read as false, and so does a
		// missing attribute.
		held = "true".equalsIgnoreCase(e.getAttribute("held"));
		ringing = "true".equalsIgnoreCase(e.getAttribute("ringing"));
		diversionName = e.getAttribute("diversionName");
		diversionNumber = e.getAttribute("diversionNumber");
	}

	/**
	 * The getters declare RemoteException but only return the fields read in the constructor.
	 */
	public String getUuid() throws RemoteException {
		return uuid;
	}

	/** The caller's identity as the PBX sends it, e.g. "Name" &lt;sip:123@pbx&gt; or a plain number. */
	public String getCallId() throws RemoteException {
		return callId;
	}

	public String getDisplayName() throws RemoteException {
		return name;
	}

	public String getNumber() throws RemoteException {
		return number;
	}

	public boolean isIncoming() throws RemoteException {
		return incoming;
	}

	public boolean isHeld() throws RemoteException {
		return held;
	}

	public boolean isRingingNow() throws RemoteException {
		return ringing;
	}

	public String getDiversionName() throws RemoteException {
		return diversionName;
	}

	public String getDiversionNumber() throws RemoteException {
		return diversionNumber;
	}

	@Override
	public boolean equals(Object o) {
		// Two entries are equal exactly when all nine fields match, because the text form lists
		// every field.
		return (o instanceof CallEntry) && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		// hashCode and equals both depend on this layout, so a new field must be added here as
		// well.
		return "Call[" + uuid + "," + callId + "," + name + "," + number + "," + incoming + "," + held + "," + ringing
				+ "," + diversionName + "," + diversionNumber + "]";
	}
}
