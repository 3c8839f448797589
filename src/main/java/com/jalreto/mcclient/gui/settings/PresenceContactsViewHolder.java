/*
 * Keeps the account text and check box views of one presence contacts row.
 */
package com.jalreto.mcclient.gui.settings;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The views of one presence contacts row.
 */
final class PresenceContactsViewHolder {
	TextView accountText;
	CheckBox checkBox;
}
