/*
 * Shows a non-cancelable "Wrong Pin!" message with a single OK button handled by
 * WrongPinOkListener. RedirectServerThread posts it through the helper's uiHandler after a
 * WRONG-PIN reply.
 */
package com.jalreto.mcclient.gui.settings;

import android.app.AlertDialog;

import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

final class WrongPinDialogTask implements Runnable {
    final RedirectServerThread thread;

    WrongPinDialogTask(final RedirectServerThread thread) {
        this.thread = thread;
    }

    @Override
    public final void run() {
        // Uses the PIN dialog's context, reached through the thread and its listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.thread.task.dialogTask.context);
        builder.setMessage("Wrong Pin!");
        // The only button is the negative one, labelled OK; because the dialog is not cancelable,
        // the user must press it.
        builder.setCancelable(false).setNegativeButton(R.string.dialog_ok, new WrongPinOkListener(this));
        try {
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            AppUtils.logException("OtaDownloadHelper", e);
        }
    }
}
