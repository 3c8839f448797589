/*
 * Implements the service's CallActionListener for the call card. State changes and call snapshots
 * are wrapped in Messages to the card's CallHandler, so the view is touched only on that handler's
 * thread. The other callbacks do nothing, and asBinder returns null.
 */
package com.jalreto.mcclient.gui.call;

import android.os.IBinder;
import android.os.Message;

import com.jalreto.mcclient.service.CallActionListener;
import com.jalreto.mcclient.service.callstatus.CallSnapshot;

/**
 * The call card's listener on the service: hands the registration and call states and the PBX's
 * call state to the card's UI thread (CallHandler), where the view is redrawn.
 */
final class CallStateHandler implements CallActionListener {

    final CallCard callCard;

    CallStateHandler(CallCard cc) {
        callCard = cc;
    }

    @Override
    public final void onStateChanged(int state, String text) {
        // The text is dropped; only the state number reaches CallHandler, as arg1.
        post(CallHandler.MSG_SIP_STATE, state, null);
    }

    @Override
    public final void onEvent(CallSnapshot snapshot) {
        post(CallHandler.MSG_CALL_SNAPSHOT, 0, snapshot);
    }

    /**
     * Nothing to show on the call card: it learns the registration from the states that follow.
     */
    @Override
    public final void onReset() {
    }

    @Override
    public final void onFlag(boolean flag) {
    }

    @Override
    public final void onText(String text) {
    }

    @Override
    public final void onClear() {
    }

    @Override
    public final IBinder asBinder() {
        return null;
    }

    private void post(int what, int arg1, Object payload) {
        // When the card has no handler set, the event is dropped, not queued.
        if (callCard.handler != null) {
            // Message.obtain takes a pooled message with callCard.handler as its target, which
            // sendMessage then delivers to.
            Message msg = Message.obtain(callCard.handler, what, arg1, 0, payload);
            callCard.handler.sendMessage(msg);
        }
    }
}
