/*
 * An immutable row of the app's call history table, built by CallHistoryRegistry.getEntries() from
 * cursor columns in table order. id is the row's _id and date is read as a long.
 */
package com.jalreto.mcclient.calllog;

/**
 * One call of the call history. callType takes the values of CallLog.Calls.*_TYPE (1 incoming,
 * 2 outgoing, 3 missed); duration is in seconds; unread marks a missed call not yet seen.
 */
final class CallLogEntry {
	final long id;
	final String number;
	final String name;
	final long date;
	final int duration;
	final int callType;
	final int phoneType;
	final boolean unread;

	CallLogEntry(long id, String number, String name, long date, int duration, int callType, int phoneType, boolean unread) {
		this.id = id;
		this.number = number;
		this.name = name;
		this.date = date;
		this.duration = duration;
		this.callType = callType;
		this.phoneType = phoneType;
		this.unread = unread;
	}
}
