package com.jalreto.mcclient.service.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.RemoteException;

import com.jalreto.mcclient.gui.ServiceReadyListener;
import com.jalreto.mcclient.gui.SipServiceWrapper;
import com.jalreto.mcclient.service.CallActionListener;
import com.jalreto.util.AppUtils;

/**
 * A simple wrapper activity to display a progress dialog.
 * 
 */
public class FmcProgressDialog extends Activity implements ServiceReadyListener {

	/** Extra parameter: text to display on this dialog */
	public static final String EXTRA_TEXT = "com.jalreto.mcclient.service.ui.FmcProgressDialog.EXTRA_TEXT";
	public static final String EXTRA_TITLE = "com.jalreto.mcclient.service.ui.FmcProgressDialog.EXTRA_TITLE";

	private static final String TAG = "FmcProgressDialog";

	// the connection to the SIP service
	protected SipServiceWrapper helper;
	
	private String title;
	private String text;
	private ProgressDialog progressDialog;

	/**
	 * Dismisses the dialog only if it is showing, so calling this twice is harmless.
	 */
	final void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	protected final CallActionListener serviceCallback = new ServiceCallbackAdapter(
			this);

	/**
	 * Runs once the service connection is up; an inactive service is reported to the callback as
	 * state 8.
	 */
	@Override
	public final void onServiceBound() {
		try {
			if (!helper.getService().isRunning()) {
				// the service is not active: pass state 8 to the callback
				serviceCallback.onStateChanged(8, "");
			}
		} catch (RemoteException rem) {
			AppUtils.logException(TAG, rem);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.helper = new SipServiceWrapper(this, serviceCallback,
				this);
	}

	/**
	 * Disconnect failures are only logged, so the dialog is still dismissed and super.onDestroy()
	 * still runs.
	 */
	@Override
	protected void onDestroy() {
		// release the service connection
		try {
			helper.disconnect();
		} catch (Exception e) {
			AppUtils.logException(TAG, e);
		}
		// hide the dialog
		dismissProgress();
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Requires intent extras. Without them getExtras() returns null and this throws.
		this.text = getIntent().getExtras().getString(EXTRA_TEXT);
		this.title = getIntent().getExtras().getString(EXTRA_TITLE);
		// Indeterminate and not cancelable, so it stays until dismissProgress() or onDestroy().
		progressDialog = ProgressDialog.show(this, this.title, this.text, true, false);
	}

}
