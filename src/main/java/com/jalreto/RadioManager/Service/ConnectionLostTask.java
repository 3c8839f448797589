/*
 * A one-shot timer check that reads the live network type and call state again when it fires, so a
 * connection that came back or a call that ended in the meantime leaves everything as it is.
 */
package com.jalreto.RadioManager.Service;

import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.sip.NetworkMonitor;
import com.jalreto.mcclient.sip.SipUtil;

import java.util.TimerTask;

/**
 * Ten seconds after the data connection was lost in a call: when it is still lost, the call goes
 * to GSM (automatic handover, if set up) or is ended.
 */
final class ConnectionLostTask extends TimerTask {
	final NetworkManagerService manager;

	ConnectionLostTask(NetworkManagerService manager) {
		this.manager = manager;
	}

	@Override
	public void run() {
		if (NetworkMonitor.getNetworkType() != NetworkManagerService.NO_CONNECTION || !SipUtil.isCallActiveOrIncoming()) {
			return;
		}
		SipService service = SipService.getInstance();
		if (service.isAutoHandoverReady()) {
			service.doManualHandover();
		}
		// doManualHandover may start the SIP-to-GSM handover, so the hangup happens only when no
		// handover is active after that step and a started handover keeps the call.
		if (!SipService.isSip2GsmHandoverActive()) {
			service.hangupAndReset();
		}
	}
}
