/*
 * Names the two lists of ContactChangeNotifier that listener callbacks report on.
 */
package com.jalreto.mcclient.contacts;

/**
 * The lists of the favourites store: the favourite slots and the favourites whose presence is
 * watched.
 */
public enum ContactChange {
	FAVORITES, FAVORITES_PRESENCE
}
