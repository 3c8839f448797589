package com.jalreto.mcclient.gui.call;

import android.content.DialogInterface;

/**
 * "Yes" of the call waiting dialog: answers the waiting call.
 */
final class CallWaitingAnswerListener implements DialogInterface.OnClickListener {

    final CallCard callCard;

    CallWaitingAnswerListener(CallCard cc) {
        callCard = cc;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        callCard.serviceWrapper.answerCall2();
        dialog.dismiss();
    }
}
