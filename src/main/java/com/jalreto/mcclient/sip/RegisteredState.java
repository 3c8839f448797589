/*
 * Handles registration-machine events while the client holds an active registration. Most events
 * are only logged at debug level and ignored. The events acted on either start deregistration,
 * re-register when the registration expires, switch to WLAN, or tear down the connection when the
 * network it runs over goes away. The network-loss paths share one sequence: disconnect through
 * the SIP service, reset defaultExpires to the configured expiry, clear registerPending and
 * retryCount, and move to the unregistered state. Handlers write the machine's fields directly, so
 * those fields are the state shared with every other state class.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;

/**
 * Holds no fields; every handler works only on the machine passed in, so one instance can serve
 * the machine in any number of transitions.
 */
final class RegisteredState implements RegistrationState {
    @Override
    public final void onStartReg(RegistrationStateMachine machine) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        		AppUtils.getLogger().log(0, "FmcRegisteredState ignoring onStartReg()");
        	}
	}
	
    @Override
    public final void onRegError(RegistrationStateMachine machine, int errorCode) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        		AppUtils.getLogger().log(0, "FmcRegisteredState ignoring onRegError()");
        	}
	}
	
    @Override
    public final void onConnect2Proxy(RegistrationStateMachine machine, ConnectionParams connParams) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        		AppUtils.getLogger().log(0, "FmcRegisteredState ignoring onConnect2Proxy()");
        	}
	}
	
    @Override
    public final void onStartUnreg(RegistrationStateMachine machine) {
        // Clearing lastError matters because RegisteringState.onRegUnauthorized counts
        // unauthorized answers in it and fails at 2; a stale count would make the next
        // registration fail on its first unauthorized answer.
        machine.lastError = 0;
        machine.retryCount = 0;	       
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        		AppUtils.getLogger().log(1, "FmcRegisteredState -> FmcDeRegisteringState (onStartUnreg)");
        	}
        // The state moves before unregister is called, so any callback from unregister is handled
        // by the deregistering state, not this one.
        machine.transitionTo(machine.deregisteringState);
        machine.sipService.unregister(machine);
	}
	
    @Override
    public final void onRegOK(RegistrationStateMachine machine, int expires) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
	    		AppUtils.getLogger().log(0, "FmcRegisteredState ignoring onRegOK()");
	    	}
	}
	
    @Override
    public final void onRegUnauthorized(RegistrationStateMachine machine) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
	    		AppUtils.getLogger().log(0, "FmcRegisteredState ignoring onRegUnauthorized()");
	    	}
	}
	
    @Override
    public final void onRegTimeout(RegistrationStateMachine machine) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
	    		AppUtils.getLogger().log(0, "FmcRegisteredState ignoring onRegTimeout()");
	    	}
	}
	
    @Override
    public final void onRegExpire(RegistrationStateMachine machine) {
        // The pending flag is set and the state changed before onStartReg is called through the
        // machine, so the restart reaches the not-registered state instead of this class, whose
        // own onStartReg only logs and ignores it.
        machine.registerPending = true;
        machine.transitionTo(machine.notRegisteredState);
        // The configured registration expiry is stored as the default expiry for the refresh request.
        machine.defaultExpires = ClientSettings.getRegistrationExpiry();
        machine.onStartReg();
    }
	
    @Override
    public final void onConnected2Proxy(RegistrationStateMachine machine) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
	    		AppUtils.getLogger().log(0, "FmcRegisteredState ignoring onConnected2Proxy()");
	    	}
	}
	
    @Override
    public final void onConnection2ProxyFailed(RegistrationStateMachine machine) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
	    		AppUtils.getLogger().log(0, "FmcRegisteredState ignoring onConnection2ProxyFailed()");
	    	}
	}
	
    @Override
    public final void onWLANDisconnected(RegistrationStateMachine machine) {
        // Only a registration carried over WLAN is torn down; if the current connection parameters
        // are not WLAN, for example GPRS, losing WLAN leaves the registration in place.
        if (machine.connectionParams.isWlan()) {
            if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(0, "FmcRegisteredState -> FmcNotConnectedState (onWLANDisconnected)");
            }
		    	machine.defaultExpires = ClientSettings.getRegistrationExpiry();
            machine.sipService.disconnect(machine);
            machine.registerPending = false;
            machine.retryCount = 0;
            machine.transitionTo(machine.unregisteredState);
	    	}
	}
	
    @Override
    public final void onWLANConnected(RegistrationStateMachine machine) {
		    if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
		        AppUtils.getLogger().log(1, "FmcRegisteredState got onWLANConnected()");
		    }		    	
        // When the registration already runs over WLAN nothing changes. Otherwise the current
        // connection is dropped, the machine passes through the unregistered state, and a new
        // WLAN-only connect-and-register starts. Unlike the loss handlers, this path does not
        // touch registerPending or retryCount.
        if (machine.connectionParams.isWlan()) {
            if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(0, "already connected via wifi, ignorning onWLANConnected()");
            }
        }
        else {
            machine.sipService.disconnect(machine);
            machine.transitionTo(machine.unregisteredState);
            if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(1, "Calling connect and rgstr w/ wifi only params");
            }	
            RegistrationStateMachine.connectAndRegister(machine, ConnectionParams.forWlan());       
        }	
	}
	
    @Override
    public final void onDeviceSleeping(RegistrationStateMachine machine) {
        // Sleep drops the connection only when it is GPRS and the mode is not off; a WLAN
        // registration, or any registration in off mode, survives sleep.
        if(!ClientSettings.isModeOff() && machine.connectionParams.isGprs()) {
            if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(1, "FmcRegisteredState -> FmcNotConnectedState (onDeviceSleeping)");
            }
            machine.sipService.disconnect(machine);
		    	machine.defaultExpires = ClientSettings.getRegistrationExpiry();
            machine.registerPending = false;
            machine.retryCount = 0;
            machine.transitionTo(machine.unregisteredState);
	    	}
	}
	
    @Override
    public final void onGPRSDisconnected(RegistrationStateMachine machine) {
        // Mirrors the WLAN-loss handler for GPRS: the teardown runs only when the current
        // connection is GPRS.
        if (machine.connectionParams.isGprs()) {
            if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(1, "FmcRegisteredState -> FmcNotConnectedState (onGPRSDisconnected)");
            }
            machine.sipService.disconnect(machine);
		    	machine.defaultExpires = ClientSettings.getRegistrationExpiry();
            machine.registerPending = false;
            machine.retryCount = 0;
            machine.transitionTo(machine.unregisteredState);
	    	}
	}
	
    @Override
    public final void onGPRSConnected(RegistrationStateMachine machine) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
	    		AppUtils.getLogger().log(0, "FmcRegisteredState ignoring onGPRSConnected()");
	    	}
	}
	
    @Override
    public final void onConnectionToServerLost(RegistrationStateMachine machine) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
	    		AppUtils.getLogger().log(0, "FmcRegisteredState -> FmcNotConnectedState (onConnectionToServerLost)"); 
	    	}
	    	// Unlike the network-specific handlers, this teardown runs whatever the connection
	    	// type is.
	    	machine.defaultExpires = ClientSettings.getRegistrationExpiry();
        machine.sipService.disconnect(machine);
        machine.registerPending = false;
        machine.retryCount = 0;
        machine.transitionTo(machine.unregisteredState);
	}
    
    @Override
    public final String toString() {
		return "Registered";
	}
}
