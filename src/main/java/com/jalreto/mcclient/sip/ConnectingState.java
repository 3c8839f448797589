/*
 * Handles registration events while the connection to the proxy is still being opened. A
 * successful connection moves the machine to notRegisteredState. A failed connection, a lost
 * server connection or the loss of the bearer in use moves it to unregisteredState. When WLAN or
 * GPRS comes up, the dual-mode setting decides whether the current attempt is dropped and
 * connectAndRegister is called again with bearer-specific parameters. Every path into
 * unregisteredState first resets defaultExpires to the configured registration expiry, so the next
 * attempt starts from the default. Register responses and start or stop requests are only logged
 * here.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.stack.gov.nist.siplite.ConnectionParams;
import com.jalreto.util.AppUtils;

/**
 * State of the machine when establishing a connection to the proxy
 * 
 * @see RegistrationState
 */
final class ConnectingState implements RegistrationState {
  
  @Override
  public void onStartReg(RegistrationStateMachine machine) {
    if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(0, "FmcConnectingState ignoring onStartReg()");
    }
  }

  @Override
  public void onRegError(RegistrationStateMachine machine, int value) {
    if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(0, "FmcConnectingState ignoring onRegError()");
    }
  }

  /**
   * A second connect request while this attempt runs is ignored, and its ConnectionParams are
   * discarded rather than kept for later.
   */
  @Override
  public void onConnect2Proxy(RegistrationStateMachine machine, ConnectionParams params) {
    if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(0, "FmcConnectingState ignoring onConnect2Proxy()");
    }
  }

  @Override
  public void onStartUnreg(RegistrationStateMachine machine) {
    if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(0, "FmcConnectingState ignoring onStartUnreg()");
    }
  }

  @Override
  public void onRegOK(RegistrationStateMachine machine, int value) {
    if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(0, "FmcConnectingState ignoring onRegOK()");
    }
  }

  @Override
  public void onRegUnauthorized(RegistrationStateMachine machine) {
    if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(0, "FmcConnectingState ignoring onRegUnauthorized()");
    }
  }

  @Override
  public void onRegTimeout(RegistrationStateMachine machine) {
    if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(0, "FmcConnectingState ignoring onRegTimeout()");
    }
  }

  @Override
  public void onRegExpire(RegistrationStateMachine machine) {
    if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(0, "FmcConnectingState ignoring onRegExpire()");
    }
  }

  @Override
  public void onConnected2Proxy(RegistrationStateMachine machine) {
    // Once the proxy connection is up the machine is connected but not registered; the REGISTER
    // follows (ConnectListener). Every other registration event in this state is logged and
    // ignored.
    machine.transitionTo(machine.notRegisteredState);
  }

  @Override
  public void onConnection2ProxyFailed(RegistrationStateMachine machine) {
    // After a failure the expiry is reset to the configured registration expiry before dropping
    // to unregistered.
    machine.defaultExpires = ClientSettings.getRegistrationExpiry();
    // The restart paths in onWLANConnected and onGPRSConnected leave registerPending untouched and
    // go straight to connectAndRegister; this path clears it because nothing is restarted.
    machine.registerPending = false;
    machine.transitionTo(machine.unregisteredState);
        
    // The UiStateController gets this state and the machine, and runs on the service timer 4000 ms
    // later, after the transition above has already taken effect.
    UiStateController termTimer = new UiStateController(this, machine);
    SipService.getInstance().timer.schedule(termTimer, 4000L);
  }

  @Override
  public void onWLANDisconnected(RegistrationStateMachine sm) {
    // Only an attempt made with WLAN parameters is dropped; a WLAN loss during a GPRS attempt is
    // ignored. The stack is disconnected first, then the same reset as a failed connection
    // follows.
    if(sm.connectionParams.isWlan()) {
      sm.sipService.disconnect(sm);
      sm.defaultExpires = ClientSettings.getRegistrationExpiry();
      sm.registerPending = false;
      sm.transitionTo(sm.unregisteredState);
    }
  }

   
  /**
   * Abort the current connection attempt and connect again with Wifi only parameters
   * 
   * @param sm machine
   */
  @Override
  public void onWLANConnected(RegistrationStateMachine sm) {

    ClientSettings.isControllerOlderThan19();
    // Proceeds only for the off, dynamic, local-network or minimal modes; any other value logs a
    // warning and leaves the current attempt running. Unlike onGPRSConnected, this restart does
    // not check which bearer the current attempt uses.
    if ((ClientSettings.isModeOff() ||
          ClientSettings.isModeDynamic() || ClientSettings.isModeLocalNetwork() ||
          ClientSettings.isModeMinimal()) == false) {
      if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(3, "FmcSettings dual mode net settings did not match one of the expected values");
      }
      return;
    }
    if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(0, "Aborting connection attempt and trying brand new wifi connection");
    }

    // The old connection is dropped and the machine leaves this state before connectAndRegister
    // runs, so the new attempt begins from unregisteredState.
    sm.sipService.disconnect(sm);
    sm.defaultExpires = ClientSettings.getRegistrationExpiry();
    sm.transitionTo(sm.unregisteredState);
      
    if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
      AppUtils.getLogger().log(0, "Calling connect and rgstr w/ wifi only params");
    }
   
    RegistrationStateMachine.connectAndRegister(sm, ConnectionParams.forWlan());
  }

  @Override
  public void onDeviceSleeping(RegistrationStateMachine sm) {
    // With mode off, sleep never ends the attempt; otherwise only a GPRS attempt is dropped, while
    // a WLAN attempt continues.
    if(ClientSettings.isModeOff()) {
      return;
    }
    if(sm.connectionParams.isGprs()) {
      sm.sipService.disconnect(sm);
      sm.defaultExpires = ClientSettings.getRegistrationExpiry();
      sm.registerPending = false;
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
   
  /**
   * Abort the current registration attempt and connect again with GPRS only parameters
   * 
   * @param sm machine
   */
  @Override
  public void onGPRSConnected(RegistrationStateMachine sm) {
    // Off and minimal return without logging. Of the other modes, only dynamic and local network
    // can restart the attempt, and any remaining value is logged as unexpected.
    if(ClientSettings.isModeOff() ||
            ClientSettings.isModeMinimal()) {
      return;
    }
    
    ClientSettings.isControllerOlderThan19();
    if((ClientSettings.isModeDynamic() ||
          ClientSettings.isModeLocalNetwork()) == false) {
      if (com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(3, "FmcSettings dual mode net settings did not match one of the expected values");
      }
      return;
    }
    // The GPRS attempt is only restarted when it runs over mobile data.
    if(sm.connectionParams.isGprs()) {
      if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(1, "Aborting gprs registration attempt and trying brand new gprs connection");
      }
      sm.sipService.disconnect(sm);
      sm.defaultExpires = ClientSettings.getRegistrationExpiry();
      sm.transitionTo(sm.unregisteredState);
      if(com.jalreto.stack.gov.nist.core.DebugFlags.enabled) {
        AppUtils.getLogger().log(0, "Calling connect and rgstr w/ GPRS only params");
      }
      RegistrationStateMachine.connectAndRegister(sm, ConnectionParams.forGprs());
    }
  }

  @Override
  public void onConnectionToServerLost(RegistrationStateMachine sm) {
    // Unlike the bearer handlers, this drop happens whatever bearer the attempt uses.
    sm.sipService.disconnect(sm);
    sm.defaultExpires = ClientSettings.getRegistrationExpiry();
    sm.registerPending = false;
    sm.transitionTo(sm.unregisteredState);
  }
   
  @Override
  public String toString() {
    return "Connecting";
  }
}
