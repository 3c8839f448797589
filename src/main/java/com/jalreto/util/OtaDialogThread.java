/*
 * Runs an OTA download on its own thread: it prepares a Looper for the thread, reuses or lazily
 * creates the shared AppUtils.otaAlertDialog, rebinds that dialog to the given context, and starts
 * OtaDownloadHelper with the show-dialog and force-update flags.
 */
package com.jalreto.util;

import android.content.Context;
import android.os.Looper;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.OtaDownloadHelper;
import com.jalreto.mcclient.service.ui.FmcAlertDialog;

final class OtaDialogThread extends Thread {
	final Context context;
	
	final boolean showDialog;
	
	final boolean forceUpdate;
	
	OtaDialogThread(Context context, boolean showDialog, boolean forceUpdate) {
		this.context = context;
		this.showDialog = showDialog;
		this.forceUpdate = forceUpdate;
	}

	@Override
	public final void run() {
		Looper.prepare();
		if (AppUtils.otaAlertDialog == null) {
			AppUtils.otaAlertDialog = new FmcAlertDialog(context);
			AppUtils.otaAlertDialog.setTitle(R.string.menu_ota_download);
		} 
		AppUtils.otaAlertDialog.setContext(context);
		OtaDownloadHelper otaDownloadHelper = new OtaDownloadHelper(context, AppUtils.otaAlertDialog);
	
		otaDownloadHelper.startDownload(context, showDialog, forceUpdate);
	}
}
