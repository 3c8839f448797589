package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.media.MediaSession;
import com.jalreto.mcclient.media.AudioRecorder;
import com.jalreto.mcclient.media.RtpManager;
import com.jalreto.mcclient.media.stack.RtpException;
import com.jalreto.mcclient.media.stack.SrtpHandler;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.rtp.errors.StackException;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnectionListener;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnectionNotifier;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipConnection;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.microedition.sip.SipStackConnector;
import com.jalreto.stack.gov.nist.siplite.message.SipRequest;
import com.jalreto.util.AppUtils;
import com.jalreto.util.CallerId;
import com.jalreto.util.SrtpKeys;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

/**
 * Thread that also listens for SIP events. Requests from callers are queued on actionQueue as
 * ActionItems rather than sent from the calling thread, while the RTP methods act directly under
 * SYNC_LOCK.
 */
public final class SipStackHelper extends Thread implements
	SipServerConnectionListener {
	
	public static final String FMC_PHONE_CALL_PARAM = "ACTION_PARAM_FMC_PHONE_CALL";

	public static final int ACTION_DEREGISTER = 1;

	public static final int ACTION_SEND_DTMFS = 3;

	public static final int ACTION_INVITE = 5;

	public static final int ACTION_HOLD = 6;
	
	public static final int ACTION_SEND_DTMF = 9;

	public static final int ACTION_HANG_UP = 11;
	
	public static final int STATE_13 = 13;

	public static final int ACTION_RE_INVITE = 14;

	public static final String ACTION_PARAM_RESPONSE_LISTENER = "ACTION_PARAM_RESPONSE_LISTENER";

	private static int SIP_PORT_CONFIG = AppUtils.toInt(ClientSettings.getSipPort());
	
	protected static final Object SYNC_LOCK;

	/**
	 * Volatile so that methods reading it outside SYNC_LOCK see the latest manager assigned under
	 * the lock.
	 */
	private volatile RtpManager rtpManager;
	private MediaSession mediaSession;
	private SipConnectionNotifier connectionListener;
	private SipStackConnector sipStack;
	SipClientConnection inviteClient;
	SipConnection inviteConnection;
	private int inviteCseq;
	protected int localRtpPort;
	private int lastExpires;
	private SipRequest registerRequest;
	private int cseq;
	private final ActionDispatcher actionQueue;

	/**
	 * Answers the request with 603 and the current Contact header.
	 */
	public final void declineInvite(SipServerConnection message) throws IOException {
		message.initResponse(603);
		// The old Contact is removed first so that the 603 carries exactly one Contact header.
		message.removeHeader("Contact");
		message.setHeader("Contact", getContactHeader());
		message.send();
	}

	protected final void setSipRequest(SipRequest request) {
		this.registerRequest = request;
		// Later requests continue from the CSeq of this request, and incrementRequestCount
		// advances it by one each time.
		cseq = this.registerRequest.getCSeqNumber();
	}

	/**
	 * Starts RTP with the address, port and ptime the other side sent.
	 */
	protected final void startRtpFromSdp(String sdp) throws RtpException, IOException {
		SdpDescription description = new SdpDescription(sdp);
		String address = description.getAddress();
		int port = description.getPort();
		int ptime = description.getPtime();
		boolean tcpTunneling = description.isTcpTunneling();
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "other side wants to use tcptunneling: " + tcpTunneling);
		}
		// An unsupported ptime from the peer is not rejected. The configured ptime is used in its
		// place and RTP still starts.
		if (!NetworkStateService.isPtimeSupported(ptime)) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(2, "other side sent ptime " + ptime + " but we can't handle it");
			}
			ptime = ClientSettings.getPacketInterval();
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(2, "using ptime " + ptime + " instead");
			}
		} else if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "other side sent ptime " + ptime + " which we can handle, using that");
		}
		// The master key is set for receive only when SRTP is enabled locally and the peer's SDP
		// carries no crypto. A failure here is only logged, and RTP is started anyway.
		if (ClientSettings.isTlsTransportSelected() && !description.hasCrypto()) {
			try {
				SrtpHandler.getInstance().configureReceive(SrtpKeys.MASTER_KEY, 1);
			} catch (Exception e) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger()
							.log(0, "Exception when configuring master key for SRTP sending: " + e.toString());
				}
			}
		}
		startRtp(getCodec(description), address, port, ptime, tcpTunneling);
	}

	public final void sendDtmfs(String dtmfs, RegistrationStateMachine caller, SipClientConnectionListener listener) {
		// Hashtable rejects null values, so dtmfs, caller and listener must all be non-null here
		// or put throws NullPointerException.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ACTION_PARAM_DTMFS_TO_SEND", dtmfs);
		params.put("ACTION_PARAM_REG_STATE_MACHINE", caller);
		params.put("ACTION_PARAM_RESPONSE_LISTENER", listener);
		// Action code 3 equals ACTION_SEND_DTMFS.
		ActionItem actionItem = new ActionItem(3, params);
		actionQueue.enqueue(actionItem);
	}

	public final void startRtpTraffic(String codec, String address, int port, int ptime)
			throws RtpException, IOException {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "startRtpTraffic() called in sipstackhelper");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger()
						.log(0, "startRtpTraffic(): synchronized block entered by thread " + Thread.currentThread());
			}
			int codecType = getCodecType(codec);
			// This reuses the current manager instead of creating one. With no manager, nothing
			// starts and the call only logs.
			if (rtpManager != null) {
				rtpManager.updateSdpData(codecType, address, port, localRtpPort, ptime, mediaSession,
						SipService.getInstance().registrationStateMachine.mediaSettings);
			} else if (DebugFlags.enabled) {
				AppUtils.getLogger().log(3, "startRtpTraffic(): existing RtpManager not found");
			}
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger()
					.log(0, "startRtpTraffic(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	protected final void startRtp(String codec, String address, int port, int ptime, boolean tcpTunneling)
			throws RtpException, IOException {
		int codecType = getCodecType(codec);
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "startRtp() called in sipstackhelper");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "startRtp(): synchronized block entered by thread " + Thread.currentThread());
			}
			// The previous manager is stopped before it is replaced, inside the lock. This keeps
			// two managers from running at once.
			if (rtpManager != null) {
				rtpManager.stopRtp();
			}
			rtpManager = new RtpManager(codecType, address, port, localRtpPort, ptime, mediaSession, tcpTunneling,
					SipService.getInstance().registrationStateMachine.mediaSettings, (byte) 0);
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "startRtp() calling rtpManager.startRtp()");
			}
			rtpManager.startRtp();
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "startRtp(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	public final void startRtpPrepare(boolean tcpTunneling) throws RtpException, IOException {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "startRtpPrepare() called in sipstackhelper");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger()
						.log(0, "startRtpPrepare(): synchronized block entered by thread " + Thread.currentThread());
			}
			if (rtpManager != null) {
				rtpManager.stopRtp();
			}
			// This manager starts with codec type 2, an empty address, port 0 and the configured
			// ptime, because no remote media details are passed in.
			rtpManager = new RtpManager(2, "", 0, localRtpPort, ClientSettings.getPacketInterval(), mediaSession, tcpTunneling,
					SipService.getInstance().registrationStateMachine.mediaSettings, (byte) 0);
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "startRtpPrepare() calling rtpManager.startRtp()");
			}
			rtpManager.startRtp();
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger()
					.log(0, "startRtpPrepare(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	public final boolean isSessionReady() {
		// Ready only once lastExpires reaches 602 or more. The same field is what getState
		// returns.
		return (lastExpires >= 602) ? true :false;
	}

	/**
	 * Queues the BYE after the user ended the call.
	 */
	public final void teardownAfterUserEndedCall2() {
		if (DebugFlags.enabled)
			AppUtils.getLogger().log(0, "teardownAfterUserEndedCall() called");
		// A RuntimeException while queueing the BYE is logged and swallowed, so ending the call
		// never throws to the caller.
		try {
			sendBye(SipService.getInstance().registrationStateMachine);
		} catch (final RuntimeException e) {
			final String message = "WARNING: failed to send SIP BYE to other side: " + e.toString();
			if (DebugFlags.enabled)
				AppUtils.getLogger().log(4, message);
		}
	}

	public final void deregister(final RegistrationStateMachine caller) {
		final Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ACTION_PARAM_REG_STATE_MACHINE", caller);
		// Action code 1 equals ACTION_DEREGISTER.
		final ActionItem actionItem = new ActionItem(1, params);
		actionQueue.enqueue(actionItem);
	}

	public final void sendJabberId(final RegistrationStateMachine caller, final SipClientConnectionListener listener,
			final String jabberId) {
		final Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ACTION_PARAM_REG_STATE_MACHINE", caller);
		params.put("ACTION_PARAM_JABBER_ID", jabberId);
		// Hashtable rejects null values, so the listener is stored only when one is given.
		if (listener != null) {
			params.put("ACTION_PARAM_RESPONSE_LISTENER", listener);
		}
		// Action code 12 carries the jabber id.
		actionQueue.enqueue(new ActionItem(12, params));
	}
	
	public final void setRtpPlayback(final boolean stop) {
		try {
			// Passing true pauses the sender and false resumes it. rtpManager must already exist,
			// since it is dereferenced without a null check.
			if (stop) {
				this.rtpManager.pauseSender();
			} else {
				this.rtpManager.resumeSender();
			}
		} catch (final StackException e) {
			AppUtils.logException("FmcSipStackHelper", e);
		}
	}
	
	public final void deregisterWithoutResponse(final RegistrationStateMachine caller) {
		final Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ACTION_PARAM_REG_STATE_MACHINE", caller);
		// Action code 4, distinct from the code that deregister uses.
		final ActionItem actionItem = new ActionItem(4, params);
		actionQueue.enqueue(actionItem);
	}
	
	public final void sendBye(final RegistrationStateMachine caller) {
		final Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ACTION_PARAM_REG_STATE_MACHINE", caller);
		// Action code 8 is the BYE action that teardownAfterUserEndedCall2 relies on.
		actionQueue.enqueue(new ActionItem(8, params));
	}

	public final boolean isStackInactive() {
		return (sipStack != null) ? false : true;
	}
	
	/**
	 * Return the state we are in.
	 * @return int
	 */
	public final int getState() {
		return lastExpires;
	}

	/**
	 * Stops the stack and queues the shut-down action.
	 */
	public final void shutDown(RegistrationStateMachine stateMachineStartup) {
		if (DebugFlags.enabled)
			AppUtils.getLogger().log(1, "Sip stack helper " + Integer.toHexString(hashCode()) + " shutDown has been called");
		// The stack is stopped on the caller's thread before the shut-down action is queued. The
		// queued action therefore runs after the stop.
		stopStack2();
		if (DebugFlags.enabled)
			AppUtils.getLogger().log(0, "Sip stack helper " + Integer.toHexString(hashCode()) +
				" going to push ACTION_SHUT_DOWN_STACK to queue");
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("ACTION_PARAM_REG_STATE_MACHINE",
				stateMachineStartup);
		// Action code 5 is queued here as the shut-down action, carrying the start-up state
		// machine.
		ActionItem actionItem = new ActionItem(5, params);
		actionQueue.enqueue(actionItem);
		if (DebugFlags.enabled)
			AppUtils.getLogger().log(0, "Sip stack helper " + Integer.toHexString(hashCode()) +
				"  pushed ACTION_SHUT_DOWN_STACK to queue");
	}
	
	public final void startCall() throws IOException {
	    SipServerConnection message = (SipServerConnection) inviteConnection;
        
	    final int range = ClientSettings.getRtpPortBase();
	    // nextInt requires a positive bound, so getRtpPortBase() must be greater than zero or this
	    // throws IllegalArgumentException.
	    final int delta = new Random().nextInt(range);
	    int rtpPort = ClientSettings.getRtpDefaultPort() + delta;
	    // Adjust the port number to always be even.
	    rtpPort = rtpPort + (rtpPort % 2);
        // Answers the peer's INVITE with 200, offering the even RTP port chosen above, and passes
        // the resulting contact to the CallbackState thread.
        String contact = respond200ToPeerInvite(message, rtpPort);
        // The held caller id is cleared when the call is answered.
        SipService.getInstance().callerIdHolder.set((CallerId) null);
        NetworkStateService.isWifiStrong();
        CallbackState callbackState = new CallbackState(this, contact);
        callbackState.start();
	}
	
	public final void startReleaseWorker() {
		ReleaseWorker releaseWorker = new ReleaseWorker(this);
		releaseWorker.start();
	}

	public final void startReinitWorker() {
		ReinitWorker reinitWorker = new ReinitWorker(this);
		reinitWorker.start();
	}	

	public final void restartRtp() throws RtpException, IOException {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "restartRtp() called.  stop: false ignorePlayerStopEvents: true");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger()
						.log(0, "restartRtp(): synchronized block entered by thread " + Thread.currentThread());
			}
			// This restarts the existing manager without rebuilding it. When no manager exists, it
			// returns silently.
			if (rtpManager == null) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(3, "rtpManager is null, not calling stopRtp()");
				}
				return;
			}
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "restartRtp() calling startRtp()");
			}
			rtpManager.startRtp();
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "restartRtp(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	public final void stopRtp() throws IOException {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "stopRtp() called in sipstackhelper");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "stopRtp(): synchronized block entered by thread " + Thread.currentThread());
			}
			if (rtpManager != null) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(0, "stopRtp() calling rtpManager.stopRtp()");
				}
				rtpManager.stopRtp();
			} else if (DebugFlags.enabled) {
				AppUtils.getLogger().log(3, "rtpManager is null, not calling stopRtp()");
			}
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "stopRtp(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	public final void stopRtpPlaybackPlayer() throws IOException {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "stopRtpPlaybackPlayer() called in sipstackhelper");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger()
						.log(0, "stopRtpPlaybackPlayer(): synchronized block entered by thread " + Thread.currentThread());
			}
			if (rtpManager != null) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(0, "stopRtpPlaybackPlayer() calling rtpManager.stopRtpPlaybackPlayer()");
				}
				rtpManager.stopRtpPlaybackPlayer();
			} else if (DebugFlags.enabled) {
				AppUtils.getLogger().log(3, "rtpManager is null, not calling stopRtpPlaybackPlayer()");
			}
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger()
					.log(0, "stopRtpPlaybackPlayer(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	public final void startRtpPlaybackPlayer() throws RtpException {
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(1, "startRtpPlaybackPlayer() called.  ignorePlayerStopEvents: true");
		}
		synchronized (SYNC_LOCK) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger()
						.log(0,
						"startRtpPlaybackPlayer(): synchronized block entered by thread " + Thread.currentThread());
			}
			if (rtpManager == null) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(3, "rtpManager is null, not calling startRtpPlaybackPlayer()");
				}
				return;
			}
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "startRtpPlaybackPlayer() calling rtpManager.startRtpPlaybackPlayer()");
			}
			rtpManager.startRtpPlayback();
		}
		if (DebugFlags.enabled) {
			AppUtils.getLogger()
					.log(0, "startRtpPlaybackPlayer(): synchronized block exited by thread " + Thread.currentThread());
		}
	}

	protected final void incrementRequestCount() {
		cseq += 1;
	}

	public final boolean isRtpActive() {
		boolean active;
		try {
			// A StackException is treated as inactive. rtpManager must be non-null here, because
			// there is no null check.
			active = rtpManager.isActive();
		} catch (final StackException e) {
			AppUtils.logException("FmcSipStackHelper", e);
			active = false;
		}
		return active;
	}

	public final void updateRtp() {
		if (rtpManager != null) {
			rtpManager.update();
		}
	}

	public final void activateRecorder() {
		// The recorder is toggled only while an RTP manager exists.
		if (this.rtpManager != null) {
			RtpManager manager = this.rtpManager;
			AudioRecorder.resumeAll();
		}
	}

	public final void deactivateRecorder() {
		// The recorder is deactivated only while an RTP manager exists.
		if (this.rtpManager != null) {
			RtpManager manager = this.rtpManager;
			AudioRecorder.pauseAll();
		}
	}
}
