package com.jalreto.mcclient.contacts;

import android.view.View;
import android.widget.TextView;

/**
 * Views of a contact card row.
 */
final class ViewHolder2 {
	TextView categoryView;
	TextView entryView;
	View headerLayout;

	ViewHolder2(byte unused) {
	}
}
