/*
 * Tracks the VoIP call state as one of four strings and forwards call events to the
 * SipCallListener. Incoming, answer and connect calls move the state forward; rejection, cancel
 * and remote hang-up move it back to Idle. hangup reads the current state and picks decline, BYE,
 * or teardown through SipService's SipStackHelper.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.service.SipService;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnection;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.util.AppUtils;
import com.jalreto.util.CallerId;
import com.jalreto.util.LogLevel;

/**
 * The state of the VoIP call ("Idle", "Dialing", "Incoming Call", "Call In Progress"; SipUtil
 * reads it) and the user's hang-up, which ends the call the way its state needs; the call's
 * events go on to the SipCallListener (SipService).
 */
public final class CallController {

	public static final String STATE_IDLE = "Idle";

	public static final String STATE_DIALING = "Dialing";

	public static final String STATE_INCOMING = "Incoming Call";

	public static final String STATE_IN_PROGRESS = "Call In Progress";

	private static final String TAG = "FmcCallController";

	/**
	 * Not synchronized like state, so a listener set while an event runs may take effect only from
	 * the next event.
	 */
	private SipCallListener callListener;

	/**
	 * Starts Idle; every end path in this class returns here.
	 */
	private String state = STATE_IDLE;

	public void setCallListener(SipCallListener listener) {
		this.callListener = listener;
	}

	public synchronized String getState() {
		return state;
	}

	/**
	 * Only the state changes under the lock; listener calls happen outside it.
	 */
	private synchronized void setState(String newState) {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, TAG + ": [" + state + "] -> [" + newState + "]");
		}
		state = newState;
	}

	/** The INVITE of an outgoing call was queued. */
	public void onOutgoingCall(CallerId call) {
		AppUtils.log(TAG, "outgoing call to " + call.number, LogLevel.DEBUG);
		setState(STATE_DIALING);
	}

	/** An incoming INVITE is being answered with 100/180. */
	public void onIncomingCall() {
		setState(STATE_INCOMING);
	}

	/** The user answered the incoming call (200 OK sent). */
	public void onCallAnswered() {
		setState(STATE_IN_PROGRESS);
	}

	/** The peer answered the outgoing call (200 OK received). */
	public void onCallConnected() {
		setState(STATE_IN_PROGRESS);
		if (callListener != null) {
			callListener.onCallAcceptedByPeer();
		}
	}

	/** The peer refused the outgoing call, or it timed out. */
	public void onPeerRejected() {
		setState(STATE_IDLE);
		if (callListener != null) {
			callListener.onPeerRejected();
		}
	}

	/** The outgoing call could not be started. */
	public void onCallFailed() {
		// A failed start is handled exactly like a rejection, so the listener gets onPeerRejected.
		onPeerRejected();
	}

	/** The peer cancelled its incoming call (CANCEL). */
	public void cancelIncomingCall() {
		setState(STATE_IDLE);
		if (callListener != null) {
			callListener.onPeerCancelled();
		}
	}

	/** The peer ended the call (BYE). */
	public void remoteHangUp() {
		setState(STATE_IDLE);
		if (callListener != null) {
			callListener.onPeerHungUp();
		}
	}

	/**
	 * The user ends the call: an incoming call is declined (603), an outgoing one not answered yet
	 * is cancelled and a call in progress hung up (BYE; SipStackHelper stops the media).
	 */
	public void hangup() {
		// The state is read once, so the branch chosen matches the state hangup saw even if it
		// changes meanwhile.
		String current = getState();
		// Requires a running SipService with a helper; if getInstance returns null, this throws
		// NullPointerException.
		final SipStackHelper helper = SipService.getInstance().sipStackHelper;
		if (STATE_INCOMING.equals(current)) {
			// Set to Idle before the decline thread starts, so a second hangup falls through to
			// the no-call branch.
			setState(STATE_IDLE);
			// Captured now, so the thread declines the INVITE that was ringing when hangup was
			// called.
			final SipServerConnection invite = (SipServerConnection) helper.inviteConnection;
			// The decline and the media stop run off the caller's thread, in that order.
			new Thread("DeclineThread") {
				@Override
				public void run() {
					try {
						helper.declineInvite(invite);
						helper.stopRtp();
					} catch (Exception e) {
						AppUtils.logException(TAG, "Error declining the incoming call: ", e);
					}
				}
			}.start();
			// The listener is told at once, without waiting for the decline to be sent.
			if (callListener != null) {
				callListener.onCallDeclined();
			}
		} else if (STATE_DIALING.equals(current)) {
			setState(STATE_IDLE);
			// Before an answer, the outgoing call is ended with sendBye, given the service's
			// registration state machine.
			helper.sendBye(SipService.getInstance().registrationStateMachine);
			if (callListener != null) {
				callListener.onCallCancelled();
			}
		} else if (STATE_IN_PROGRESS.equals(current)) {
			setState(STATE_IDLE);
			helper.teardownAfterUserEndedCall();
			if (callListener != null) {
				callListener.onCallHungUp();
			}
		} else if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, TAG + ": hangup() without a call");
		}
	}
}
