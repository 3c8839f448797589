/*
 * Decides, while no proxy connection exists, whether to connect and over which bearer, based on
 * the client's network mode and the current coverage. The three trigger handlers pick WLAN or GPRS
 * connection params and pass them to RegistrationStateMachine.connectAndRegister. Entering
 * connectingState happens only in onConnect2Proxy. That handler stores the params on the machine,
 * switches state and only then asks sipService to connect. Every other event is at most logged
 * when DebugFlags.enabled is set.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.stack.gov.nist.core.DebugFlags;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;

/**
 * State used while there is no proxy connection. It starts a connection only from onStartReg,
 * onWLANConnected and onGPRSConnected, and moves on only when onConnect2Proxy arrives;
 * registration results and loss events are logged and ignored.
 */
final class NotConnectedState implements RegistrationState {
	
	@Override
	public final void onRegOK( RegistrationStateMachine fmcRegistrationStateMachine,
			int expires) {
		if (DebugFlags.enabled) AppUtils.getLogger().log(0, "FmcNotConnectedState ignoring onRegOK()");
		
	}

    @Override
    public final void onWLANDisconnected( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log(0, "FmcNotConnectedState ignoring onWLANDisconnected()");

    }

    @Override
    public final void onStartReg( RegistrationStateMachine fmcRegistrationStateMachine ) {
		ClientSettings.isDualModeSelected();
		// Only these four modes can connect. Any other value falls to the else branch, which logs
		// at level 3 and does nothing else, so the machine stays in this state.
		if (ClientSettings.isModeOff() || ClientSettings.isModeDynamic()
				|| ClientSettings.isModeLocalNetwork() || ClientSettings.isModeMinimal()) {
			// WLAN wins whenever it is available, in all four modes, Off and Minimal included.
			// Those two modes only restrict mobile data.
			if(AppUtils.isWlanAvailable()){
				// needRegisterInWifi is cleared only when the SIP stack already reports ready.
				// Otherwise it keeps its value and the WLAN connect still proceeds.
				if(fmcRegistrationStateMachine.isSipStackReady()) {
					fmcRegistrationStateMachine.setNeedRegisterInWifi(false);
				}
				if (DebugFlags.enabled) AppUtils.getLogger().log(1, "Calling connect and rgstr w/ wifi only params");
				RegistrationStateMachine.connectAndRegister(fmcRegistrationStateMachine, ConnectionParams.forWlan());
			}else {
				
				// With neither bearer reported available there is nothing to connect over, so the
				// method returns and waits for a later connection event.
				if(!AppUtils.isGprsAvailable()) {
					if (DebugFlags.enabled) AppUtils.getLogger().log(0, "According to CoverageInfo, neither WLAN nor GPRS available");
					return ;
				} else {
					// Off and Minimal never use mobile data, so with WLAN missing they stop here
					// even when GPRS is up.
					if (ClientSettings.isModeOff()) {
						if (DebugFlags.enabled) AppUtils.getLogger().log(0, "GPRS off and no wifi detected, not registering");
						return ;
					}	
					if (ClientSettings.isModeMinimal()) {
						if (DebugFlags.enabled) AppUtils.getLogger().log(0, "GPRS Minimal and no wifi detected, not registering");
						return ;
					}	
					
					// LocalNetwork refuses GPRS while roaming; Dynamic skips this check. Example:
					// Dynamic while roaming reaches the GPRS connect below, but LocalNetwork while
					// roaming returns at the roaming check.
					if (ClientSettings.isModeLocalNetwork())
					{
						if(AppUtils.isGprsRoaming()) {
							if (DebugFlags.enabled) AppUtils.getLogger().log(0, "Currently GPRS roaming, not connecting");
							return;
						}
						if (DebugFlags.enabled) AppUtils.getLogger().log(0, "Not roaming, going to connect via GPRS");
					}
					if (DebugFlags.enabled) AppUtils.getLogger().log(1, "Calling connect and rgstr w/ GPRS only params");
					RegistrationStateMachine.connectAndRegister(fmcRegistrationStateMachine, ConnectionParams.forGprs());
				}
			}
		} else {
			if (DebugFlags.enabled) AppUtils.getLogger().log(3, "FmcSettings dual mode net settings did not match one of the expected values");
		}
    }

    @Override
    public final void onConnect2Proxy( RegistrationStateMachine fmcRegistrationStateMachine,
			ConnectionParams params ){
		// The params are stored before the transition so that later states can read them, for
		// example through isWlan() or isGprs().
		fmcRegistrationStateMachine.connectionParams = params;
		if (DebugFlags.enabled) AppUtils.getLogger().log(1, "FmcNotConnectedState -> mFmcConnectingState (onConnect2Proxy)");
		// The transition precedes connect() so that results reported for this connection go to
		// connectingState. This state only logs and drops onConnected2Proxy and
		// onConnection2ProxyFailed.
		fmcRegistrationStateMachine.transitionTo(fmcRegistrationStateMachine.connectingState);
		fmcRegistrationStateMachine.sipService.connect(fmcRegistrationStateMachine, params);
    	
	}

    @Override
    public final void onRegError( RegistrationStateMachine fmcRegistrationStateMachine,
			int error) {
		if (DebugFlags.enabled) AppUtils.getLogger().log(0, "FmcNotConnectedState ignoring onRegError()");
		
	}

    @Override
    public final void onStartUnreg( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log(0, "FmcNotConnectedState ignoring onStartUnreg()");

    }

    @Override
    public final void onRegUnauthorized( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log(0, "FmcNotConnectedState ignoring onRegUnauthorized()");
		
	}

    @Override
    public final void onRegTimeout( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log(0, "FmcNotConnectedState ignoring onRegTimeout()");

    }
    
    @Override
    public final void onRegExpire( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log(0, "FmcNotConnectedState ignoring onRegExpire()");
    }

    @Override
    public final void onConnected2Proxy( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log(0, "FmcNotConnectedState ignoring onConnected2Proxy()");

    }

    @Override
    public final void onConnection2ProxyFailed( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log(0, "FmcNotConnectedState ignoring onConnection2ProxyFailed()");

    }

    @Override
    public final void onWLANConnected( RegistrationStateMachine fmcRegistrationStateMachine ) {
		// No coverage check is made here because the event itself reports WLAN up. Every accepted
		// mode, Off and Minimal included, connects over WLAN.
		ClientSettings.isDualModeSelected();
		if ( ClientSettings.isModeOff() || ClientSettings.isModeDynamic() || ClientSettings.isModeLocalNetwork()
				|| ClientSettings.isModeMinimal()) {
			
			if (DebugFlags.enabled) AppUtils.getLogger().log(1, "Calling connect and rgstr w/ wifi only params");
			RegistrationStateMachine.connectAndRegister(fmcRegistrationStateMachine, ConnectionParams.forWlan());
		} else {
			if (DebugFlags.enabled) AppUtils.getLogger().log(3, "FmcSettings dual mode net settings did not match one of the expected values");
		}

	}

	/**
	 * Empty because there is no connection whose bearer could be lost.
	 */
	@Override
	public final void onGPRSDisconnected( RegistrationStateMachine fmcRegistrationStateMachine ) {

	}

	@Override
	public final void onGPRSConnected( RegistrationStateMachine fmcRegistrationStateMachine ) {
		// Off and Minimal return silently first, as they never connect over mobile data.
		if (!ClientSettings.isModeOff() && !ClientSettings.isModeMinimal())    			
		{
			ClientSettings.isDualModeSelected();
			if (!ClientSettings.isModeDynamic() && !ClientSettings.isModeLocalNetwork())
			{
				if (DebugFlags.enabled) AppUtils.getLogger().log(3, "FmcSettings dual mode net settings did not match one of the expected values");
			} else if (NetworkMonitor.isMobileDataConnected()
					&& !(ClientSettings.isModeLocalNetwork() && AppUtils.isGprsRoaming())) {
				if (DebugFlags.enabled) AppUtils.getLogger().log(1, "Calling connect and rgstr w/ GPRS only params");
				RegistrationStateMachine.connectAndRegister(fmcRegistrationStateMachine, ConnectionParams.forGprs());
			}
		}
	
	}

	public final void onGprsRoamingChanged( RegistrationStateMachine fmcRegistrationStateMachine ) {
			
	}

    @Override
    public final void onConnectionToServerLost( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log(0, "FmcNotConnectedState ignoring onConnectionToServerLost()");
    }

    @Override
    public final void onDeviceSleeping( RegistrationStateMachine fmcRegistrationStateMachine ) {
		if (DebugFlags.enabled) AppUtils.getLogger().log(0, "FmcNotConnectedState ignoring onDeviceSleeping()");
    }
    
	@Override
	public final String toString() {
		return "Not Connected";
	}
}
