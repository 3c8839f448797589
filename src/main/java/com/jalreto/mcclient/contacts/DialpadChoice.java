/*
 * Plain value of one dialpad chooser row: an id, its text and an icon, filled in by callers.
 */
package com.jalreto.mcclient.contacts;

import android.graphics.Bitmap;

/**
 * One row of the dialpad chooser.
 */
final class DialpadChoice {
	int id;
	CharSequence text;
	Bitmap icon;
}
