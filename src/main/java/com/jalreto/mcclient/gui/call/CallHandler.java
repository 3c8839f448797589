/*
 * Dispatches posted messages by their what value on the thread the handler was created on. State
 * changes and snapshots go straight to the card's update methods, while audio events show or hide
 * the bad-quality button and may open its dialog. CallStateHandler posts the state and snapshot
 * messages.
 */
package com.jalreto.mcclient.gui.call;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.jalreto.mcclient.media.JitterMonitor;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.callstatus.CallSnapshot;

/**
 * Brings the events of the service and of the audio to the call card's UI thread:
 * message 1 = SIP/call state (arg1), 2 = audio quality event (arg1, JitterMonitor.EVENT_*),
 * 3 = call snapshot (obj).
 */
final class CallHandler extends Handler {

    static final int MSG_SIP_STATE = 1;
    static final int MSG_AUDIO_EVENT = 2;
    static final int MSG_CALL_SNAPSHOT = 3;

    final CallCard callCard;

    CallHandler(CallCard cc) {
        // The no-argument Handler binds to the Looper of the creating thread, so the card must
        // create this handler on its UI thread.
        super();
        callCard = cc;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_SIP_STATE:
            callCard.updateViewFromSipState(msg.arg1);
            break;
        case MSG_AUDIO_EVENT:
            // The warning is offered only for a connected VoIP call (not GSM, callback or after a
            // handover to GSM).
            if (msg.arg1 == JitterMonitor.EVENT_POOR_QUALITY
                    && CallCard.viewState == CallViewState.IN_CALL && SipService.isSipCallActive()
                    && CallCard.callType != CallCard.CALL_TYPE_GSM && CallCard.callType != CallCard.CALL_TYPE_CALLBACK
                    && CallCard.callType != 4) {
                callCard.badQualityButton.setVisibility(View.VISIBLE);
                // Only one dialog is open at a time: when currentDialog is already set, the button
                // still appears but no new dialog opens.
                if (callCard.currentDialog == null) {
                    callCard.showBadCallQualityDialog();
                }
            } else if (msg.arg1 == JitterMonitor.EVENT_GOOD_QUALITY) {
                callCard.badQualityButton.setVisibility(View.GONE);
            }
            break;
        case MSG_CALL_SNAPSHOT:
            callCard.updateViewFromCallSnapshot((CallSnapshot) msg.obj);
            break;
        default:
            break;
        }
    }
}
