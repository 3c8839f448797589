/*
 * Immutable row of the LCR table, built only through parse, which splits a comma-separated line
 * into four trimmed fields. toString writes the same four fields back, so a parsed row round-trips
 * except for whitespace.
 */
package com.jalreto.util;

/**
 * One row of the LCR table (lcr.dat): "MCC,number prefix,roaming,call mode", e.g.
 * "262,0049,0,Call_Through". MCC and prefix may be "*" (any); an empty MCC applies everywhere;
 * roaming is "0" (home), "1" (roaming) or "*"; the call mode is one of LcrTable's *_MODE values.
 */
final class LcrEntry {
	final String mobileCountryCode;
	final String number;
	final String roamingCode;
	final String callMode;

	private LcrEntry(String mcc, String number, String roamingCode, String callMode) {
		this.mobileCountryCode = mcc;
		this.number = number;
		this.roamingCode = roamingCode;
		this.callMode = callMode;
	}

	/** The entry of a table row; IllegalArgumentException when the row has not four fields. */
	static LcrEntry parse(String line) {
		// The -1 limit keeps trailing empty fields, so "262,0049,0," yields four fields with the
		// last one empty, instead of three fields and a rejection.
		String[] f = line.split(",", -1);
		if (f.length != 4) {
			throw new IllegalArgumentException("LCR row needs 4 fields: " + line);
		}
		String mcc = f[0].trim();
		// A blank MCC is stored as null, and toString turns it back into an empty first field. For
		// example, " ,0049,*,X" gives a null mcc.
		return new LcrEntry(mcc.length() == 0 ? null : mcc, f[1].trim(), f[2].trim(), f[3].trim());
	}

	String getCountryCode() {
		return mobileCountryCode;
	}

	@Override
	public String toString() {
		return (mobileCountryCode == null ? "" : mobileCountryCode) + "," + number + "," + roamingCode + "," + callMode;
	}
}
