package com.jalreto.compat.javax.microedition.io;

import java.io.IOException;

/**
 * Small replacement of the maker's missing SIP library, handing the work to JAIN-SIP (javax.sip:android-jain-sip-ri).
 * Thrown when a connection can not be opened (GCF's ConnectionNotFoundException).
 */
public class ConnectionNotFoundException extends IOException {

	/**
	 * Only the message constructor is declared here, while GCF's ConnectionNotFoundException also
	 * has one taking no arguments.
	 */
	public ConnectionNotFoundException(String message) {
		super(message);
	}
}
