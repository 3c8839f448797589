package com.jalreto.mcclient.service;

import android.os.Message;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.state.CallSnapshot;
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
        service.startSip();
    }

    @Override
    public final void addListener(CallActionListener listener) {
        Logger.log("SipService", "addListener() called");

        if (listener != null) {
            SipService.listeners.addListener(listener);
        }
    }

    @Override
    public final void setCallee(String callee) {
        service.setCallee(callee);
    }

    @Override
    public final void setSettingInt(String key, final int value) {
        service.setIntSetting(key, value);
    }

    @Override
    public final void setSettingBool(String key, boolean value) {
        service.setBoolSetting(key, value);
    }

    @Override
    public final void updateSettings(String username, boolean useSSL, int localPort) {
        synchronized (service.sipSettings) {
            service.sipSettings.setUsername(username);
            service.sipSettings.setUseSsl(useSSL);
            service.sipSettings.setLocalPort(localPort);
        }
    }

    @Override
    public final synchronized void stop() {
        service.stopSip();
    }

    @Override
    public final void removeListener(CallActionListener listener) {
        Logger.log("SipService", "removeListener() called");

        if (listener != null) {
            SipService.listeners.removeListener(listener);
        }
    }

    @Override
    public final void setUsername(String userName) {
        service.setUsername(userName);
    }

    @Override
    public final void register() {
        Logger.log("SipService", "register called");

        // if we have a sip manager, perform a register.
        if (service.sipManager != null) {
            // only if registering is allowed
            if (SipUtil.canDoRegister()) {
                // Perform a registration
                service.sipManager.register();
            }
        } else {
            // Initialize the service (and perform a registration)
            service.startSip();
        }
    }

    /**
     * Sets the password
     * 
     * @param password the new password
     */
    @Override
    public final void setPassword(String password) {
        service.setPassword(password);
    }

    @Override
    public final void reRegister() {
        Logger.log("SipService", "reRegister called");

        if (service.sipManager != null) {

            // As optimization, only re-register if is registered. Else try register once more.
            if (SipService.isRegisteredSip()) {
                service.sipManager.reRegister();
            } else {
                // only if registering is allowed
                if (SipUtil.canDoRegister()) {
                    service.sipManager.register();
                }
            }
        }
    }

    @Override
    public final void sendMessage(String text) {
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

        boolean retval = service.licenseManager.saveKey(key);
        if (retval) {
            service.licenseManager.applyKey();
            if (service.sipManager != null) {
                service.sipManager.register();
            }
        }

        Logger.log("SipService", "activate() result: " + retval);
        return retval;
    }

    /**
     * Restarts the service, or starts it if it is not running
     */
    @Override
    public final synchronized void restart() {

        // Starts the service if and only if not running already
        if (!service.running) {
            Logger.log("SipService", "restart called but not running");

            service.startSip();
            return;
        }

        Logger.log("SipService", "restart called");

        // Restart the service
        service.restartSip();
    }

    @Override
    public final void setServer(String server) {
        service.setServer(server);
    }

    @Override
    public final boolean isRunning() {
        return service.running;
    }

    /**
     * Returns the current registration mode.
     * 
     * @return 0 if not registered, 1 for partial and 2 for full registration
     */
    @Override
    public final int getRegistrationMode() {
        int mode;
        if (!SipService.isRegisteredSip()) {
            Logger.verbose("SipService", "NO_REGISTRATION_MODE");
            mode = 0;
        } else if (service.isRegisteredForSignalling()) {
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
    public final boolean isRegistered() {
        return service.isGsmCallActive();
    }

    /**
     * This method is provided to let external UI say it is partial registeration,
     * used together with getRegistrationMode() published above
     * 
     * @return true if partially registered
     */
    @Override
    public final boolean isPartiallyRegistered() {
        return service.isInCall();
    }

    /**
     * This method allows to enable calls from outside
     */
    @Override
    public final void enableCalls() {
        service.hangupCall();
    }

    /**
     * This method allows to disable calls from outside
     */
    @Override
    public final void disableCalls() {
        service.answerIncomingCall();
    }

    /**
     * This method is provided to let external UI say what time we are connected to,
     * use together with getRegistrationMode() published above.
     * 
     * @return Time or zero in case not registered.
     */
    @Override
    public final long getRegistrationTime() {
        return (service.registrationInfo != null) && (service.registrationInfo.registrationDate != null)
                ? service.registrationInfo.registrationDate
                .getTime() : 0;
    }

    /**
     * This method is provided to let external UI say which state the call is
     * in, use together with getRegistrationMode() published above, and
     * in case inside call
     * 
     * @return SignalingState object
     */
    @Override
    public final CallSnapshot getSignalingState() {
        Logger.log("SipService", "getSignalingState() called : mCurrentSignalingState: "
                + String.valueOf(service.currentSignalingState));
        return service.getActiveCallInfo();
    }

    /**
     * Returns the key from the license file, or an empty string after
     * clearing the stored key if it is not valid.
     */
    @Override
    public final String getLicenseKey() {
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
    public final boolean needsLicense() {
        boolean doNeed = false;

        if (AppUtils.isAmc() && ClientSettings.isLicenseExempt()) {
            // No matter if has key, not needed anymore
        } else {

            String keyFromLicenseFile = LicenseManager.readKeyFromFile();
            Logger.log("SipService", "keyFromLicenseFile: " + keyFromLicenseFile);
            // the key from the license file is checked unless the service is
            // activated and the file holds no key
            if (!service.licenseManager.isActivated() || !AppUtils.isEmpty(keyFromLicenseFile)) {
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
    @Override
    public final boolean isSettingsReady() {
        return (service.sipSettings != null ? service.sipSettings.isReady() : false);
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
        return service.simSwitchControl.consumeSimSwitchFlag();
    }

    /**
     * Returns a boolean to let UI know whether an old SIM was stored.
     * 
     * @return True iff an old SIM was found
     */
    @Override
    public final boolean isSimCardPresent() {
        return SimSwitchControl.hasOldSim();
    }

    @Override
    public final boolean isLicensed() {
        return service.licensed;
    }

    @Override
    public final boolean hasLicenseKey() {
        return LicenseManager.hasKey();
    }
}
