/*
 * Click handler of the call type dialog. It turns the clicked row into an option code through
 * service.dialOptionIndexes. Option 5 copies the number to the clipboard; any other option sets
 * the static preselection, dials, and closes the given activity.
 */
package com.jalreto.mcclient.service;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The user's choice in the call type selector: the rows of R.array.call_type_preselection
 * (0 automatic, 1 callback, 2 call-through, 3 direct mobile call, 4 anonymous) and 5 copy the
 * number. A call is placed with the chosen type as the preselection for this one call.
 */
final class CallTypeDialogListener implements DialogInterface.OnClickListener {
	/** Call type preselection of each row. */
	private static final int[] PRESELECTION = { SipService.NO_PRESELECTION, SipService.CALL_TYPE_HTTPS_CALLBACK,
			SipService.CALL_TYPE_CALLTHROUGH, SipService.CALL_TYPE_DIRECT_CELLULAR, SipService.PRE_ANONYMOUS };
	/**
	 * PRESELECTION has entries only for options 0 to 4, so this option is handled before the array
	 * lookup.
	 */
	private static final int COPY_TO_CLIPBOARD = 5;

	private final SipService service;
	private final Context context;
	private final String number;
	private final Activity activity;

	CallTypeDialogListener(SipService service, Context context, String number, Activity activity) {
		this.service = service;
		this.context = context;
		this.number = number;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Translates the visible row into an option code. With dialOptionIndexes {0, 2, 5}, for
		// example, the second row gives 2 (call-through) and the third gives copy.
		int option = service.dialOptionIndexes[which];
		if (option == COPY_TO_CLIPBOARD) {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// The number serves as both the clip label and its text; nothing is dialled.
			clipboard.setPrimaryClip(ClipData.newPlainText(number, number));
			return;
		}
		// Must be set before makeCall, which places the call with this preselection.
		SipService.callTypePreselection = PRESELECTION[option];
		service.makeCall(number);
		if (activity != null) {
			// With a null activity there is nothing to close.
			activity.finish();
		}
	}
}
