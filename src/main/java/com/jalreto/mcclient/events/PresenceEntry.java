/*
 * Tracks one watched URI for one contact, with an integer state that starts at 0 and is replaced
 * as states arrive.
 */
package com.jalreto.mcclient.events;

/**
 * The presence state of one watched URI for one contact; 0 until a state is received.
 */
final class PresenceEntry {

	private final String uri;

	private final long contactId;

	/**
	 * Starts at 0 and stays there until setState.
	 */
	private int state;

	PresenceEntry(String uri, long contactId) {
		this.uri = uri;
		this.contactId = contactId;
	}

	String getUri() {
		return uri;
	}

	long getContactId() {
		return contactId;
	}

	int getState() {
		return state;
	}

	void setState(int state) {
		this.state = state;
	}

	/** Same URI for the same contact (buddy list lookups). */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof PresenceEntry)) {
			return false;
		}
		PresenceEntry entry = (PresenceEntry) other;
		// State is left out, so an entry is found again whatever its current state.
		return contactId == entry.contactId && uri.equals(entry.uri);
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals, so equal entries hash alike; for example, contact
		// id 7 adds 7 to 31 times the URI's hash.
		return uri.hashCode() * 31 + (int) contactId;
	}
}
