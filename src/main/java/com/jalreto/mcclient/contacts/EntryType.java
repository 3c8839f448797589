/*
 * The type decides handling elsewhere: FOOTER rows always pass the filter and open the next page,
 * EMPTY slots are skipped by the favourites lookups.
 */
package com.jalreto.mcclient.contacts;

/**
 * Kind of a Contact: a local address book contact, a temporary contact for an unknown address, a
 * favourite, a corporate directory result, the "show more" row under the directory results, or
 * an empty favourite slot.
 */
public enum EntryType {
	LOCAL, TEMP, FAVORITE, CORPORATE, FOOTER, EMPTY
}
