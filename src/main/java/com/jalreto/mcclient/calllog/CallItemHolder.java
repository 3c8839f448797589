/*
 * A plain holder with no behaviour; its fields are set and read by the call history list code of
 * this package.
 */
package com.jalreto.mcclient.calllog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a call history row.
 */
final class CallItemHolder {
	TextView date;
	TextView label;
	TextView number;
	TextView line1;
	ImageView callTypeIcon;
	View callIcon;
}
