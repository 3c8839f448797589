package com.jalreto.stack.gov.nist.core;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * Switches for the diagnostic log lines of the stack and its callers.
 */
public final class DebugFlags {

	/** Debug log lines are written. */
	public static boolean enabled = true;

	/** Per-packet (media) trace lines are written as well. */
	public static boolean verbose = false;

	private DebugFlags() {
	}
}
