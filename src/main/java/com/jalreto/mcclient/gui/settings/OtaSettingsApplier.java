/*
 * Applies an over-the-air configuration on a worker thread. run downloads the settings into the
 * shared OtaConfigLoader, copies each downloaded field into persistent settings, restarts the main
 * activity when needed, reports the outcome through the helper's message handler, then starts
 * feature and LCR downloads and clears the loader. Most settings follow one pattern: a non-empty
 * value is stored, a value that is empty but marked present by its companion ...Set flag stores a
 * default or empty string, and otherwise the setting is left as it was. Most stored changes raise
 * the static OtaDownloadHelper.redirectEnabled flag, which run reads at its end. run may replace
 * the helper's context with the application context, and the steps after that use whatever context
 * the helper then holds.
 */
package com.jalreto.mcclient.gui.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.Message;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.SipServiceWrapper;
import com.jalreto.mcclient.gui.aastra.ProvisioningSmsProcessor;
import com.jalreto.mcclient.media.AudioLevelSettings;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.DownloadKind;
import com.jalreto.mcclient.service.LicenseManager;
import com.jalreto.mcclient.service.ui.AlertListener;
import com.jalreto.mcclient.service.ui.FmcAlertDialog;
import com.jalreto.mcclient.sip.NetworkMonitor;
import com.jalreto.mcclient.sip.RegistrarList;
import com.jalreto.util.AppUtils;
import com.jalreto.util.FeatureManager;
import com.jalreto.util.LcrTable;
import com.jalreto.util.LogLevel;

import java.io.File;
import java.util.Locale;

/**
 * Must run on a thread that has no Looper yet, such as a freshly created Thread. run calls
 * Looper.prepare, which throws on any thread that already has one, and the main thread always
 * does.
 */
final class OtaSettingsApplier implements Runnable {

    /**
     * Holds the downloaded values and their ...Set flags. download() fills it and clearFields()
     * empties it, both within a single run.
     */
    final OtaConfigLoader settings;
    /**
     * Supplies the context, message handler and alert dialog used throughout; run may replace its
     * context.
     */
    final OtaDownloadHelper helper;

    OtaSettingsApplier(OtaDownloadHelper helper, OtaConfigLoader settings) {
        this.helper = helper;
        this.settings = settings;
    }

    /**
     * Writes every downloaded field to storage in a fixed order inside one try block. An exception
     * from any setter or parse stops all later settings, while the earlier ones stay stored; the
     * exception is logged, not rethrown. Example: a non-numeric voipMicVolume makes
     * Integer.parseInt throw, so the microphone ALC, phonebook, presence, SIM switch and web URL
     * settings are all skipped.
     */
    private void applyConfiguration() {
        try {
            // A non-empty calling number is stored as given. When the value is empty but
            // callingNumberSet marks it as present, the stored number is cleared instead. When
            // neither holds, the setting is untouched.
            if (!AppUtils.isEmpty(this.settings.callingNumber)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setCallingNumber(this.helper.context, this.settings.callingNumber);
            } else if (this.settings.callingNumberSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setCallingNumber(this.helper.context, "");
            }

            // Each non-empty provisioning message goes to a new ProvisioningSmsProcessor. The
            // boolean result is only printed, and otaInProgress is raised whether the message
            // applied or not.
            if (!AppUtils.isEmpty(this.settings.configSms1)) {
                boolean networkSettingsChangesAppliedSecessfully = new ProvisioningSmsProcessor(this.helper.context).applyNetworkSettings(this.settings.configSms1);
                System.out.println("processConfigurationMessage27873C via OTA " + networkSettingsChangesAppliedSecessfully);
                OtaDownloadHelper.otaInProgress = true;
            }

            if (!AppUtils.isEmpty(this.settings.configSms)) {
                boolean generalSettingsChangesAppliedSecessfully = new ProvisioningSmsProcessor(this.helper.context).applyGeneralSettings(this.settings.configSms);
                OtaDownloadHelper.otaInProgress = true;
                System.out.println("processConfigurationMessage27872C via OTA " + generalSettingsChangesAppliedSecessfully);
            }

            // The license string is processed with the source tag "OTA".
            if (!AppUtils.isEmpty(this.settings.license)) {
                boolean aastraLicenseApplied = new ProvisioningSmsProcessor(this.helper.context).handleLicenseSms(this.settings.license, "OTA");
                System.out.println("processLicensingMessage via OTA..." + aastraLicenseApplied);
                OtaDownloadHelper.otaInProgress = true;
            } else {
                // Without a license, the handler receives empty message 4 at this point, before
                // any of the settings below are written; the method still carries on with them.
                System.out.println("ota.AastraLicense is null... ready to exit...............");
                this.helper.messageHandler.sendEmptyMessage(4);
            }

            if (!AppUtils.isEmpty(this.settings.mocNumber)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setCallThroughNumber(this.helper.context, this.settings.mocNumber);
                System.out.println("JalretoMocNumber set to " + this.settings.mocNumber);
            } else if (this.settings.mocNumberSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setCallThroughNumber(this.helper.context, "");
            }

            if (!AppUtils.isEmpty(this.settings.mtcNumber)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setMtcNumber(this.helper.context, this.settings.mtcNumber);
                System.out.println("JalretoMtcNumber set to " + this.settings.mtcNumber);
            } else if (this.settings.mtcNumberSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setMtcNumber(this.helper.context, "");
            }

            // The SIM switch, IMS WLAN, voicemail, call reverse and SIP credential blocks below
            // all clear their setting to "" when the value is explicitly empty.
            if (!AppUtils.isEmpty(this.settings.simSwitchNumber)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setSimSwitchNumber(this.helper.context, this.settings.simSwitchNumber);
            } else if (this.settings.simSwitchNumberSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setSimSwitchNumber(this.helper.context, "");
            }

            if (!AppUtils.isEmpty(this.settings.imsWlanToCellularNumber)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setImsWlan(this.helper.context, this.settings.imsWlanToCellularNumber);
            } else if (this.settings.imsWlanToCellularNumberSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setImsWlan(this.helper.context, "");
            }

            if (!AppUtils.isEmpty(this.settings.voicemailNumber)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setVoiceMailNumber(this.helper.context, this.settings.voicemailNumber);
            } else if (this.settings.voicemailNumberSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setVoiceMailNumber(this.helper.context, "");
            }

            if (AppUtils.isNotEmpty(this.settings.callreverseNumber)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setCallReverseNumber(this.helper.context, this.settings.callreverseNumber);
            } else if (this.settings.callreverseNumberSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setCallReverseNumber(this.helper.context, "");
            }

            if (!AppUtils.isEmpty(this.settings.sipUsername)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setSipUsername(this.helper.context, this.settings.sipUsername);
            } else if (this.settings.sipUsernameSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setSipUsername(this.helper.context, "");
            }

            if (!AppUtils.isEmpty(this.settings.sipPassword)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setSipPassword(this.helper.context, this.settings.sipPassword);
            } else if (this.settings.sipPasswordSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setSipPassword(this.helper.context, "");
            }

            // The registrar list is refreshed after the host is stored, so it reflects the new
            // value, including a cleared host.
            if (!AppUtils.isEmpty(this.settings.registrarHost)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setRegistrar(this.helper.context, this.settings.registrarHost);

                RegistrarList.getInstance().refresh();
            } else if (this.settings.registrarHostSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setRegistrar(this.helper.context, "");

                RegistrarList.getInstance().refresh();
            }

            // Unlike the host, an explicitly empty registrar port falls back to "5062" rather than
            // an empty string.
            if (!AppUtils.isEmpty(this.settings.registrarPort)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setSipPort(this.helper.context, this.settings.registrarPort);
            } else if (this.settings.registrarPortSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setSipPort(this.helper.context, "5062");
            }

            // Starts false, so every branch except GPRS_DYNAMIC_VOIP writes false to both
            // VoIP-over-3G flags below. That includes an unrecognised mode name.
            boolean enableVoIPover3g = false;
            // Mode names compare case-insensitively and map to cellular levels: GPRS_OFF 0,
            // GPRS_MINIMAL 1, GPRS_LOCAL_NETWORK 2, and GPRS_DYNAMIC and GPRS_DYNAMIC_VOIP both 3.
            // An unknown name changes no level but still resets the VoIP flags.
            if (!AppUtils.isEmpty(this.settings.dualModeNetwork)) {
                OtaDownloadHelper.redirectEnabled = true;
                if (this.settings.dualModeNetwork.equalsIgnoreCase("GPRS_OFF")) {
                    SettingsStore.setCellularSettings(this.helper.context, 0);
                    Logger.info("OtaDownloadHelper", "settings_cellular_settings changed to off; dereg.");
                    // Switching cellular data off unregisters only when the client is registered
                    // (mode not 0) and Wi-Fi is not connected. After unregistering, this worker
                    // thread sleeps 4 seconds before later settings are written. Errors here are
                    // caught locally, so the remaining settings still apply.
                    try {
                        SipServiceWrapper sipServiceWrapper = SipServiceWrapper.getInstance();
                        if ((sipServiceWrapper.getService().getRegistrationMode() != 0) && (!NetworkMonitor.isWifiConnected())) {
                            Logger.info("OtaDownloadHelper", "no wifi && client was registered; dereg.");
                            sipServiceWrapper.getService().unregister();
                            Thread.sleep(4000L);
                        } else if (NetworkMonitor.isWifiConnected()) {
                            Logger.info("OtaDownloadHelper", "wifi connected; no need to dereg.");
                        } else if (sipServiceWrapper.getService().getRegistrationMode() == 0) {
                            Logger.info("OtaDownloadHelper", "client was not registered before; no need to dereg.");
                        }
                    } catch (Exception e) {
                        AppUtils.logException("OtaDownloadHelper", e);
                    }
                } else if (this.settings.dualModeNetwork.equalsIgnoreCase("GPRS_MINIMAL")) {
                    SettingsStore.setCellularSettings(this.helper.context, 1);
                } else if (this.settings.dualModeNetwork.equalsIgnoreCase("GPRS_DYNAMIC")) {
                    SettingsStore.setCellularSettings(this.helper.context, 3);
                } else if (this.settings.dualModeNetwork.equalsIgnoreCase("GPRS_LOCAL_NETWORK")) {
                    SettingsStore.setCellularSettings(this.helper.context, 2);
                } else if (this.settings.dualModeNetwork.equalsIgnoreCase("GPRS_DYNAMIC_VOIP")) {
                    SettingsStore.setCellularSettings(this.helper.context, 3);
                    enableVoIPover3g = true;
                }

                // Both VoIP flags are written through one editor. commit() writes synchronously,
                // so they are persisted before the following settings run.
                SharedPreferences prefs = this.helper.context.getSharedPreferences("SharedPrefsMcClient", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("VoIPover3GAllowed", enableVoIPover3g);
                editor.putBoolean("VoIPover3GEnabled", enableVoIPover3g);
                editor.commit();
            } else if (this.settings.dualModeNetworkSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setCellularSettings(this.helper.context, 2);

                SharedPreferences prefs = this.helper.context.getSharedPreferences("SharedPrefsMcClient", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("VoIPover3GAllowed", false);
                editor.putBoolean("VoIPover3GEnabled", false);
                editor.commit();
            }

            if (!AppUtils.isEmpty(this.settings.autoStart)) {
                OtaDownloadHelper.redirectEnabled = true;
                // AppUtils.toBoolean decides the new autostart state. An explicitly empty value
                // turns autostart off.
                boolean autoStartSettingNew = AppUtils.toBoolean(this.settings.autoStart);
                AppUtils.trace();
                SettingsStore.setAutostart(this.helper.context, autoStartSettingNew);
            } else if (this.settings.autoStartSet) {
                OtaDownloadHelper.redirectEnabled = true;
                AppUtils.trace();
                SettingsStore.setAutostart(this.helper.context, false);
            }

            if (!AppUtils.isEmpty(this.settings.httpsPort)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setHttpsPort(this.helper.context, this.settings.httpsPort);
            } else if (this.settings.httpsPortSet) {
                OtaDownloadHelper.redirectEnabled = true;
                // An explicitly empty HTTPS port falls back to "448".
                SettingsStore.setHttpsPort(this.helper.context, "448");
            }

            // GSM_MODE and SINGLE_MODE both store network mode 0, and DUAL_MODE stores 1. Any
            // other value raises redirectEnabled without changing the mode. An explicitly empty
            // value restores SettingsDefaults.getDefaultNetworkMode().
            if (!AppUtils.isEmpty(this.settings.dualMode)) {
                OtaDownloadHelper.redirectEnabled = true;
                AppUtils.trace();
                if (this.settings.dualMode.equalsIgnoreCase("GSM_MODE")) {
                    SettingsStore.setNetworkMode(this.helper.context, 0);
                }
                if (this.settings.dualMode.equalsIgnoreCase("SINGLE_MODE")) {
                    SettingsStore.setNetworkMode(this.helper.context, 0);
                }
                if (this.settings.dualMode.equalsIgnoreCase("DUAL_MODE")) {
                    SettingsStore.setNetworkMode(this.helper.context, 1);
                }
            } else if (this.settings.dualModeSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setNetworkMode(this.helper.context, SettingsDefaults.getDefaultNetworkMode());
            }

            if (!AppUtils.isEmpty(this.settings.debugLog)) {
                OtaDownloadHelper.redirectEnabled = true;
                // true sets log level 2 both in storage and in the running Logger, and false sets
                // 0 in both. An explicitly empty value stores 0 but leaves the running Logger's
                // level unchanged.
                if (AppUtils.toBoolean(this.settings.debugLog)) {
                    SettingsStore.setLogLevel(this.helper.context, 2);
                    Logger.setLogLevel(2);
                } else {
                    SettingsStore.setLogLevel(this.helper.context, 0);
                    Logger.setLogLevel(0);
                }
            } else if (this.settings.debugLogSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setLogLevel(this.helper.context, 0);
            }

            if (!AppUtils.isEmpty(this.settings.callPreference)) {
                OtaDownloadHelper.redirectEnabled = true;
                // ENTERPRISE_ONLY stores dial mode 0 and DUAL_IDENTITY stores 1. Other names
                // change nothing, and an explicitly empty value stores 1.
                if (this.settings.callPreference.equalsIgnoreCase("ENTERPRISE_ONLY")) {
                    SettingsStore.setAastraDialMode(this.helper.context, 0);
                }
                if (this.settings.callPreference.equalsIgnoreCase("DUAL_IDENTITY")) {
                    SettingsStore.setAastraDialMode(this.helper.context, 1);
                }
            } else if (this.settings.callPreferenceSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setAastraDialMode(this.helper.context, 1);
            }

            if (!AppUtils.isEmpty(this.settings.plusSubstitutionTarget)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setPlusReplacement(this.helper.context, this.settings.plusSubstitutionTarget);
            } else if (this.settings.plusSubstitutionTargetSet) {
                OtaDownloadHelper.redirectEnabled = true;
                // An explicitly empty plus substitution target restores "#*".
                SettingsStore.setPlusReplacement(this.helper.context, "#*");
            }

            // The activation code is kept in two places: the settings and the file "ce" under the
            // data directory. Clearing it empties both.
            if (!AppUtils.isEmpty(this.settings.activationCode)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setLicenseKey(this.helper.context, this.settings.activationCode);
                LicenseManager.writeFile(new File(AppUtils.getDataDirectory() + "ce"), this.settings.activationCode);
            } else if (this.settings.activationCodeSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setLicenseKey(this.helper.context, "");
                LicenseManager.writeFile(new File(AppUtils.getDataDirectory() + "ce"), "");
            }

            // The grace period is written to the settings (as milliseconds remaining) and to the
            // file "pi" (days). An explicit empty value changes neither.
            if (!AppUtils.isEmpty(this.settings.gracePeriodDays)) {
                OtaDownloadHelper.redirectEnabled = true;
                // Days become milliseconds as a long. For example, "30" gives 30 * 86400000 =
                // 2592000000, which does not fit in an int. The file keeps the raw day string.
                SettingsStore.setLicenseExpire(this.helper.context, String.valueOf(AppUtils.toInt(this.settings.gracePeriodDays) * 86400000L));
                LicenseManager.writeFile(new File(AppUtils.getDataDirectory() + "pi"), this.settings.gracePeriodDays);
            } else if (this.settings.gracePeriodDaysSet) {
                // the stored grace period is not reset
            }

            if (!AppUtils.isEmpty(this.settings.otaUrl)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setOtaUrl(this.helper.context, this.settings.otaUrl);
            } else if (this.settings.otaUrlSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setOtaUrl(this.helper.context, "");
            }

            if (!AppUtils.isEmpty(this.settings.operatorSupported)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setOperatorSupportDialing(this.helper.context, AppUtils.toBoolean(this.settings.operatorSupported));
            } else if (this.settings.operatorSupportedSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setOperatorSupportDialing(this.helper.context, false);
            }

            if (!AppUtils.isEmpty(this.settings.maxGsmNumberLength)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setMaxNumberLength(this.helper.context, this.settings.maxGsmNumberLength);
            } else if (this.settings.maxGsmNumberLengthSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setMaxNumberLength(this.helper.context, "0");
            }

            if (!AppUtils.isEmpty(this.settings.featureAccessNumber)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setFeatureAccessNumber(this.helper.context, this.settings.featureAccessNumber);
            } else if (this.settings.featureAccessNumberSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setFeatureAccessNumber(this.helper.context, "");
            }

            // Storing a non-empty alarm number leaves redirectEnabled as it is; only clearing it
            // raises the flag. The take number block below behaves the same way.
            if (!AppUtils.isEmpty(this.settings.alarmNumber)) {
                SettingsStore.setAlarmNumber(this.helper.context, this.settings.alarmNumber);
            } else if (this.settings.alarmNumberSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setAlarmNumber(this.helper.context, "");
            }

            // fastForwardNumber and deskPhoneNumber both write the desk phone setting. The desk
            // phone block runs second, so when both are present its value, or its clearing, is
            // what stays stored.
            if (!AppUtils.isEmpty(this.settings.fastForwardNumber)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setDeskPhone(this.helper.context, this.settings.fastForwardNumber);
            } else if (this.settings.fastForwardNumberSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setDeskPhone(this.helper.context, "");
            }

            if (!AppUtils.isEmpty(this.settings.deskPhoneNumber)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setDeskPhone(this.helper.context, this.settings.deskPhoneNumber);
            } else if (this.settings.deskPhoneNumberSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setDeskPhone(this.helper.context, "");
            }

            if (!AppUtils.isEmpty(this.settings.takeNumber)) {
                SettingsStore.setTakeNumber(this.helper.context, this.settings.takeNumber);
            } else if (this.settings.takeNumberSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setTakeNumber(this.helper.context, "");
            }

            // The LCR switch, server host, port and download interval each clear to false or ""
            // when explicitly empty. The actual table download is started later by
            // applyLcrDownload.
            if (!AppUtils.isEmpty(this.settings.lcrEnabled)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setLcrEnabled(this.helper.context, AppUtils.toBoolean(this.settings.lcrEnabled));
            } else if (this.settings.lcrEnabledSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setLcrEnabled(this.helper.context, false);
            }

            if (!AppUtils.isEmpty(this.settings.lcrServerHost)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setLcrServerHost(this.helper.context, this.settings.lcrServerHost);
            } else if (this.settings.lcrServerHostSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setLcrServerHost(this.helper.context, "");
            }

            if (!AppUtils.isEmpty(this.settings.lcrServerPort)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setLcrServerPort(this.helper.context, this.settings.lcrServerPort);
            } else if (this.settings.lcrServerPortSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setLcrServerPort(this.helper.context, "");
            }

            if (!AppUtils.isEmpty(this.settings.lcrDownloadInterval)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setLcrDownloadInterval(this.helper.context, this.settings.lcrDownloadInterval);
            } else if (this.settings.lcrDownloadIntervalSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setLcrDownloadInterval(this.helper.context, "");
            }

            if (!AppUtils.isEmpty(this.settings.connectThreshold)) {
                OtaDownloadHelper.redirectEnabled = true;
                // Explicitly empty Wi-Fi thresholds restore "-75.0" for connecting and "-80.0" for
                // disconnecting. Both are stored as strings.
                SettingsStore.setStrongWifiThreshold(this.helper.context, this.settings.connectThreshold);
            } else if (this.settings.connectThresholdSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setStrongWifiThreshold(this.helper.context, "-75.0");
            }

            if (!AppUtils.isEmpty(this.settings.disconnectThreshold)) {
                OtaDownloadHelper.redirectEnabled = true;
                Logger.debug("OtaDownloadHelper", "ota.DisconnectThreshold" + this.settings.disconnectThreshold);
                SettingsStore.setWeakWifiThreshold(this.helper.context, this.settings.disconnectThreshold);
            } else if (this.settings.disconnectThresholdSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setWeakWifiThreshold(this.helper.context, "-80.0");
            }

            if (!AppUtils.isEmpty(this.settings.autoHandover)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setAutoHandover(this.helper.context, AppUtils.toBoolean(this.settings.autoHandover));
            } else if (this.settings.autoHandoverSet) {
                OtaDownloadHelper.redirectEnabled = true;
                // Automatic handover defaults to on when explicitly empty, unlike most boolean
                // settings here.
                SettingsStore.setAutoHandover(this.helper.context, true);
            }

            if (!AppUtils.isEmpty(this.settings.premiumServiceNumbers)) {
                OtaDownloadHelper.redirectEnabled = true;
                // The premium service numbers string is passed whole to
                // ExceptionNumbers.addNumber. An explicitly empty value passes "".
                ExceptionNumbers.addNumber(this.settings.premiumServiceNumbers);
            } else if (this.settings.premiumServiceNumbersSet) {
                OtaDownloadHelper.redirectEnabled = true;
                ExceptionNumbers.addNumber("");
            }

            if (!AppUtils.isEmpty(this.settings.jitterBuffer)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setJitterBuffer(this.helper.context, this.settings.jitterBuffer);
            } else if (this.settings.jitterBufferSet) {
                OtaDownloadHelper.redirectEnabled = true;
                // An explicitly empty jitter buffer restores 120, stored as the string "120".
                SettingsStore.setJitterBuffer(this.helper.context, String.valueOf(120));
            }

            if (!AppUtils.isEmpty(this.settings.serverRecommendedHandoffEnabled)) {
                OtaDownloadHelper.redirectEnabled = true;
                // Written as a boolean under the "HandoverSettings" store, with false when
                // explicitly empty.
                SettingsStore.putBoolean(this.helper.context, "HandoverSettings", HandoverSettings.KEY_SERVER_RECOMMEND_HANDOVER, AppUtils.toBoolean(this.settings.serverRecommendedHandoffEnabled));
            } else if (this.settings.serverRecommendedHandoffEnabledSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.putBoolean(this.helper.context, "HandoverSettings", HandoverSettings.KEY_SERVER_RECOMMEND_HANDOVER, false);
            }

            if (!AppUtils.isEmpty(this.settings.transport)) {
                OtaDownloadHelper.redirectEnabled = true;
                // Uppercasing with Locale.US keeps the result independent of the device language.
                // For example, a Turkish default locale would map 'i' to a dotted capital. An
                // explicitly empty transport becomes "TCP".
                SettingsStore.setProtocol(this.helper.context, this.settings.transport.toUpperCase(Locale.US));
            } else if (this.settings.transportSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setProtocol(this.helper.context, "TCP");
            }

            if (!AppUtils.isEmpty(this.settings.codec)) {
                OtaDownloadHelper.redirectEnabled = true;
                String codecName;
                // "ilbc" or "Robust" (any case) selects iLBC when the device supports it, and
                // u-law otherwise. Every other name selects u-law. If the resource string cannot
                // be read, a literal fallback name is stored instead.
                if (("ilbc".equalsIgnoreCase(this.settings.codec)) || ("Robust".equalsIgnoreCase(this.settings.codec))) {
                    if (AppUtils.isIlbcSupported()) {
                        try {
                            codecName = this.helper.context.getString(R.string.settings_voip_codec_ilbc);
                        } catch (Exception e) {
                            codecName = "iLBC";
                        }
                    } else {
                        try {
                            codecName = this.helper.context.getString(R.string.settings_voip_codec_ulaw);
                        } catch (Exception e) {
                            codecName = "G.711 u-law";
                        }
                    }
                } else {
                    try {
                        codecName = this.helper.context.getString(R.string.settings_voip_codec_ulaw);
                    } catch (Exception e) {
                        codecName = "G.711 u-law";
                    }
                }
                SettingsStore.setVoipCodec(this.helper.context, codecName);
            } else if (this.settings.codecSet) {
                OtaDownloadHelper.redirectEnabled = true;
                // An explicitly empty codec stores the literal "G.711 u-law" without a resource
                // lookup.
                SettingsStore.setVoipCodec(this.helper.context, "G.711 u-law");
            }

            if (!AppUtils.isEmpty(this.settings.imHost)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setImHost(this.settings.imHost);
            } else if (this.settings.imHostSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setImHost("");
            }

            if (!AppUtils.isEmpty(this.settings.imEnabled)) {
                OtaDownloadHelper.redirectEnabled = true;
                // This check runs after the IM host block above and reads the host back through
                // ClientSettings. When that host is empty, IM is stored as disabled no matter what
                // value was requested.
                if (!AppUtils.isEmpty(ClientSettings.getImHost())) {
                    SettingsStore.setImEnabled(AppUtils.toBoolean(this.settings.imEnabled));
                } else {
                    SettingsStore.setImEnabled(false);
                }
            } else if (this.settings.imEnabledSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setImEnabled(false);
            }

            if (!AppUtils.isEmpty(this.settings.prefixAnonymous)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setAnonymousCallPrefix(this.helper.context, this.settings.prefixAnonymous);
                // The anonymous call prefix is printed when set and cleared to "" when explicitly
                // empty.
                System.out.println("AnonymousPrefix set to " + this.settings.prefixAnonymous);
            } else if (this.settings.prefixAnonymousSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setAnonymousCallPrefix(this.helper.context, "");
            }

            if (!AppUtils.isEmpty(this.settings.customizedFeature)) {
                OtaDownloadHelper.redirectEnabled = true;
                // Only the stored flag is set here; applyFeatureDownload handles the download
                // itself after the main result has been reported.
                SettingsStore.setCustomizedFeatureFile(this.helper.context, AppUtils.toBoolean(this.settings.customizedFeature));
            } else if (this.settings.customizedFeatureSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setCustomizedFeatureFile(this.helper.context, false);
            }

            if (!AppUtils.isEmpty(this.settings.lcrEnabled)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setLcrEnabled(this.helper.context, AppUtils.toBoolean(this.settings.lcrEnabled));
            } else if (this.settings.lcrEnabledSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setLcrEnabled(this.helper.context, false);
            }

            if (AppUtils.isNotEmpty(this.settings.callreverseEnabled)) {
                OtaDownloadHelper.redirectEnabled = true;
                // Call reverse is switched on or off from the value, and it is off when explicitly
                // empty.
                SettingsStore.setCallReverseEnabled(this.helper.context, AppUtils.toBoolean(this.settings.callreverseEnabled));
            } else if (this.settings.callreverseEnabledSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setCallReverseEnabled(this.helper.context, false);
            }

            if (AppUtils.isNotEmpty(this.settings.alpha)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setHandoverAlpha(this.helper.context, this.settings.alpha);
            } else if (this.settings.alphaSet) {
                OtaDownloadHelper.redirectEnabled = true;
                // An explicitly empty handover alpha restores "0.6".
                SettingsStore.setHandoverAlpha(this.helper.context, "0.6");
            }

            if (AppUtils.isNotEmpty(this.settings.dscpRtp)) {
                int dscpRtpValue;
                try {
                    // A non-numeric DSCP value falls back to 46 and the parse error is logged.
                    dscpRtpValue = Integer.parseInt(this.settings.dscpRtp);
                } catch (Exception e) {
                    dscpRtpValue = Integer.parseInt("46");
                    AppUtils.logException("OtaDownloadHelper", "Exception: ota dscp value is not an int", e);
                }
                // DSCP is a 6-bit field
                if ((dscpRtpValue >= 0) && (dscpRtpValue <= 63)) {
                    OtaDownloadHelper.redirectEnabled = true;
                    SettingsStore.putString(this.helper.context, "MiscSettings", "Dscp-Rtp", dscpRtpValue + "");
                }
            } else if (this.settings.dscpRtpSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.putString(this.helper.context, "MiscSettings", "Dscp-Rtp", "46");
            }

            if (AppUtils.isNotEmpty(this.settings.audioSeparation)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setAudioSeparation(this.helper.context, AppUtils.toBoolean(this.settings.audioSeparation));
            } else if (this.settings.audioSeparationSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setAudioSeparation(this.helper.context, AppUtils.isAudioSeparationDefault());
            }

            if (AppUtils.isNotEmpty(this.settings.voipMicVolume)) {
                OtaDownloadHelper.redirectEnabled = true;

                // A non-numeric volume throws out of this block to the outer catch, so no later
                // setting is applied.
                int value = Integer.parseInt(this.settings.voipMicVolume);
                Logger.debug("OtaDownloadHelper", "ota.VoipMicVolume: " + this.settings.voipMicVolume
                        + "; value: " + value + "; Util.isHTCOne(): " + AppUtils.isHtcOne());

                // Both device branches clamp to -4..9.
                if (AppUtils.isHtcOne()) {
                    if (value > 9) {
                        value = 9;
                    } else if (value < -4) {
                        value = -4;
                    }
                } else {
                    if (value > 9) {
                        value = 9;
                    } else if (value < -4) {
                        value = -4;
                    }
                }

                Logger.debug("OtaDownloadHelper", "value: " + value);

                // shift the range -4..9 to a non-negative level
                AudioLevelSettings.setVolumeLevel(this.helper.context, value += 4);
            } else if (this.settings.voipMicVolumeSet) {
                OtaDownloadHelper.redirectEnabled = true;
                // An explicitly empty volume stores SettingsDefaults.getDefaultMicVolume() as is,
                // with no +4 shift.
                AudioLevelSettings.setVolumeLevel(this.helper.context, SettingsDefaults.getDefaultMicVolume());
            }

            if (AppUtils.isNotEmpty(this.settings.micAlc)) {
                OtaDownloadHelper.redirectEnabled = true;
                // Dynamic microphone volume is switched from the value, and it is off when
                // explicitly empty.
                SettingsStore.setDynamicMicVolume(this.helper.context, AppUtils.toBoolean(this.settings.micAlc));

                Logger.debug("OtaDownloadHelper", "ota.MicAlc: " + this.settings.micAlc + "; ");
            } else if (this.settings.micAlcSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setDynamicMicVolume(this.helper.context, false);
            }

            // This runs after the audioSeparation block. When isAudioSeparationDefault() is true,
            // audio separation ends up stored as true even if the download asked for false.
            if (AppUtils.isAudioSeparationDefault()) {
                SettingsStore.setAudioSeparation(this.helper.context, true);
            }

            if (AppUtils.isNotEmpty(this.settings.corporatePhonebookEnabled)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.putBoolean(this.helper.context, "MiscSettings", "corporate_phonebook_enabled", AppUtils.toBoolean(this.settings.corporatePhonebookEnabled));
            } else if (this.settings.corporatePhonebookEnabledSet) {
                OtaDownloadHelper.redirectEnabled = true;
                // The corporate phonebook defaults to enabled when explicitly empty.
                SettingsStore.putBoolean(this.helper.context, "MiscSettings", "corporate_phonebook_enabled", true);
            }

            if (AppUtils.isNotEmpty(this.settings.presenceNoIm)) {
                OtaDownloadHelper.redirectEnabled = true;
                // The presence settings here are static store calls that take no context. Their
                // ...Set flags also make run reload contacts and restart presence.
                SettingsStore.setPresenceNoIm(AppUtils.toBoolean(this.settings.presenceNoIm));

                Logger.debug("OtaDownloadHelper", "ota.PresenceNoIM: " + this.settings.presenceNoIm + "; ");
            } else if (this.settings.presenceNoImSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setPresenceNoIm(false);
            }

            if (AppUtils.isNotEmpty(this.settings.presenceUsesBss)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setPresenceUsesBss(AppUtils.toBoolean(this.settings.presenceUsesBss));

                Logger.debug("OtaDownloadHelper", "ota.PresenceUsesBss: " + this.settings.presenceUsesBss + "; ");
            } else if (this.settings.presenceUsesBssSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setPresenceUsesBss(false);
            }

            if (AppUtils.isNotEmpty(this.settings.presenceSimpleName)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setPresenceSimpleName(this.settings.presenceSimpleName);

                Logger.debug("OtaDownloadHelper", "ota.PresenceSimpleName: " + this.settings.presenceSimpleName + "; ");
            } else if (this.settings.presenceSimpleNameSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setPresenceSimpleName("");
            }

            if (AppUtils.isNotEmpty(this.settings.simSwitchActive)) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setSimSwitchActive(AppUtils.toBoolean(this.settings.simSwitchActive));

                Logger.debug("OtaDownloadHelper", "ota.SimSwitchActive: " + this.settings.simSwitchActive + "; ");
            } else if (this.settings.simSwitchActiveSet) {
                OtaDownloadHelper.redirectEnabled = true;
                // An explicitly empty value restores SettingsDefaults.isSimSwitchActiveDefault().
                SettingsStore.setSimSwitchActive(SettingsDefaults.isSimSwitchActiveDefault());
            }

            if (AppUtils.isNotEmpty(this.settings.blustarWebUrl)) {
                OtaDownloadHelper.redirectEnabled = true;
                // The web URL is stored or cleared like the other strings. Its ...Set flag alone
                // is enough to trigger the activity restart in run.
                SettingsStore.setBlustarWebUrl(this.helper.context, this.settings.blustarWebUrl);
            } else if (this.settings.blustarWebUrlSet) {
                OtaDownloadHelper.redirectEnabled = true;
                SettingsStore.setBlustarWebUrl(this.helper.context, "");
            }
        } catch (Exception e) {
            // Whatever was stored before the failing step is kept; only the steps after it are
            // skipped.
            AppUtils.logException("OtaDownloadHelper", e);
        }
    }

    /**
     * Runs only when customizedFeature is non-null. A true value stores the flag and the feature
     * URL, then starts an asynchronous feature download that reports to alertListener and also
     * receives configUrl. A false value only clears the flag. The second argument tells the
     * downloader whether the helper currently has a context. Exceptions are logged.
     */
    private void applyFeatureDownload(AlertListener alertListener) {
        if (this.settings.customizedFeature != null) {
            try {
                if (AppUtils.toBoolean(this.settings.customizedFeature)) {
                    SettingsStore.setCustomizedFeatureFile(this.helper.context, true);
                    SettingsStore.putString(this.helper.context, "MiscSettings", "feature_file_download_url", this.settings.featureUrl);
                    FeatureManager.downloadFeaturesAsync(this.helper.context, this.helper.context != null, this.settings.featureUrl, alertListener, this.settings.configUrl);
                } else {
                    SettingsStore.setCustomizedFeatureFile(this.helper.context, false);
                }
            } catch (Exception e) {
                AppUtils.logException("OtaDownloadHelper", e);
            }
        }
    }

    /**
     * Runs only when lcrEnabled is non-null, and always writes lcr_enabled under "LcrSettings".
     * When enabled, it starts the LCR table download with alertListener. The download URL is
     * stored only if startLcrDownload returns without throwing.
     */
    private void applyLcrDownload(AlertListener alertListener) {
        if (this.settings.lcrEnabled != null) {
            SettingsStore.putBoolean(this.helper.context, "LcrSettings", "lcr_enabled", AppUtils.toBoolean(this.settings.lcrEnabled));
            if (AppUtils.toBoolean(this.settings.lcrEnabled)) {
                try {
                    LcrTable.startLcrDownload(this.helper.context, this.helper.context != null, this.settings.lcrUrl, alertListener);
                    SettingsStore.putString(this.helper.context, "LcrSettings", "lcr_download_url", this.settings.lcrUrl);
                } catch (Exception e) {
                    AppUtils.logException("OtaDownloadHelper", e);
                }
            }
        }
    }

    /**
     * Fixed order: download, apply, optional restart, report the result, feature and LCR
     * downloads, clear the loader, signal when nothing changed, re-register on success. Each step
     * depends on state left by the ones before it.
     */
    @Override
    @SuppressLint({"InlinedApi"})
    public final void run() {
        // Gives this worker thread its own Looper so that code called below which needs one can
        // run here. A second call on the same thread throws.
        Looper.prepare();

        // download() fills the loader's fields and OtaConfigLoader.downloadResult, so it must come
        // before applyConfiguration and the result message.
        this.settings.download();

        applyConfiguration();

        // some settings only take effect after the main activity is restarted
        if ((this.settings.imEnabledSet) || (this.settings.presenceNoImSet) || (this.settings.dualModeSet) || (this.settings.blustarWebUrlSet) || (this.settings.dualModeNetworkSet) || (this.settings.presenceUsesBssSet) || (this.settings.presenceSimpleNameSet)) {

            // Only the ...Set flags are tested here, not the values themselves.
            Logger.warn("OtaDownloadHelper", "restart MCClient main activity (required to apply new settings)");

            // Without a context the application context stores the IM status, restarts presence and
            // starts the activity (the intent starts a new task).
            if (this.helper.context == null) {
                AppUtils.log("OtaDownloadHelper", "mContext == null; get a context and restart the activity.", LogLevel.DEBUG);
                this.helper.context = AppUtils.getContext();
            }
            // For IM and presence changes, contacts are reloaded, the last IM status is stored as
            // "1" and presence is restarted on the application context. Mode and web URL changes
            // only restart the activity.
            if ((this.settings.imEnabledSet)
                    || (this.settings.presenceSimpleNameSet)
                    || (this.settings.presenceNoImSet)
                    || (this.settings.presenceUsesBssSet)) {

                ContactsHandler.reloadContacts();

                SettingsStore.setLastImStatus(this.helper.context, "1");
                PresenceManager.getInstance(this.helper.context.getApplicationContext()).restart();
            }
            Intent mcclientIntent = new Intent(this.helper.context, MCClient.class);
            // FLAG_ACTIVITY_CLEAR_TASK exists from API 11. With it, the activity's existing task
            // is cleared before the restart. Older releases get FLAG_ACTIVITY_NEW_TASK only, which
            // any start from a non-activity context requires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mcclientIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                mcclientIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The boolean extra tells MCClient that this start is a restart.
            mcclientIntent.putExtra("com.jalreto.mcclient.gui.MCClient.EXTRA_RESTART", true);
            if (this.helper.context != null) {
                this.helper.context.startActivity(mcclientIntent);
            }
            Logger.debug("MCClient", "restart");
            // From here on the helper and its alert dialog use the application context, whichever
            // context started the activity.
            this.helper.context = AppUtils.getContext();
            this.helper.alertDialog.setContext(this.helper.context);
        }

        // what is 0 for a successful download and 1 otherwise, and obj carries the OTA message
        // text. With no download result at all, the failure text comes from the
        // ota_download_failed resource.
        Message msg = Message.obtain();
        if (OtaConfigLoader.downloadResult != null) {
            msg.what = OtaConfigLoader.downloadResult.isSuccess() ? 0 : 1;
            msg.obj = OtaConfigLoader.downloadResult.getMessage(DownloadKind.OTA);
        } else {
            msg.obj = this.helper.context.getString(R.string.ota_download_failed);
            msg.what = 1;
        }
        this.helper.messageHandler.sendMessage(msg);

        boolean isAlertNotNull = this.helper.alertDialog != null;
        Logger.info("OtaDownloadHelper", "OTA:alert!=null? " + isAlertNotNull);

        // The same alert dialog, possibly null, is the listener for both downloads. Both run after
        // the result message has been sent.
        FmcAlertDialog alertListener = this.helper.alertDialog;
        applyFeatureDownload(alertListener);

        alertListener = this.helper.alertDialog;
        applyLcrDownload(alertListener);

        // Clearing comes only after both download helpers have read featureUrl, configUrl and
        // lcrUrl. Those values were passed as arguments, so the asynchronous downloads still have
        // them.
        this.settings.clearFields();

        AppUtils.trace();
        // Empty message 3 goes out only when no step raised redirectEnabled. This class never sets
        // the flag back to false.
        if (!OtaDownloadHelper.redirectEnabled) {
            this.helper.messageHandler.sendEmptyMessage(3);
        }

        // Re-registration happens only after a successful download, and only when a
        // SipServiceWrapper instance exists.
        if ((OtaConfigLoader.downloadResult != null) && (OtaConfigLoader.downloadResult.isSuccess())) {
            SipServiceWrapper sipServiceWrapper = SipServiceWrapper.getInstance();
            if (sipServiceWrapper != null) {
                AppUtils.log("OtaDownloadHelper", "Restarting sip service after successful OTA download...", LogLevel.DEBUG);
                sipServiceWrapper.reregister();
            }
        }
    }
}
