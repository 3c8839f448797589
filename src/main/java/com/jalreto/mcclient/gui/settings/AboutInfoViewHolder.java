/*
 * Keeps the title and summary text views of one about screen row.
 */
package com.jalreto.mcclient.gui.settings;

import android.widget.TextView;

/**
 * The views of one about screen row.
 */
final class AboutInfoViewHolder {
	TextView title;
	TextView summary;
}
