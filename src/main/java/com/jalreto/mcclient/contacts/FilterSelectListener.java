package com.jalreto.mcclient.contacts;

import android.content.DialogInterface;

/**
 * A row of the filter dialog was chosen: its filter is applied and remembered.
 */
final class FilterSelectListener implements DialogInterface.OnClickListener {
	/**
	 * Maps dialog rows to filter options; options[which] is used directly, so the array must
	 * follow the dialog's row order.
	 */
	final ContactsFragment fragment;
	final int[] options;

	FilterSelectListener(ContactsFragment fragment, int[] options) {
		this.fragment = fragment;
		this.options = options;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		fragment.applyFilterOption(options[which]);
		// The choice is applied first and then saved, so the stored preferences match what is
		// shown.
		fragment.saveSearchPrefs();
		dialog.dismiss();
	}
}
