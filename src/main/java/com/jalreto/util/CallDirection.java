/*
 * Two-valued tag that CallerId carries to tell an incoming call from an outgoing one.
 */
package com.jalreto.util;

/**
 * Direction of a call, as seen from the client.
 */
public enum CallDirection {
	INCOMING,
	OUTGOING
}
