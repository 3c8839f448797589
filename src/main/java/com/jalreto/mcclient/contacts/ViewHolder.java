/*
 * Plain holder for the label, flag and presence views of one contact list row.
 */
package com.jalreto.mcclient.contacts;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a contact list row.
 */
final class ViewHolder {
	TextView labelView;
	ImageView flagView;
	ImageView presenceView;
}
