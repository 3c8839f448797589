/*
 * Plain holder for the views of one contact card row; its fields are filled and read by code
 * elsewhere.
 */
package com.jalreto.mcclient.contacts;

import android.view.View;
import android.widget.TextView;

/**
 * Views of a contact card row.
 */
final class ContactCardViewHolder {
	TextView categoryView;
	TextView entryView;
	View headerLayout;

	ContactCardViewHolder(byte unused) {
	}
}
