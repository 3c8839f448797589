/*
 * The ordinal is the message code, so reordering or inserting constants changes every code after
 * that point.
 */
package com.jalreto.RadioManager.Service;

/**
 * The network events NetworkManagerService queues to NetworkEventHandler (ordinal = message code).
 */
enum NetworkEventType {
	STATE_RESULT_AVAILABLE,
	REQUEST_NETWORK_STATUS,
	CONNECTIVITY_LOST,
	NETWORK_TYPE_CHANGED,
	WIFI_NETWORK_CHANGED,
	ROAMING_STATE_CHANGED
}
