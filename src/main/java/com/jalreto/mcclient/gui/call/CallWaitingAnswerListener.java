/*
 * Yes button of the call waiting dialog. It looks up the feature by command id, applies it through
 * FeatureManager, and only then closes the dialog.
 */
package com.jalreto.mcclient.gui.call;

import android.content.DialogInterface;

import com.jalreto.util.FeatureManager;

/**
 * "Yes" of the call waiting dialog: answers the waiting call. The waiting call is held by the PBX
 * (no INVITE reaches the client during a call), so the PBX's toggle code (104) takes it in and
 * holds the current call.
 */
final class CallWaitingAnswerListener implements DialogInterface.OnClickListener {

    final CallCard callCard;

    CallWaitingAnswerListener(CallCard cc) {
        callCard = cc;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        FeatureManager.apply(FeatureManager.findFeature(104L));
        dialog.dismiss();
    }
}
