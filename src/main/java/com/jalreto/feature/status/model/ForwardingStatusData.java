/*
 * Holds only the last status text, in one static field shared by the whole process. The private
 * constructor keeps the class from being instantiated.
 */
package com.jalreto.feature.status.model;

/**
 * The call-forwarding state the PBX reports (X-HPMC-CFW-Status of REGISTER and INVITE answers):
 * tells whether it changed since the last report, so the features are reloaded only then.
 */
public final class ForwardingStatusData {

	private static String lastStatus = null;

	private ForwardingStatusData() {
	}

	/**
	 * Whether the status text differs from the one received before.
	 */
	public static synchronized boolean isChanged(String status) {
		// Null is a value of its own: null after null is unchanged, while "x" followed by null is
		// a change.
		boolean changed = (status == null) ? (lastStatus != null) : !status.equals(lastStatus);
		lastStatus = status;
		return changed;
	}
}
