package com.jalreto.mcclient.sip;

import com.jalreto.core.feature.dnd.DndStatusData;
import com.jalreto.feature.status.model.ForwardingStatusData;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.stack.api.javax.microedition.sip.SipClientConnection;
import com.jalreto.stack.api.javax.microedition.sip.SipServerConnection;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.siplite.header.Header;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper methods for SIP message generation and handling.
 */
public final class SipUtil {
	
	protected static final String TAG = "FmcSipUtil";

	/**
	 * Try to extract the reason text from the "Reason" header of a response.
	 * If no reason text is found, it will return <code>null</code>.
	 * @param response
	 * @return the reason as String or <code>null</code>
	 */
	public static String extractReason(SipClientConnection response) {
		
		String reason = null;
		try {
			if(response!=null){
				
				Header reasonHeader= response.getResponseHeader
							("Reason");
				if(reasonHeader!=null){
					String reasonLine = reasonHeader.getValue();

					if ( AppUtils.isNotEmpty(reasonLine)) {
						// Adding 6 skips the six characters of `text="`. For example,
						// `Q.850;cause=16;text="Normal"` yields "Normal". If the closing quote is
						// missing, indexOf returns -1 and substring throws; the catch below then
						// leaves the result null.
						int idx = reasonLine.indexOf("text=\"");
						if (idx != -1) {
							idx += 6;
							int idx2 = reasonLine.indexOf('"', idx); 
							reason = reasonLine.substring(idx, idx2);
						}
					}
				}
			}
		}
		catch ( Exception e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4,"extractReasonFromResponse(): Exception while parsing response reason: " + e.toString());
			}
		}
		return reason;
	}
	
	/**
	 * Sends the ACK answer to a response message.
	 * @param response SIP response to create ACK for
	 */
	public static void sendAck(SipClientConnection response) {
		try {			
			// The three stack calls run in this order. Any exception is logged and swallowed, so
			// the caller is not told that the ACK was not sent.
			response.initAck();
			response.send();
			response.close();
		} catch(Exception e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "Exception trying to send ACK: " + e.toString());
			}
		}
	}

	/**
	 * Saves the features when a changed call forwarding status is received.
	 * @param status the received forwarding status
	 */
	public static void handleForwardingStatus(String status) {
		if (ForwardingStatusData.isChanged(status)) {
			Logger.log("FmcSipUtil", "Forwarding status received: '" + status + "' - saving new features");
			AppUtils.saveForwardingFeatures();
		}
		// the ongoing forwarding notification (11) follows every report; leaving the registration clears it
		SipService service = SipService.getInstance();
		if (AppUtils.toBoolean(status)) {
			service.notifier.showForwardingNotification(service.getString(R.string.EXTRA_FEATURE_FORWARDINF_STATUS));
		} else {
			service.notifier.cancelNotification(Notifier.NOTIFICATION_FORWARDING);
			// no forward is in force: the widget panel's forwarding status is cleared
			SettingsStore.putString(service, "ForwardingStatusSettings", "forwarding_status", "");
		}
	}

	/**
	 * Applies a received DnD status and saves the features when it changed.
	 * @param status the received DnD status
	 */
	public static void handleDndStatus(String status) {
		// The parsed status is applied on every call, even when it has not changed. Only a change
		// triggers saving the features.
		DndStatusData.apply(AppUtils.parseDndStatus(status));
		if (DndStatusData.isChanged(status)) {
			Logger.log("FmcSipUtil", "DnD status received: '" + status + "' - saving new features");
			AppUtils.saveForwardingFeatures();
		}
		// the ongoing DnD notification (13), as for forwarding
		SipService service = SipService.getInstance();
		if (AppUtils.parseDndStatus(status)) {
			service.notifier.showDndNotification(service.getString(R.string.feature_dnd_active));
		} else {
			service.notifier.cancelNotification(Notifier.NOTIFICATION_DND);
		}
	}

	/**
	 * Checks whether the packet time is acceptable for the configured codec.
	 * @param ptime packet time in milliseconds
	 * @return true if acceptable, otherwise false
	 */
	public static boolean isPtimeAcceptable(int ptime) {
		boolean acceptable = false;
		// The accepted range is 20 to 120 ms inclusive. iLBC additionally needs exactly 30. G.711
		// needs a multiple of 20, so 40 passes and 50 fails. Any other codec accepts every value
		// in the range.
		if (ptime < 20) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(1, ptime + " < 20, not acceptable");
			}
		} else if (ptime > 120) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(1, ptime + " > 120, not acceptable");
			}
		} else {
			if (ClientSettings.isIlbcCodec()) {
				if (ptime != 30) {
					if (DebugFlags.enabled) {
						AppUtils.getLogger().log(1, ptime + " not 30, not acceptable for iLBC codec");
					}
					return acceptable;
				}
			} else if (ClientSettings.isUlawCodec() && ptime % 20 != 0) {
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(1, ptime + " not a multiple of 20, not acceptable for G.711 codec");
				}
				return acceptable;
			}
			acceptable = true;
		}
		return acceptable;
	}
	
	/**
	 * Extract diverison header from SIP request.
	 * @param req - SIP request with diversion header
	 * @return divInfoStr - array with two values: real name and number
	 */
	public static String[] parseDiversionHeader(SipServerConnection req) {
		String divHeader = req.getHeader("Diversion");
		if (DebugFlags.enabled) {
			AppUtils.getLogger().log(0, "diversion header: [" + divHeader + "]");
		}
		String[] divInfoStr = null;
		if ( AppUtils.isEmpty( divHeader)) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "Util.nullOrEmpty(diversionHeader)");
			}
		}
		else {
			// parse
			divInfoStr = parseDiversionInfo(divHeader);
		}
		return divInfoStr;
	}


	/**
	 * Creates diversion info array from diversion header value in INVITE
	 * The diversion info array consists of
	 * (1) the display name set to the diverion number if the display name is not received,
	 * (2) the diversion number
	 * 
	 * @param receivedDivNameNrStr
	 *            is the value of the diversion header
	 * @return the diversion info array
	 */
	private static String[] parseDiversionInfo(String receivedDivNameNrStr) {
		String[] divInfoStr = null;
		try {
			//	get the diversion number
			final String RE_MATCH_DIVERSION_NUMBER = "<sip:([\\w\\+]*)@";
			Pattern pattern = Pattern.compile(RE_MATCH_DIVERSION_NUMBER);
			Matcher matcher = pattern.matcher(receivedDivNameNrStr);
			boolean matched = matcher.find();
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(0, "getDiversionInfo matched: " + matched);
			}
			if ( matched) {
				String divNumStr = matcher.group(1);
				if ( AppUtils.isNotEmpty(divNumStr)) {
					divNumStr = divNumStr.trim();
				}
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(0, "diversionNumber: [" + divNumStr + "]");
				}
				
				//	get the diversion name
				String divNameStr = null;
				if ( receivedDivNameNrStr.startsWith("\"")) {
					int nameEnd = receivedDivNameNrStr.indexOf("\"", 1);
					// nameEnd must be greater than 2, so only names of two or more characters are
					// kept. `"AB" <sip:...` ends at index 3 and is kept, while a one-character
					// name falls back to a lookup by number.
					if ( nameEnd > 2)
						divNameStr = receivedDivNameNrStr.substring(1, nameEnd);
				}
				if ( AppUtils.isEmpty( divNameStr)) {
					divNameStr = AppUtils.lookupContactName(divNumStr);
				}
				else {
					divNameStr = divNameStr.trim();
				}
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(0, "diversionName: " + divNameStr);
				}
				// The result is always two elements, name then number. It is null when no "<sip:"
				// number matches or when a RuntimeException occurs.
				divInfoStr = new String[]{divNameStr, divNumStr};
			}
			else {
				if (DebugFlags.enabled) {
					AppUtils.getLogger().log(0, "matched == false");
				}
			}
		} catch (RuntimeException e) {
			if (DebugFlags.enabled) {
				AppUtils.getLogger().log(4, "Exception trying to get diversion header:" + e.toString());
			}
		}
		return divInfoStr;
	}

	public static void init() {
	}

	/**
	 * Checks if the client is registered to the proxy.
	 * @return true if Registered, otherwise false
	 */
	public static boolean isRegistered() {
		boolean retVal = false;
		SipService sipService = null;
		try { 
			// getInstance() can throw IllegalStateException, which this method treats as not
			// registered. The other state checks below call getInstance() without this guard.
			sipService = SipService.getInstance();
		} catch (IllegalStateException e) {
			return false;
		}
		if ( sipService != null && sipService.registrationStateMachine != null 
				&& sipService.registrationStateMachine.getStateName().equals( "Registered")) {
			retVal = true;
		}
		
		return retVal;
	}
	/**
	 * Simple check if client is [Registered] or if retry res registration is ongoing.
	 * 
	 * @return true if in essentially registered state, that is, when we are in [Registered] or [Not Registered]/[Registering] with tx2==true
	 */
	public static boolean isRegisteredOrRegistering() {
		boolean retVal = false;
		if ( SipService.getInstance().registrationStateMachine != null) {
			String state = SipService.getInstance().registrationStateMachine.getStateName();
			if ( "Registered".equals( state)) {
				retVal = true;
			}
			else if ( SipService.getInstance().registrationStateMachine.registerPending 
					&& ( "Not Registered".equals( state) || "Registering".equals( state))) {
				retVal = true;
			}
		}
		return retVal;
	}

	/**
	 * Checks if the registration has failed.
	 * @return true if in [Registration Failed] state, otherwise false
	 */
	private static boolean isRegistrationFailed() {
		return SipService.getInstance().registrationStateMachine != null
				&& SipService.getInstance().registrationStateMachine.getStateName().equals("Registration Failed");
	}
	
	/**
	 * Checks if the client is registered to the proxy but currently busy with a
	 * call or similar.
	 * @return true if Registered and busy, otherwise false
	 */
	private static boolean isRegisteredBusy() {
		// isRegisteredOrRegistering() dereferences getInstance() on its own, so the null checks
		// before it only protect the final call check.
		return ( SipService.getInstance() != null && SipService.getInstance().registrationStateMachine != null 
				&& isRegisteredOrRegistering() 
				&& isCallActiveOrIncoming());
	}	
	/**
	 * Checks if the client is registered to the proxy but not busy
	 * @return true if Registered and not busy, otherwise false
	 */
	public static boolean isRegisteredIdle() {
		return ( SipService.getInstance() != null && SipService.getInstance().registrationStateMachine != null 
				&& isRegisteredOrRegistering() 
				&& !isCallActiveOrIncoming());
	}
	
	
	/**
	 * Starts the worker thread that moves the call's media to new SDP parameters (re-INVITE).
	 * 
	 * @param direction "send", "receive" or "send/receive"
	 * @param peerIp the peer's RTP address
	 * @param peerPort the peer's RTP port
	 * @param ptime the packet time
	 * @param tcpTunneling whether RTP goes over TCP
	 */
	public static void startWorker( final String direction, final String peerIp, final int peerPort, 
			final int ptime, final boolean tcpTunneling) {
		Thread t = new ResponseSenderThread(ptime, tcpTunneling, peerIp, peerPort, direction);
		t.start();		
	}
	
    private static boolean canSendOnRoaming()
    {
    	boolean retVal = false;
    	// This is true only during an active call with handover enabled, when Wi-Fi is available
    	// but not the active network.
    	if ( isCallInProgress() == true // there is an ongoing call
    			&& ClientSettings.isAutoHandover())
    	{
    		if ( NetworkMonitor.isWifiAvailable()
    				&& NetworkMonitor.isWifiConnected() == false)
    		{
    			retVal = true;
    		}
    	}
    	
    	return retVal;
    }
    
	/**
	 * Checks whether the network conditions and cellular preferences allow a registration.
	 * @return true if registration is possible, otherwise false
	 */
	public static boolean canDoRegister() {
		boolean retVal = false;
		
    	AppUtils.log( "FmcSipUtil",
    				"canDoRegister(): check conditions: isWifiStrongEnough: " + NetworkMonitor.isWifiStrongEnough() 
        			+ ", isRoaming: " + NetworkMonitor.isRoaming(), LogLevel.INFO);
		// A Wi-Fi level of 0 means no Wi-Fi. Registration is refused if cellular data is off or
		// minimal, or if it is limited to the local network while roaming.
		if ( NetworkMonitor.getWifiLevel() == 0 
			&& ( ClientSettings.isModeOff() || ClientSettings.isModeMinimal() )) {
			AppUtils.log( "FmcSipUtil",
						"canDoRegister(): registration currently not possible: no wifi, " + 
						"and cellular preferences set to GPRS_OFF or GPRS_MINIMAL", LogLevel.DEBUG);
		}
		else if ( ClientSettings.isModeLocalNetwork()
					&& NetworkMonitor.getWifiLevel() == 0
					&& NetworkMonitor.isRoaming()) {
			AppUtils.log( "FmcSipUtil",
						"canDoRegister(): registration currently not possible: no wifi, " + 
						"cellular preferences set to local network, but phone is in roaming state", LogLevel.DEBUG);
		}
		else {
			retVal = true;
		}

		return retVal;
	}

	
	/**
	 * Checks if call is in progress or in dialing state.
	 * 
	 * @return true = if call in "Call In Progress" or "Dialing" state, otherwise false
	 */
	public static boolean isCallActive() {
		
		boolean isCallInProgr = false;
    	// This returns false whenever VoIP is disabled, even if a call object exists.
    	// isCallActiveOrIncoming does not check that setting.
    	if ( ClientSettings.canUseSipNetwork()
    			&& SipService.getInstance().callController != null) {
    		if (SipService.getInstance().callController.getState().equals("Call In Progress")) {
    			isCallInProgr = true;
    		} else if ( SipService.getInstance().callController.getState().equals("Dialing")) {
    			isCallInProgr = true;
    		}
    	}
		
		return isCallInProgr;
	}
	
	
	/**
	 * Checks if call is in progress, dialing or incoming call state.
	 * 
	 * @return true = if call in "Call In Progress", "Dialing" or "Incoming Call" state, otherwise false
	 */
	public static boolean isCallActiveOrIncoming() {
		boolean isCallInProgr = false;
    	if ( SipService.getInstance().callController != null) {
    		if (SipService.getInstance().callController.getState().equals("Call In Progress")) {
    			isCallInProgr = true;
    		} else if ( SipService.getInstance().callController.getState().equals("Dialing")) {
    			isCallInProgr = true;
    		} else if ( SipService.getInstance().callController.getState().equals( "Incoming Call")) {
    			isCallInProgr = true;
    		}
    	}
		
		return isCallInProgr;
	}
	
	
	/**
	 * Checks if a call is in the "Call In Progress" state.
	 * 
	 * @return true = if call in progress, otherwise false
	 */
	public static boolean isCallInProgress() {
		
		boolean isCallInProgr = false;
    	if ( ClientSettings.canUseSipNetwork()
    			&& SipService.getInstance().callController != null) {
    		if (SipService.getInstance().callController.getState().equals("Call In Progress")) {
    			isCallInProgr = true;
    		}
    	}
		
		return isCallInProgr;
	}

	

	public static boolean isRoaming() {
		return NetworkMonitor.isRoaming();
	}

	public static boolean isWifiStrong() {
		return false;
	}

	/**
	 * @return whether hold and unhold SDPs offer iLBC besides PCMU (iLBC is the configured codec)
	 */
	public static boolean getSdpCodecs() {
		return ClientSettings.isIlbcCodec();
	}

	/**
	 * DTMF digits in a VoIP call go as one application/dtmf-relay INFO per digit; outside a call
	 * the FreeDial INFO carries them.
	 */
	public static boolean isDtmfRelayEnabled() {
		return isCallInProgress();
	}

	/**
	 * @return whether the media is secured (SRTP, RTP/SAVP), the setting SdpMessage's offers follow
	 */
	public static boolean isSecureMediaEnabled() {
		return ClientSettings.isTlsTransportSelected();
	}

	
	/**
	 * The send flag and the guard are non-blocking try-locks. A caller that gets true from
	 * tryAcquire must later call the matching release, otherwise every later attempt fails.
	 */
	private static void releaseSendFlag() {
		synchronized (sendFlagLock) {
			sendFlagHeld = false;
		}
	}
	
	/**
	 * This locks both the class monitor and guardLock. tryAcquireGuard locks only guardLock, so
	 * guardLock alone is what keeps the flag consistent.
	 */
	static synchronized void releaseGuard() {
		synchronized (guardLock) {
			guardHeld = false;
		}
	}
	

	static boolean tryAcquireSendFlag() {
		boolean result = true;
		synchronized (sendFlagLock) {
			if (sendFlagHeld) {
				result = false;
			} else {
				sendFlagHeld = true;
			}
		}
		return result;
	}
	
	static boolean tryAcquireGuard() {
		boolean result = true;
		synchronized (guardLock) {
			if ( guardHeld) {		// do not enter if held
				result = false;
			}
			else {					// got through
				guardHeld = true;
			}
		}
		return result;
	}
	
	private static boolean guardHeld = false;
	private static final Object guardLock = new Object();
	/**
	 * This is package-visible, so code in the package can read or change it without sendFlagLock.
	 * Only changes made under that lock stay consistent with tryAcquireSendFlag.
	 */
	static boolean sendFlagHeld = false;
	static final Object sendFlagLock = new Object();
	
}
