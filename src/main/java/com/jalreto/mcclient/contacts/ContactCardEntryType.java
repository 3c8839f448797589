/*
 * The four row kinds: a section header, or a phone, IM or web entry.
 */
package com.jalreto.mcclient.contacts;

/**
 * Kind of a contact card row.
 */
enum ContactCardEntryType {
	HEADER, TEL, IM, URL
}
