/*
 * Pair of names for one raw contact, fixed at construction.
 */
package com.jalreto.mcclient.contacts;

/**
 * Name of a raw contact, as ContactsHandler reads it: the shown name and the family name.
 */
final class NameEntry {
	final String fullName;
	/**
	 * The family name, kept next to the full display name.
	 */
	final String shortName;

	NameEntry(String fullName, String shortName) {
		this.fullName = fullName;
		this.shortName = shortName;
	}
}
