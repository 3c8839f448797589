/*
 * The Hashtable is raw, so its entry types are not checked at compile time.
 */
package com.jalreto.mcclient.headers;

import java.util.Hashtable;

/**
 * Supplies extra headers (name to value) that SipStackHelper adds to every request it sends.
 */
public interface SipHeaderCustomizer {

	Hashtable getHeaders();
}
