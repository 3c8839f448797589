/*
 * OK button of the wrong PIN notice: it dismisses the notice and posts the same PinDialogTask
 * again, reached through the redirect thread and its PinOkListener.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.DialogInterface;

/**
 * After the wrong PIN notice the PIN is asked again.
 */
final class WrongPinOkListener implements DialogInterface.OnClickListener {

    final WrongPinDialogTask task;

    WrongPinOkListener(WrongPinDialogTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        PinDialogTask pinDialog = task.thread.task.dialogTask;
        pinDialog.owner.uiHandler.post(pinDialog);
    }
}
