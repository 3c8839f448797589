/*
 * Collects one raw contact's phone numbers keyed by number, so a number appears once with one
 * type.
 */
package com.jalreto.mcclient.contacts;

import java.util.HashMap;
import java.util.Map;

/**
 * Phone numbers of a raw contact, as ContactsHandler reads them: number to phone type.
 */
final class NumberEntry {
	final Map numbers = new HashMap();

	/** Adds the numbers of another raw contact of the same contact. */
	static void mergeWith(NumberEntry into, NumberEntry from) {
		// putAll copies every entry; a number present in both keeps the type from from.
		into.numbers.putAll(from.numbers);
	}
}
