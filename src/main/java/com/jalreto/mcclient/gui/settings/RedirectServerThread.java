/*
 * Runs the redirect-server lookup off the UI thread for a PIN entered in the OTA dialog and acts
 * on the reply. An empty reply restarts the flow, and two fixed reply strings report a bad PIN.
 * Any other reply is stored and downloaded as the OTA URL.
 */
package com.jalreto.mcclient.gui.settings;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

	/**
	 * Network operations done in a different thread
	 * 
	 */
	final class RedirectServerThread extends Thread {

		final PinOkListener task;

		RedirectServerThread(final PinOkListener task, final String threadName) {
			super(threadName);
			this.task = task;
		}

		@Override
		public final void run() {
			// contact redirect server with the entered PIN and get the url for
			// download
			task.response = task.dialogTask.owner.getOtaUrlFromPin(task.enteredText, task.dialogTask.pinText, task.dialogTask.hint);
			// No reply: fall back to doOtaDownload3 with the PIN dialog's retry flag.
			if (AppUtils.isEmpty(task.response)) {
				AppUtils.log("OtaDownloadHelper", "useRedirectServer(): getting ota url from server failed!", LogLevel.WARNING);
				task.dialogTask.owner.doOtaDownload3(task.dialogTask.owner.context, task.dialogTask.retry);
			} else {
				// Replies are compared case-insensitively; PIN-CLOSE only shows a message and does
				// not prompt again.
				if ("PIN-CLOSE".equalsIgnoreCase(task.response)) {
					AppUtils.showMessage(task.dialogTask.owner.context, task.dialogTask.owner.context.getResources().getString(R.string.redirect_server_wrong_pin) + "! ", task.dialogTask.owner.uiHandler);
				} else if ("WRONG-PIN".equalsIgnoreCase(task.response)) {
					// Dialogs must be built on the UI thread, so WRONG-PIN is handed to uiHandler
					// instead of being shown from this thread.
					task.dialogTask.owner.uiHandler.post(new WrongPinDialogTask(this));
				} else {
					// Any other reply is taken as the URL. It is saved before the download starts,
					// and an exception from either step is logged, not rethrown.
					try {
						if (AppUtils.isRedirectServerFlagNeeded()) {
							ClientSettings.setAastraRedirectServerUsed(true);
						}
						SettingsStore.setOtaUrl(task.dialogTask.owner.context, task.response);
						task.dialogTask.owner.downloadFromUrl(task.response);
					} catch (Exception e) {
						AppUtils.logException("OtaDownloadHelper", e);
					}
				}
			}
		}
	}
