/*
 * Inherits all not-registered behaviour except the expiry event. On expiry it disconnects, resets
 * the expiry and pending flag, moves to the unregistered state, waits two seconds and then starts
 * a fresh connect-and-register through the one-argument overload.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.util.AppUtils;

final class RegistrationFailedState extends NotRegisteredState {
	
    @Override
    public final void onRegExpire(RegistrationStateMachine machine) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0, this.getClass().getName() + 
                    " onRegExpire(): disconnect and then reconnect and register.");
        }
        machine.sipService.disconnect(machine);
        machine.defaultExpires = ClientSettings.getRegistrationExpiry();
        machine.registerPending = false;
        machine.transitionTo(machine.unregisteredState);
        // give clean up some time
        try {
            // Blocks the calling thread for 2000 ms. An interrupt or any other exception is only
            // logged, and the reconnect below still runs.
            Thread.sleep(2000);
        } catch (Exception e) {
            if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(4, this.getClass().getName() + 
                        " onRegExpire(): Exception when waiting for stack to disconnect: " + 
                        e.toString());
            }
        }
        RegistrationStateMachine.connectAndRegister(machine);
    }	
    
    @Override
    public final String toString() {
		return "Registration Failed";
	}
}
