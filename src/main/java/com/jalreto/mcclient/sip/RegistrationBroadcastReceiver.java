/*
 * Only the three registration alarm actions pass the filter, and all of them become the same
 * event, onRegExpire on the service's state machine, which hands it to its current state. Any
 * other action is logged and ignored.
 */
package com.jalreto.mcclient.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

/**
 * Receives the registration alarms the RegistrationStateMachine schedules (refresh, retry after
 * an error, reconnect) and hands them to the machine as an expired registration.
 */
public final class RegistrationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		AppUtils.log("FmcRegistrationBroadcastReceiver", "registration alarm: " + action, LogLevel.DEBUG);
		if (!RegistrationStateMachine.ACTION_REGISTRATION_NORMAL.equals(action)
				&& !RegistrationStateMachine.ACTION_REGISTRATION_ERROR_HANDLING.equals(action)
				&& !RegistrationStateMachine.ACTION_REGISTRATION_RECONNECT.equals(action)) {
			return;
		}
		try {
			// A null machine drops the alarm. An IllegalStateException raised while getting the
			// service or handling the event is logged, so onReceive still returns normally.
			RegistrationStateMachine machine = SipService.getInstance().registrationStateMachine;
			if (machine != null) {
				machine.onRegExpire();
			}
		} catch (IllegalStateException e) {
			AppUtils.logException("FmcRegistrationBroadcastReceiver", e);
		}
	}
}
