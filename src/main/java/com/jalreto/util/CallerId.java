/*
 * Mutable record of one call's peer. Only direction is final and is set once by a constructor;
 * number, name, uri and the two flags can all be changed after construction.
 */
package com.jalreto.util;

/**
 * The peer of one call: direction, number, display name and SIP URI, whether the INVITE carried
 * an SDP offer, and whether the caller id is withheld (CLIR).
 */
public final class CallerId {

	public final CallDirection direction;
	public String number;
	public String name;
	public String uri;
	public boolean sdpOffered;
	public boolean withheld;

	public CallerId(CallDirection direction, String number, String name) {
		// Leaves uri null. sdpOffered and withheld start false, as Java defaults boolean fields.
		this(direction, number, name, null);
	}

	public CallerId(CallDirection direction, String number, String name, String uri) {
		this.direction = direction;
		this.number = number;
		this.name = name;
		this.uri = uri;
	}

}
