/*
 * Handles registration-machine events while a REGISTER attempt is outstanding. A success answer
 * moves to the registered state and schedules a refresh alarm. Errors, repeated unauthorized
 * answers and exhausted timeouts end in the failed or not-registered state, with a retry alarm set
 * by scheduleRetry. A first timeout is treated as a broken connection: the machine reconnects and
 * tries again, with the renewing flag marking that this was done. A later timeout while renewing
 * is still set tries the next registrar, or gives up until the retry fires. Network changes either
 * abandon the attempt or restart it over the new network, depending on the dual-mode setting.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.AlarmScheduler;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;

final class RegisteringState implements RegistrationState {

    @Override
    public final void onStartReg(RegistrationStateMachine machine) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "FmcRegisteringState ignoring onStartReg()");
        }
    }
	
    @Override
    public final void onRegError(RegistrationStateMachine machine, int reason) {
        // The pending flag is cleared on every path, so neither target state sees this attempt as
        // still in progress.
        machine.registerPending = false;
        // Any error other than -1 goes to the failed state; -1 leaves the pending state and goes
        // to the not-registered state instead. In both cases a retry is scheduled.
        if (reason != -1) // -1 is handled like a registration timeout
            machine.transitionTo(machine.failedState);
        else
            machine.transitionTo(machine.notRegisteredState);
        // regardless of the error, must schedule retry!
        scheduleRetry(machine);
    }
	
	/**
	 * Shared by every give-up path. Clearing renewing means the next timeout again starts with a
	 * reconnect rather than a registrar switch. The retry delay comes from
	 * getRegistrationTimeoutMs; a negative value sets no alarm and leaves the alarm scheduler
	 * unrefreshed, so this method then only updates the flags.
	 */
	private static void scheduleRetry(RegistrationStateMachine machine) {
	    machine.renewing = false;
	    RegistrationStatus.statusChanged = true;
        int nRetry = machine.getRegistrationTimeoutMs();
        if (nRetry >= 0) {
            if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(1, "will try to register again in " + nRetry + " ms");
            }
            machine.scheduleRegistrationIntent(nRetry,
                    "com.jalreto.mcclient.REGISTRATION_ERROR_HANDLING");
            AlarmScheduler.getInstance().refresh();
        }
	}

    @Override
    public final void onConnect2Proxy(RegistrationStateMachine machine, ConnectionParams connParams) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "FmcRegisteringState ignoring onConnect2Proxy()");
        }
    }
	
    @Override
    public final void onStartUnreg(RegistrationStateMachine machine) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "FmcRegisteringState: ignoring onStartUnreg() because in the process of registering ");
        }
    }
	
    @Override
    public final void onRegOK(RegistrationStateMachine machine, int expires) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(1, "FmcRegisteringState -> FmcRegisteredState (onRegOK), expires in: " + expires);
        }
        // The retry count is reset on success.
        machine.transitionTo(machine.registeredState);
        machine.retryCount = 0;
        RegistrationStatus.statusChanged = true;
        
        // The refresh delay is the granted expiry in seconds, converted to ms and scaled by the
        // measure ratio, then floored at the keep-alive interval. For example, expires 3600 with
        // ratio 0.8 gives 2,880,000 ms, and a 30 s keep-alive floor of 30,000 ms does not apply.
        // Expires 0 gives 0, which the floor raises to the keep-alive value. The product expires *
        // 1000 is int arithmetic, so expiries above 2,147,483 s overflow before scaling.
        int nRefresh = (int) (expires * 1000 * ClientSettings.getMeasureRatio());
        nRefresh = Math.max(nRefresh, ClientSettings.getKeepAliveInterval() * 1000);
        // Because of the floor above, this check passes whenever the keep-alive interval is
        // non-negative.
        if (nRefresh >= 0) {
            if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(1, "register will expire in " + nRefresh + " ms");
            }
            machine.scheduleRegistrationIntent(nRefresh,
                    "com.jalreto.mcclient.REGISTRATION_NORMAL");
            AlarmScheduler.getInstance().refresh();
        }
    }

    @Override
    public final void onRegUnauthorized(RegistrationStateMachine machine) {
        // The count is kept across answers within the attempt and is reset in
        // RegisteredState.onStartUnreg. Trace: the first answer takes lastError from 0 to 1 and
        // the attempt stays in this state; the second takes it to 2 and fails with a retry.
        machine.lastError++;
        // give up only after the second unauthorized answer
        if (machine.lastError >= 2) {
            machine.registerPending = false;
            machine.transitionTo(machine.failedState);
            // regardless of the error, must schedule retry!
            scheduleRetry(machine);
        }
    }

    @Override
    public final void onRegTimeout(RegistrationStateMachine machine) {
        // On the first timeout, both calls go through the machine. onConnectionToServerLost leaves
        // this state for the unregistered one, so the following onStartReg is handled by the
        // unregistered state rather than ignored here.
        if (!machine.renewing) {
            if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(2, "Connection to server might be broken, resetting connection and trying to register again...");
            }
            machine.renewing = true;
            machine.onConnectionToServerLost();
            machine.onStartReg();
        }
        else {
            machine.renewing = false;
            // Second timeout while renewing. If another registrar exists, the connection is
            // dropped and the SIP service is asked to reinitialise, with no retry alarm. If the
            // list is exhausted, the attempt ends and only the retry alarm will start another one.
            if(RegistrarList.getInstance().switchToNextRegistrar()) {
                if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                    AppUtils.getLogger().log(2, "Switched to next registrar in list, " +
                    	"next trying to re-register again.");
                }
                machine.onConnectionToServerLost();
                SipService service = SipService.getInstance();
                service.requestReinit();
            } else {
                machine.registerPending = false;
                machine.transitionTo(machine.notRegisteredState);
                // regardless of the error, must schedule retry!
                scheduleRetry(machine);
            }
        }
    }
    
    @Override
    public final void onRegExpire(RegistrationStateMachine machine) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "FmcRegisteringState ignoring onRegExpire()");
        }
    }
	
    @Override
    public final void onConnected2Proxy(RegistrationStateMachine machine) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "FmcRegisteringState ignoring onConnected2Proxy()");
        }
    }
	
    @Override
    public final void onConnection2ProxyFailed(RegistrationStateMachine machine) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "FmcRegisteringState ignoring onConnection2ProxyFailed()");
        }
    }
	
    @Override
    public final void onWLANDisconnected(RegistrationStateMachine machine) {
        // Only an attempt running over WLAN is abandoned. No retry is scheduled; the machine
        // simply waits in the unregistered state.
        if (machine.connectionParams.isWlan()) {
            machine.sipService.disconnect(machine);
            machine.defaultExpires = ClientSettings.getRegistrationExpiry();
            if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(1, "FmcRegisteringState -> FmcNotConnectedState (onWLANDisconnected)");
            }
            machine.registerPending = false;
            machine.transitionTo(machine.unregisteredState);
        }
    }
	
    @Override
    public final void onWLANConnected(RegistrationStateMachine machine) {
        // special case for dual mode: restart registration process through wifi
        ClientSettings.isControllerOlderThan19();
        // In these four modes a new WLAN restarts the attempt over WLAN, whatever network the
        // current attempt uses. Any other mode only logs and keeps the current attempt.
        if (ClientSettings.isModeOff() 
                || ClientSettings.isModeDynamic() 
                || ClientSettings.isModeLocalNetwork()
                || ClientSettings.isModeMinimal()) {
            if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(1, "Aborting registration attempt and trying brand new wifi connection");
            }
            machine.sipService.disconnect(machine);
            machine.defaultExpires = ClientSettings.getRegistrationExpiry();
            if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(1, "FmcRegisteringState -> FmcNotConnectedState (onWLANConnected)");
            }
            machine.transitionTo(machine.unregisteredState);
            if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(1, "Calling connect and rgstr w/ wifi only params");
            }
            RegistrationStateMachine.connectAndRegister(machine, ConnectionParams.forWlan());
        }
        else {
        	if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        		AppUtils.getLogger().log(3, "FmcSettings dual mode net settings did not match one of the expected values");
        	}        	
        }      
    }
	
    @Override
    public final void onDeviceSleeping(RegistrationStateMachine machine) {
        // Same rule as in the registered state: sleep abandons only a GPRS attempt, and not in off
        // mode.
        if (!ClientSettings.isModeOff() && machine.connectionParams.isGprs()) {
            machine.defaultExpires = ClientSettings.getRegistrationExpiry();
            machine.sipService.disconnect(machine);
            machine.registerPending = false;
            machine.transitionTo(machine.unregisteredState);
        }
    }
	
    @Override
    public final void onGPRSDisconnected(RegistrationStateMachine machine) {
        if (machine.connectionParams.isGprs()) {
            machine.defaultExpires = ClientSettings.getRegistrationExpiry();
            machine.sipService.disconnect(machine);
            machine.registerPending = false;
            machine.transitionTo(machine.unregisteredState);
        }
    }
	
    @Override
    public final void onGPRSConnected(RegistrationStateMachine machine) {
        // special case for dual mode: restart registration process through gprs
        if (!ClientSettings.isModeOff() && !ClientSettings.isModeMinimal()) {
            ClientSettings.isControllerOlderThan19();
            if (ClientSettings.isModeDynamic() 
                    || ClientSettings.isModeLocalNetwork()){
                if (machine.connectionParams.isGprs()) {
                    if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                        AppUtils.getLogger().log(1, "Aborting gprs registration attempt and trying brand new gprs connection");
                    }
                    machine.sipService.disconnect(machine);
                    machine.defaultExpires = ClientSettings.getRegistrationExpiry();
                    machine.transitionTo(machine.unregisteredState);
                    if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                        AppUtils.getLogger().log(1, "Calling connect and rgstr w/ GPRS only params");
                    }
                    RegistrationStateMachine.connectAndRegister(machine, ConnectionParams.forGprs());
                }
            }
            else {
            	if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            		AppUtils.getLogger().log(3, "FmcSettings dual mode net settings did not match one of the expected values");
            	}        	
            }                   
        }         
    }
	
    @Override
    public final void onConnectionToServerLost(RegistrationStateMachine machine) {
        // This teardown runs whatever the connection type is. It is also reached from the
        // first-timeout path of onRegTimeout through the machine.
        machine.sipService.disconnect(machine);
        machine.defaultExpires = ClientSettings.getRegistrationExpiry();
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(1, "FmcRegisteringState -> FmcNotConnectedState (onConnectionToServerLost)");
        }
        machine.registerPending = false;
        machine.transitionTo(machine.unregisteredState);
    }
	
    @Override
    public final String toString() {
        return "Registering";
    }
}
