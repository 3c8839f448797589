/*
 * Handles events once a proxy connection exists but no registration is active. onStartReg cancels
 * pending alarms, clears lastError, moves to registeringState and queues a registration through
 * sipService. onRegExpire and onGPRSConnected reach it by calling the machine's onStartReg. Losing
 * the bearer in use, a roaming change, server loss or sleeping on mobile data tears the connection
 * down. Teardown means disconnect, reset defaultExpires to the configured expiry, clear
 * registerPending and move to unregisteredState. Registration results and proxy connection events
 * are only logged.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.AlarmScheduler;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;

/**
 * Unlike NotConnectedState the class is not final, and onRegExpire and toString are its only
 * handlers that can be overridden.
 */
class NotRegisteredState implements RegistrationState
{
    public NotRegisteredState()
    {
    }

	@Override
	public void onRegExpire( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log( 0, getClass().getName() + " onRegExpire(): start new Reg" );
		// An expiry here starts a new registration through the machine, which dispatches
		// onStartReg to its current state.
		fmcRegistrationStateMachine.onStartReg();
	}

    @Override
    public final void onStartReg( RegistrationStateMachine fmcRegistrationStateMachine )
    {
    	// Pending alarms are cancelled and lastError is cleared before registering, so no
    	// earlier timer fires in registeringState.
    	AlarmScheduler.getInstance().cancelAll();
        fmcRegistrationStateMachine.lastError = 0;
        
        	// The transition comes before queueRegister(), so its response is handled by
        	// registeringState.
        	fmcRegistrationStateMachine.transitionTo( fmcRegistrationStateMachine.registeringState );
        	// The registration request is queued, not sent inline, once the machine is already in
        	// registeringState.
        	fmcRegistrationStateMachine.sipService.queueRegister(fmcRegistrationStateMachine);
        	
    }

    @Override
    public final void onRegError( RegistrationStateMachine fmcRegistrationStateMachine, int error ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log( 0, getClass().getName() + " ignoring onRegError()" );
    }

    @Override
    public final void onConnect2Proxy( RegistrationStateMachine fmcRegistrationStateMachine, ConnectionParams params ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log( 0, getClass().getName() + " ignoring onConnect2Proxy()" );
    }
    
    @Override
    public final void onStartUnreg( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log( 0, getClass().getName() + " ignoring onStartUnreg()" );
    }
    
    @Override
    public final void onRegOK( RegistrationStateMachine fmcRegistrationStateMachine, int expires ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log( 0, getClass().getName() + " ignoring onRegOK()" );
    }

    @Override
    public final void onRegUnauthorized( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log( 0, getClass().getName() + " ignoring onRegUnauthorized()" );
    }
    
    @Override
    public final void onRegTimeout( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log( 0, getClass().getName() + " ignoring onRegTimeout()" );
    }
    
    @Override
    public final void onConnected2Proxy( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log( 0, getClass().getName() + " ignoring onConnected2Proxy()" );
    }

    @Override
    public final void onConnection2ProxyFailed( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log( 0, getClass().getName() + " ignoring onConnection2ProxyFailed()" );
    }

    @Override
    public final void onWLANDisconnected( RegistrationStateMachine fmcRegistrationStateMachine )
    {
        // Only a WLAN-based connection is torn down. When the connection params stored on connect
        // say GPRS, losing WLAN changes nothing.
        if ( fmcRegistrationStateMachine.connectionParams.isWlan() )
        {
            fmcRegistrationStateMachine.sipService.disconnect(fmcRegistrationStateMachine);
            // defaultExpires goes back to the configured expiry and registerPending is cleared, so
            // state from the dropped connection does not carry into the next one.
            fmcRegistrationStateMachine.defaultExpires = ClientSettings.getRegistrationExpiry();
            fmcRegistrationStateMachine.registerPending = false;
            fmcRegistrationStateMachine.transitionTo(fmcRegistrationStateMachine.unregisteredState);
        }
    }

    @Override
    public final void onWLANConnected( RegistrationStateMachine fmcRegistrationStateMachine ) {
		ClientSettings.isDualModeSelected();
		if ( ClientSettings.isModeOff() || ClientSettings.isModeDynamic()
				|| ClientSettings.isModeLocalNetwork() || ClientSettings.isModeMinimal()) {
			
			// When wifi is already up, registration is restarted through the machine first. The
			// code then drops the connection, enters unregisteredState and starts a fresh WLAN
			// connection and registration in every accepted mode.
			if (NetworkMonitor.isWifiConnected()) {
		    	if ( DebugFlags.enabled ) AppUtils.getLogger().log(0, "already connected via wifi, trying to register again with the same connection params" );
		    	fmcRegistrationStateMachine.onStartReg();
			}
			fmcRegistrationStateMachine.sipService.disconnect(fmcRegistrationStateMachine);
	    	fmcRegistrationStateMachine.transitionTo( fmcRegistrationStateMachine.unregisteredState );
			if (DebugFlags.enabled) AppUtils.getLogger().log(1, "Calling connect and rgstr w/ wifi only params");
			RegistrationStateMachine.connectAndRegister(fmcRegistrationStateMachine, ConnectionParams.forWlan());
    	} else {
			if (DebugFlags.enabled) AppUtils.getLogger().log( 3, "FmcSettings dual mode net settings did not match one of the expected values" );
		}

	}

    @Override
    public final void onGPRSDisconnected( RegistrationStateMachine fmcRegistrationStateMachine ) {
    	// In Off mode a GPRS loss is ignored here. Otherwise only a GPRS-based connection is torn
    	// down, and unlike the WLAN case retryCount is also reset to 0.
    	if (!ClientSettings.isModeOff() && fmcRegistrationStateMachine.connectionParams.isGprs()) {
    		fmcRegistrationStateMachine.sipService.disconnect(fmcRegistrationStateMachine);
    		fmcRegistrationStateMachine.defaultExpires = ClientSettings.getRegistrationExpiry();
    		fmcRegistrationStateMachine.registerPending = false;
    		fmcRegistrationStateMachine.retryCount = 0;
    		fmcRegistrationStateMachine.transitionTo( fmcRegistrationStateMachine.unregisteredState );
    	}
    }

	public final void onGprsRoamingChanged( RegistrationStateMachine fmcRegistrationStateMachine ) {
		// Any exception during teardown is logged and not rethrown. If it occurs before
		// transitionTo, the machine stays in this state.
		try {
			// Unlike onGPRSDisconnected, there is no Off-mode check here and retryCount is left as
			// it is.
			if (fmcRegistrationStateMachine.connectionParams.isGprs()) {
				fmcRegistrationStateMachine.sipService.disconnect(fmcRegistrationStateMachine);
				fmcRegistrationStateMachine.defaultExpires = ClientSettings.getRegistrationExpiry();
				fmcRegistrationStateMachine.registerPending = false;
				fmcRegistrationStateMachine.transitionTo( fmcRegistrationStateMachine.unregisteredState );
			}
		} catch( Exception Ex ) {
			AppUtils.logException( "FmcRegistrationStateMachine", Ex );
		}
	}

    @Override
    public final void onGPRSConnected( RegistrationStateMachine fmcRegistrationStateMachine ) {
		// Off and Minimal ignore GPRS. Dynamic and LocalNetwork retry registration over the
		// existing connection with no roaming check, unlike NotConnectedState.
		if (!ClientSettings.isModeOff() && !ClientSettings.isModeMinimal()) {
			ClientSettings.isDualModeSelected();
			if (!ClientSettings.isModeDynamic() && !ClientSettings.isModeLocalNetwork()) {
				if (DebugFlags.enabled) AppUtils.getLogger().log( 3, "FmcSettings dual mode net settings did not match one of the expected values" );
			} else {
				fmcRegistrationStateMachine.onStartReg();
			}
		}
	}

    @Override
    public final void onConnectionToServerLost( RegistrationStateMachine fmcRegistrationStateMachine ) {
    	// Server loss tears down the connection whatever the bearer or mode, and leaves retryCount
    	// as it is.
    	fmcRegistrationStateMachine.sipService.disconnect(fmcRegistrationStateMachine);
    	fmcRegistrationStateMachine.defaultExpires = ClientSettings.getRegistrationExpiry();
    	fmcRegistrationStateMachine.registerPending = false;
    	fmcRegistrationStateMachine.transitionTo( fmcRegistrationStateMachine.unregisteredState );

	}

    @Override
    public final void onDeviceSleeping( RegistrationStateMachine fmcRegistrationStateMachine ) {
    	// As in the other connected states, a mobile data connection is dropped while the device
    	// sleeps.
    	if (!ClientSettings.isModeOff() && fmcRegistrationStateMachine.connectionParams.isGprs()) {
    		fmcRegistrationStateMachine.sipService.disconnect(fmcRegistrationStateMachine);
    		fmcRegistrationStateMachine.defaultExpires = ClientSettings.getRegistrationExpiry();
    		fmcRegistrationStateMachine.registerPending = false;
    		fmcRegistrationStateMachine.transitionTo( fmcRegistrationStateMachine.unregisteredState );
    	}
    }

    @Override
    public String toString() {
        return "Not Registered";
    }

}
