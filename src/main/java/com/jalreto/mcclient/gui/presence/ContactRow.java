/*
 * Plain field holder with no logic; the list fills and reads its fields directly.
 */
package com.jalreto.mcclient.gui.presence;

import android.graphics.drawable.Drawable;

/**
 * What a row of the conversations list shows, cached per peer.
 */
final class ContactRow {
	String name;
	Drawable image;
	int presence;
	String text;
	String time;
}
