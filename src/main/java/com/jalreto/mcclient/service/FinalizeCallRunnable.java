/*
 * Blocks the running thread for DELAY_MS. Then, under SipService.listLock, it writes the service's
 * finished calls and current call to the call log and clears the shared call fields.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.calllog.CallInfo;
import com.jalreto.util.AppUtils;

import java.util.List;

/**
 * Writes the finished call(s) to the call log a little after the call ended, so that the PBX's
 * "OutOfCall" notify can still mark them (completed elsewhere, no call log).
 */
final class FinalizeCallRunnable implements Runnable {
	static final long DELAY_MS = 3000L;

	private final SipService service;

	FinalizeCallRunnable(SipService service) {
		this.service = service;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(DELAY_MS);
		} catch (InterruptedException e) {
			// An interrupt cuts the wait short; the calls are still logged right away.
			Logger.debug("SipService", "finalizeCallDelayed interrupted, logging now");
		}
		synchronized (SipService.listLock) {
			List<CallInfo> calls = service.finishedCalls;
			CallInfo current = service.tmpCurrentCall;
			if (service.callLogWriter != null) {
				boolean currentLogged = false;
				if (calls != null) {
					for (CallInfo call : calls) {
						service.callLogWriter.updateCallLog(call);
						if (current != null && AppUtils.isNotBlank(current.uuid) && current.uuid.equalsIgnoreCase(call.uuid)) {
							currentLogged = true;
						}
					}
				}
				// The current call is logged only if no finished call has its uuid, compared
				// ignoring case. E.g. finished A and B with current equal to B logs just A and B.
				if (current != null && !currentLogged) {
					service.callLogWriter.updateCallLog(current);
				}
			}
			// These fields are cleared even when there is no call log writer, so those calls are
			// then dropped without an entry.
			service.finishedCalls = null;
			service.tmpCurrentCall = null;
			service.pendingOutgoingNumber = null;
		}
	}
}
