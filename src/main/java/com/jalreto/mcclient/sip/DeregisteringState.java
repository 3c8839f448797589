/*
 * Handles registration events after an unregister request is sent and before its outcome is known.
 * A 200 moves the machine to notRegisteredState, so the connection stays up without a binding. A
 * non-401 error response, or enough 401s to bring lastError to 2, sends it back to
 * registeredState. A timeout, a lost server connection or the loss of the bearer in use drops it
 * to unregisteredState with defaultExpires reset to the configured value. New start or stop
 * requests, connection events and bearer arrivals are only logged.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;

/**
 * State of the machine transitioning to "not registered to the server"
 * 
 * @see RegistrationState
 */
final class DeregisteringState implements RegistrationState {
  
    @Override
    public void onStartReg(RegistrationStateMachine machine) {
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "FmcDeRegisteringState ignoring onStartReg()");
        }
    }

    /**
     * Any error response other than 401 returns the machine to registeredState; errCode itself is
     * not used to choose the target.
     */
    @Override
    public void onRegError(RegistrationStateMachine machine, int errCode) {        
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(1, "FmcDeRegisteringState -> FmcRegisteredState (onRegError)");
        }
        machine.transitionTo(machine.registeredState);
    }
   
    @Override
    public void onConnect2Proxy(RegistrationStateMachine machine, ConnectionParams params) {
        if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "FmcDeRegisteringState ignoring onConnect2Proxy()");
        }
    }

    @Override
    public void onStartUnreg(RegistrationStateMachine machine) {
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "FmcDeRegisteringState ignoring onStartUnreg()");
        }
    }

    @Override
    public void onRegOK(RegistrationStateMachine machine, int expiresValue) {
        // A 200 to the unregister removed the binding: connected, not registered.
        machine.registerPending = false;
        machine.transitionTo(machine.notRegisteredState);
    }

    @Override
    public void onRegUnauthorized(RegistrationStateMachine machine) {
        /**
         * Counts 401 responses to the unregister request; from the second one on
         * the machine goes back to the registered state.
         * */
        machine.lastError = machine.lastError + 1;

        // With lastError at 0 on entry, the first 401 leaves it at 1 with no transition, and the
        // second reaches 2 and returns to registeredState. Nothing in this state resets lastError,
        // so a higher value on entry switches on the first 401.
        if(machine.lastError >= 2) {
            if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
                AppUtils.getLogger().log(1, "FmcDeRegisteringState -> FmcRegisteredState (onRegUnauthorized)");
            }
            machine.transitionTo(machine.registeredState);
        }
    }

    @Override
    public void onRegTimeout(RegistrationStateMachine machine) {
      // Unlike the bearer-loss and server-loss handlers, no stack disconnect is issued before
      // dropping to unregisteredState.
      machine.defaultExpires = ClientSettings.getRegistrationExpiry();
      machine.registerPending = false;
      machine.transitionTo(machine.unregisteredState);
    }

    @Override
    public void onRegExpire(RegistrationStateMachine machine) {
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "FmcDeRegisteringState ignoring onRegExpire()");
        }
    }

    @Override
    public void onConnected2Proxy(RegistrationStateMachine machine) {
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "FmcDeRegisteringState ignoring onConnected2Proxy()");
        }
    }

    @Override
    public void onConnection2ProxyFailed(RegistrationStateMachine machine) {
        if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
            AppUtils.getLogger().log(0, "FmcDeRegisteringState ignoring onConnection2ProxyFailed()");
        }
    }

    @Override
    public void onWLANDisconnected(RegistrationStateMachine sm) {
      // Only a connection made with WLAN parameters is affected; a GPRS-based one survives a WLAN
      // loss.
      if(sm.connectionParams.isWlan()) {
        sm.sipService.disconnect(sm);
        sm.defaultExpires = ClientSettings.getRegistrationExpiry();
        sm.registerPending = false;
        sm.transitionTo(sm.unregisteredState);
      }
    }

    @Override
    public void onWLANConnected(RegistrationStateMachine sm) {
      if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(0, "FmcDeRegisteringState ignoring onWLANConnected()");
      }
    }

    @Override
    public void onDeviceSleeping(RegistrationStateMachine sm) {
      if(ClientSettings.isModeOff()) {
        return;
      }
      // Besides the usual reset, retryCount is zeroed here, which onGPRSDisconnected and the
      // connecting state's sleep handler do not do.
      if(sm.connectionParams.isGprs()) {
        sm.sipService.disconnect(sm);
        sm.defaultExpires = ClientSettings.getRegistrationExpiry();
        sm.registerPending = false;
        sm.retryCount = 0;
        sm.transitionTo(sm.unregisteredState);
      }
    }

    @Override
    public void onGPRSDisconnected(RegistrationStateMachine sm) {
      if(sm.connectionParams.isGprs()) {
        sm.sipService.disconnect(sm);
        sm.defaultExpires = ClientSettings.getRegistrationExpiry();
        sm.registerPending = false;
        sm.transitionTo(sm.unregisteredState);
      }
    }

    @Override
    public void onGPRSConnected(RegistrationStateMachine sm) {
      if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(0, "FmcDeRegisteringState ignoring onGPRSConnected()");
      }
    }

    @Override
    public void onConnectionToServerLost(RegistrationStateMachine sm) {
      // Applies whatever bearer is in use, with the disconnect before the reset and transition.
      sm.sipService.disconnect(sm);
      sm.defaultExpires = ClientSettings.getRegistrationExpiry();
      sm.registerPending = false;
      sm.transitionTo(sm.unregisteredState);
    }

    @Override
    public String toString() {
        return "Deregistering";
    }
}
