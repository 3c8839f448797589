/*
 * No button of the call waiting dialog. It only dismisses and sends nothing to the PBX, so the
 * current call is untouched.
 */
package com.jalreto.mcclient.gui.call;

import android.content.DialogInterface;

/**
 * "No" of the call waiting dialog: the current call goes on; the waiting call is left to the PBX,
 * which keeps it ringing until the caller gives up or is diverted.
 */
final class CallWaitingDeclineListener implements DialogInterface.OnClickListener {

    final CallCard callCard;

    CallWaitingDeclineListener(CallCard cc) {
        callCard = cc;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
