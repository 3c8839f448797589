/*
 * Shows a non-cancelable alert after an OTA download failure, asking whether to configure the
 * settings manually. Retry is always offered. The second button is Manually, or Cancel when manual
 * setup is disabled, and each listener gets this runnable to reach its owner and context.
 */
package com.jalreto.mcclient.gui.settings;

import android.app.AlertDialog;
import android.content.Context;

import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

final class OtaFailureDialogRunnable implements Runnable {

    final OtaDownloadHelper owner;
	final Context context;
	final boolean forced;

	OtaFailureDialogRunnable(OtaDownloadHelper otaDownloadHelper, Context context, boolean forced) {
	    this.owner = otaDownloadHelper;
		this.context = context;
		this.forced = forced;
	}

	@Override
	public final void run() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		String message = context.getString(R.string.ota_download_failed) + " " + context.getString(R.string.configure_ota_url_manually) + "?";
		alertBuilder.setMessage(message);
		alertBuilder.setCancelable(false);
		alertBuilder.setPositiveButton(R.string.retry, new OtaRetryClickListener(this));
		
		if (!AppUtils.isManualSetupDisabled()) {
			// Display con las dos opciones originales
			alertBuilder.setNegativeButton(R.string.manually, new OtaManualClickListener(this));
		} 
		else {
			// Solo da la opcion de Cancelar
			alertBuilder.setNegativeButton(R.string.dialog_cancel, new OtaCancelClickListener(this));
			}
		
		// A failure to build or show the alert is logged under the OtaDownloadHelper tag rather
		// than thrown to the caller.
		try {
			alertBuilder.create().show();
			} catch (Exception e) {
				AppUtils.logException("OtaDownloadHelper", e);
				}
		}
	}
