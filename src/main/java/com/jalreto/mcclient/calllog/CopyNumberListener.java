/*
 * Reads the row's CallLogEntry from the view's tag, so the view must carry one when the dialog is
 * shown. The number serves as both the clip label and the clip text, and the dialog is dismissed
 * after copying.
 */
package com.jalreto.mcclient.calllog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * "Copy to clipboard" of a call history row: copies the row's number.
 */
final class CopyNumberListener implements DialogInterface.OnClickListener {
	final CallHistoryAdapter adapter;
	final View view;

	CopyNumberListener(CallHistoryAdapter adapter, View view) {
		this.adapter = adapter;
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String number = ((CallLogEntry) view.getTag()).number;
		// The clipboard service comes from the adapter's context, not from the dialog.
		ClipboardManager clipboard = (ClipboardManager) adapter.context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(number, number));
		dialog.dismiss();
	}
}
