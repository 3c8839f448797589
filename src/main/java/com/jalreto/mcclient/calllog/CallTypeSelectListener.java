/*
 * which is used both as the index into callTypeNames and as the stored callTypeIndex, so the
 * dialog rows must stay in the order of callTypeNames. The list is refreshed before the dialog
 * closes.
 */
package com.jalreto.mcclient.calllog;

import android.content.DialogInterface;

/**
 * A call type was chosen (a row of history_types: all, incoming, outgoing, missed): the list
 * shows the calls of that type.
 */
final class CallTypeSelectListener implements DialogInterface.OnClickListener {
	final CallHistoryFragment fragment;

	CallTypeSelectListener(CallHistoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		fragment.callTypeIndex = which;
		fragment.callTypeText.setText(fragment.callTypeNames[which]);
		fragment.refreshList(false);
		dialog.dismiss();
	}
}
