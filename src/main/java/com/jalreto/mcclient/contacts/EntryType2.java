package com.jalreto.mcclient.contacts;

/**
 * Kind of a contact card row.
 */
enum EntryType2 {
	HEADER, TEL, IM, URL
}
