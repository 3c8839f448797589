/*
 * Exposes the SIP service to UI clients as a thin layer: most calls either write a setting through
 * SettingsStore or delegate to the SipService it holds. Engine lifecycle goes through startEngine,
 * stopEngine and requestReinit. Registration goes through registrationStateMachine when it exists,
 * license checks through LicenseManager, and the SIM switch flag through service.simSwitchControl.
 * start, shutdown and restart are synchronized on the binder, so these lifecycle calls and the
 * settings block in updateSettings run one at a time.
 */
package com.jalreto.mcclient.service;

import android.os.Message;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.callstatus.CallSnapshot;
import com.jalreto.mcclient.sip.SipUtil;
import com.jalreto.util.AppUtils;

import java.io.File;

/**
 * IBinder API definition
 */
final class SipServiceBinder extends SipServiceBase {

    /**
     * Reference instance to the service object
     */
    final SipService service;

    /**
     * Constructor
     * 
     * @param serviceInstance the service this binder works on
     */
    SipServiceBinder(SipService serviceInstance) {
        service = serviceInstance;
    }

    // ** Methods implementing service functionality **

    /**
     * Starts the service
     */
    @Override
    public final synchronized void start() {
        // Shares the binder lock with shutdown and restart, so concurrent start and stop requests
        // run in turn.
        service.startEngine();
    }

    @Override
    public final void addUiListener(CallActionListener listener) {
        Logger.log("SipService", "addListener() called");

        if (listener != null) {
            // A null listener is ignored rather than added.
            SipService.addCallActionListener(listener);
        }
    }

    public final void setCallee(String callee) {
        SettingsStore.putString(service, "SipSettings", "callee", callee);
    }

    public final void setSettingInt(String key, final int value) {
        // Integers are stored as strings in SipSettings; for example, 5060 is written as "5060".
        SettingsStore.putString(service, "SipSettings", key, String.valueOf(value));
    }

    public final void setSettingBool(String key, boolean value) {
        SettingsStore.putBoolean(service, "SipSettings", key, value);
    }

    public final void updateSettings(String username, boolean useSSL, int localPort) {
        synchronized (this) {
            // The three writes are grouped under the binder lock so concurrent calls don't
            // interleave. useSSL true stores TLS as the protocol and false stores UDP.
            SettingsStore.setSipUsername(service, username);
            SettingsStore.setProtocol(service, useSSL ? "TLS" : "UDP");
            SettingsStore.putString(service, "SipSettings", "local_port", String.valueOf(localPort));
        }
    }

    @Override
    public final synchronized void shutdown() {
        service.stopEngine();
    }

    @Override
    public final void removeUiListener(CallActionListener listener) {
        Logger.log("SipService", "removeListener() called");

        if (listener != null) {
            SipService.removeCallActionListener(listener);
        }
    }

    public final void setUsername(String userName) {
        SettingsStore.setSipUsername(service, userName);
    }

    public final void register() {
        // Without a registration state machine the engine is started instead. With one, a
        // registration starts only when SipUtil.canDoRegister() allows it, and otherwise nothing
        // happens.
        Logger.log("SipService", "register called");

        // if we have a sip manager, perform a register.
        if (service.registrationStateMachine != null) {
            // only if registering is allowed
            if (SipUtil.canDoRegister()) {
                // Perform a registration
                service.registrationStateMachine.onStartReg();
            }
        } else {
            // Initialize the service (and perform a registration)
            service.startEngine();
        }
    }

    /**
     * Sets the password
     * 
     * @param password the new password
     */
    public final void setPassword(String password) {
        SettingsStore.setSipPassword(service, password);
    }

    @Override
    public final void reregister() {
        Logger.log("SipService", "reRegister called");

        // Without a state machine reregister does nothing, unlike register, which then starts the
        // engine.
        if (service.registrationStateMachine != null) {

            // Re-registering restarts the SIP engine, so a changed account, transport or registrar
            // is used, registered before or not (if not, only if registering is allowed).
            if (SipService.isRegistered() || SipUtil.canDoRegister()) {
                service.requestReinit();
            }
        }
    }

    @Override
    public final void sendCommand(String text) {
        // The text goes to serviceHandler as message 18 with the text as obj, so it is handled on
        // that handler's thread, not the caller's.
        Message msg = service.serviceHandler.obtainMessage();
        msg.what = 18;
        msg.obj = text;
        service.serviceHandler.sendMessage(msg);
    }

    @Override
    public final void unregister() {
        Logger.log("SipService", "unregister() called");
        service.unregisterSip();
    }

    /**
     * License key verification and storage on device.
     * 
     * @return true iff license file got created and key written.
     */
    @Override
    public final boolean activate(String key) {
        Logger.log("SipService", "activate() called + " + key);

        // The key is applied and a registration started only when saving succeeded; the save
        // result is returned either way.
        boolean retval = service.licenseManager.saveKey(key);
        if (retval) {
            service.licenseManager.applyKey();
            if (service.registrationStateMachine != null) {
                service.registrationStateMachine.onStartReg();
            }
        }

        Logger.log("SipService", "activate() result: " + retval);
        return retval;
    }

    /**
     * Restarts the service, or starts it if it is not running
     */
    public final synchronized void restart() {

        // Starts the service if and only if not running already
        if (!service.engineStarted) {
            Logger.log("SipService", "restart called but not running");

            service.startEngine();
            return;
        }

        Logger.log("SipService", "restart called");

        // Restart the service
        service.requestReinit();
    }

    public final void setServer(String server) {
        SettingsStore.setRegistrar(service, server);
    }

    @Override
    public final boolean isRunning() {
        return service.engineStarted;
    }

    /**
     * Returns the current registration mode.
     * 
     * @return 0 if not registered, 1 for partial and 2 for full registration
     */
    @Override
    public final int getRegistrationMode() {
        int mode;
        // Registration is checked first, so partial mode can only be reported while registered.
        if (!SipService.isRegistered()) {
            Logger.verbose("SipService", "NO_REGISTRATION_MODE");
            mode = 0;
        } else if (service.isRegisteredOnlyForSignalling()) {
            Logger.verbose("SipService", "PARTIAL_REGISTRATION_MODE");
            mode = 1;
        } else {
            Logger.verbose("SipService", "FULL_REGISTRATION_MODE");
            mode = 2;
        }
        return mode;
    }

    /**
     * This method is provided to let external UI say it is online,
     * used together with getRegistrationMode() published above
     * 
     * @return true if online
     */
    @Override
    public final boolean isGsmCallActive() {
        return service.isGsmCallActive();
    }

    /**
     * This method is provided to let external UI say it is partial registeration,
     * used together with getRegistrationMode() published above
     * 
     * @return true if partially registered
     */
    @Override
    public final boolean isCallActive() {
        return service.isInCall();
    }

    /**
     * This method allows to enable calls from outside
     */
    @Override
    public final void hangupCall() {
        service.hangupCall();
    }

    /**
     * This method allows to disable calls from outside
     */
    @Override
    public final void answerIncomingCall() {
        service.answerIncomingCall();
    }

    /**
     * This method is provided to let external UI say what time we are connected to,
     * use together with getRegistrationMode() published above.
     * 
     * @return Time or zero in case not registered.
     */
    @Override
    public final long getStartTime() {
        // Read from the static callActionNotifier on SipService, not from this binder's service
        // instance.
        return SipService.callActionNotifier.getRegisteredSince();
    }

    /**
     * This method is provided to let external UI say which state the call is
     * in, use together with getRegistrationMode() published above, and
     * in case inside call
     * 
     * @return SignalingState object
     */
    @Override
    public final CallSnapshot getCallSnapshot() {
        Logger.log("SipService", "getSignalingState() called : mCurrentSignalingState: "
                + String.valueOf(service.callStatus));
        // The log shows the callStatus field, but the returned value comes from getCallStatus().
        return service.getCallStatus();
    }

    /**
     * Returns the key from the license file, or an empty string after
     * clearing the stored key if it is not valid.
     */
    public final String getLicenseKey() {
        // An invalid key is cleared in three places: the license manager, the stored setting, and
        // the file ce in the data directory, which is overwritten with an empty string.
        String key = LicenseManager.readKeyFromFile();

        if (!LicenseManager.isValidKey(key)) {
            // remove stale key
            service.licenseManager.setKey("");
            SettingsStore.setLicenseKey(SipService.getContext(), "");

            // clear the key file
            File file = new File(AppUtils.getDataDirectory() + "ce");
            LicenseManager.writeFile(file, "");
            key = "";
        }
        return key;
    }

    /**
     * Checks whether a license key still has to be entered.
     * 
     * @return True if a valid license key is needed but not available
     */
    @Override
    public final boolean isActivationNeeded() {
        boolean doNeed = false;

        // With isAmc() and a license exemption, activation is never needed, whatever key is
        // stored.
        if (AppUtils.isAmc() && ClientSettings.isLicenseExempt()) {
            // No matter if has key, not needed anymore
        } else {

            String keyFromLicenseFile = LicenseManager.readKeyFromFile();
            Logger.log("SipService", "keyFromLicenseFile: " + keyFromLicenseFile);
            // the key from the license file is checked unless the service is
            // activated and the file holds no key
            if (!service.licenseManager.isActivated() || !AppUtils.isEmpty(keyFromLicenseFile)) {
                // An activated service with an empty key file skips this check and needs nothing.
                // Otherwise the file's key, even an empty one, goes to isValidKey, and a rejection
                // means activation is needed.
                if (!LicenseManager.isValidKey(keyFromLicenseFile)) {
                    doNeed = true;
                }
            }
        }

        return doNeed;
    }

    /**
     * isSettingsReady
     */
    public final boolean isSettingsReady() {
        return ClientSettings.settingsAvailable;
    }

    /**
     * Returns a boolean to let UI get information about a pending SIM switch.
     * Calling this method will consume it so that consequetive calls returns
     * false.
     * 
     * @return true if a SIM switch was pending
     */
    @Override
    public final boolean isSimSwitched() {
        // Consumes the flag, so only the first caller after a detected switch gets true.
        return service.simSwitchControl.consumeSimSwitchFlag();
    }

    /**
     * Returns a boolean to let UI know whether an old SIM was stored.
     * 
     * @return True iff an old SIM was found
     */
    public final boolean isSimCardPresent() {
        // Reports whether a SIM serial is stored in settings, not whether a card is inserted.
        return SimSwitchControl.hasOldSim();
    }

    public final boolean isLicensed() {
        return service.licensed;
    }

    public final boolean hasLicenseKey() {
        return LicenseManager.hasKey();
    }

    /**
     * Remembers a feature whose number the user enters next: the next number dialled is sent as
     * this feature (call selector, message 9). An empty sequence forgets it.
     */
    @Override
    public final void placeCall(String dtmfSequence, boolean prefixed, int terminatedFlag) {
        // All four tracker fields are set together, and waiting is reset to false for each new
        // feature.
        service.featureCallTracker.setDtmfSequence(dtmfSequence);
        service.featureCallTracker.setFeatureCode(prefixed);
        service.featureCallTracker.setFeatureType(terminatedFlag);
        service.featureCallTracker.setWaiting(false);
    }

    /**
     * The client is provisioned from an OTA configuration URL, so the configuration is fetched
     * again whenever a download is allowed.
     */
    @Override
    public final boolean isMbiConfiguration() {
        // True whenever any OTA URL is configured.
        return AppUtils.isNotEmpty(ClientSettings.getOtaUrl());
    }

    @Override
    public final void sendDtmf(String sequence, int terminate) {
        // The forwarding status is saved from the sequence before the DTMF is sent.
        AppUtils.saveForwardingStatus(sequence);
        service.sendDtmf(sequence, terminate);
    }

    /**
     * The user's new mobile number after a SIM change is handed to the controller.
     */
    @Override
    public final void setSimNumber(String number) {
        service.onSimNumberSwitched(number);
    }

    /**
     * GSM call to the number: direct, or by call-through.
     */
    @Override
    public final void dialDestination(String number, boolean callThrough) {
        service.startCellularCall(number, callThrough);
    }
}
