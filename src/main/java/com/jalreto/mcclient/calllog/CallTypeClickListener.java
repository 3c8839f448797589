/*
 * Only forwards the tap to the fragment and ignores the tapped view. The fragment reference is
 * held as long as the listener is.
 */
package com.jalreto.mcclient.calllog;

import android.view.View;

/**
 * A tap on the call type row opens the call type dialog.
 */
final class CallTypeClickListener implements View.OnClickListener {
	final CallHistoryFragment fragment;

	CallTypeClickListener(CallHistoryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		fragment.showCallTypeDialog();
	}
}
