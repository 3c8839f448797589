/*
 * Value of one contact card row: its kind, an optional header label resource and the shown text,
 * all fixed when the row is built.
 */
package com.jalreto.mcclient.contacts;

/**
 * One row of the contact card: a header (label resource and/or text) or a number, IM address or
 * web address.
 */
final class ContactCardEntry {
	final ContactCardEntryType type;
	/** String resource of a header, 0 for none. */
	final int labelRes;
	/**
	 * The shown text: header text, phone number, IM address or web address, depending on type.
	 */
	final String value;

	ContactCardEntry(ContactCardFragment fragment, ContactCardEntryType type, int labelRes, String value, byte unused) {
		this.type = type;
		this.labelRes = labelRes;
		this.value = value;
	}
}
