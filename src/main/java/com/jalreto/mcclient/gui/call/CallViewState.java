/*
 * States the call card switches between. CallHandler, CallbackTimeoutTask and DelayedEndCallTask
 * read CallCard.viewState to decide whether to act.
 */
package com.jalreto.mcclient.gui.call;

/**
 * What the call card shows: the state of the call as the card draws it (updateViewForState).
 * END_CALL_HANDOVER is only a transient trigger; the card keeps the state it had before.
 */
enum CallViewState {
    UNKNOWN,
    IN_CALL,
    ON_HOLD,
    PUT_ON_HOLD,
    INCOMING_CALL,
    CALLBACK,
    DIALING,
    END_CALL,
    NO_NETWORK_CONNECTION,
    END_CALL_HANDOVER
}
