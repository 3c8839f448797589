/*
 * Immutable view of one Alert element, with every attribute read once in the constructor. Equality
 * and hashing go through the toString form, so two alerts with the same attribute values count as
 * one, for example in list comparisons.
 */
package com.jalreto.mcclient.service.callstatus;

import android.os.RemoteException;

import org.w3c.dom.Element;

/**
 * One &lt;Alert&gt; of a PBX NOTIFY body: a ringing call, a waiting call, a call completed elsewhere,
 * a call-reverse offer, ... Missing attributes read as "".
 */
public final class Alert {
	private final String type;
	private final String number;
	private final String name;
	private final String callId;
	private final String text;
	private final String divertingNumber;
	private final String divertingName;

	Alert(Element e) {
		type = e.getAttribute("type");
		number = e.getAttribute("number");
		name = e.getAttribute("name");
		// Without a callId attribute the number stands in for it; a present but empty callId stays
		// empty.
		callId = e.hasAttribute("callId") ? e.getAttribute("callId") : number;
		text = e.getAttribute("text");
		divertingNumber = e.getAttribute("divertingNumber");
		divertingName = e.getAttribute("divertingName");
	}

	/**
	 * The getters declare RemoteException but only return the stored fields.
	 */
	public String getType() throws RemoteException {
		return type;
	}

	public String getNumber() throws RemoteException {
		return number;
	}

	public String getName() throws RemoteException {
		return name;
	}

	public String getCallId() throws RemoteException {
		return callId;
	}

	public String getText() throws RemoteException {
		return text;
	}

	/** The call was diverted to this user: a diverting number or name is given. */
	public boolean isDiverted() throws RemoteException {
		// Example: divertingName "Reception" with no divertingNumber still counts as diverted.
		return divertingNumber.length() > 0 || divertingName.length() > 0;
	}

	public String getDivertingName() throws RemoteException {
		return divertingName;
	}

	public String getDivertingNumber() throws RemoteException {
		return divertingNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Alert)) {
			return false;
		}
		Alert a = (Alert) o;
		// Compares the text forms, which hold all seven fields in a fixed order.
		return toString().equals(a.toString());
	}

	@Override
	public int hashCode() {
		// Built from the same text as equals, so equal alerts share a hash code.
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return "Alert[" + type + "," + number + "," + name + "," + callId + "," + text + "," + divertingNumber + "," + divertingName + "]";
	}
}
