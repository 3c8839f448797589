/*
 * Shows a short "connecting" toast when run and keeps a reference to it so dismiss can cancel it.
 * Both methods take the class lock.
 */
package com.jalreto.mcclient.service.ui;

import android.content.Context;
import android.widget.Toast;

import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

/**
 * The notice shown while the connection to the SIP server is being opened ("Connecting..."). It
 * is run on the UI thread (UiEventDispatcher) and dismissed once the connection is open.
 */
public final class ConnectionNotice implements Runnable {

	private static Toast toast;

	@Override
	public final void run() {
		Context context = AppUtils.getContext();
		if (context != null) {
			// The same lock as the static synchronized dismiss, so a dismiss cannot run while the
			// toast is being created and shown.
			synchronized (ConnectionNotice.class) {
				// Only the newest toast is kept, so dismiss cancels that one.
				toast = Toast.makeText(context, R.string.connecting, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	public static synchronized void dismiss() {
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
	}
}
