/*
 * reset() is called synchronously on the inserting thread after each insert.
 */
package com.jalreto.mcclient.calllog;

/**
 * Told by CallHistoryRegistry when a call was added.
 */
public interface RefreshListener {
	void reset();
}
