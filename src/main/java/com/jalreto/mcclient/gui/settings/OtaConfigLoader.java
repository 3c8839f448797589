/*
 * Downloads the client's over-the-air configuration and parses it into per-key string fields, each
 * paired with a flag that tells whether the key was present. The constructor picks a primary url
 * and a fallback url from its arguments, then clearFields resets every value. download fetches the
 * primary url and, for https, retries the fallback url when the first attempt ends with status -5.
 * Downloaded text is split on " ##" into entries that parseOtaContent matches by key name. The
 * outcome of the last download sits in the static downloadResult, shared by all instances, so
 * callers read it after download returns.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Context;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.aastracrypt.AastraCrypt;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.DownloadResult;
import com.jalreto.mcclient.service.FmcHttpClient;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Instances are single-use holders: build one with the connection data, call download, then read
 * the package-private fields and their xxxSet flags.
 */
final class OtaConfigLoader {
	private static final String logTag = "OtaParser";

    /**
     * Used only in isNfonMode; the single %s is filled with AppUtils.getDeviceId(), and no user or
     * password goes into the url.
     */
    private static final String fmcProvisioningUrlFormat = "https://provisioning.example/fmc/fmc.php?imei=%s";
	/**
	 * Placeholders in order: host, port, user id, then the MD5 hex of the password from md5Hex.
	 * Used only to build fallbackConfigUrl.
	 */
	protected static final String configUrlWithPasswordFormat = "https://%s:%s/cc.cgi?a=get_config&u=%s&pw=%s";
	/**
	 * Same as the format above without the pw parameter; this is the primary url when no explicit
	 * config url is given.
	 */
	protected static final String configUrlFormat = "https://%s:%s/cc.cgi?a=get_config&u=%s";
    /**
     * Passed to AppUtils.extractValue for every entry, so an OTA line is expected to look like
     * "Key: value".
     */
    private static final String keyValueSeparator = ": ";
    /**
     * Static, so one result is shared by every instance and overwritten by each download call. It
     * is null while a download runs and stays null if the url scheme is neither https nor http.
     */
    public static DownloadResult downloadResult;
    /**
     * Each string below holds the raw value text of one OTA key, with no type conversion. It stays
     * null until parseOtaContent sees that key; the matching xxxSet flag tells a missing key apart
     * from one sent with an empty value.
     */
    String voicemailNumber;
    String otaUrl;
    String deskPhoneNumber; 
    String callingNumber;
    String mocNumber;
    String mtcNumber;
    String simSwitchNumber;
    String callreverseNumber;
    String registrarHost;
    String registrarPort;
    String sipUsername;
    String sipPassword;
    String configSms;
    String configSms1;
    String license;
    String httpsPort;
    String dualMode;
    String dualModeNetwork;
    String autoStart;
    String debugLog;
    String callPreference;
    String plusSubstitutionTarget;
    String activationCode;
    String gracePeriodDays;
    String imsWlanToCellularNumber;
    String lcrEnabled;
    String lcrUrl;
    String featureUrl;
    String lcrServerHost;
    String operatorSupported;
    String featureAccessNumber;
    String fastForwardNumber;
    String maxGsmNumberLength;
    String customizedFeature;
    String takeNumber;
    String alarmNumber;
    String autoHandover;
    String premiumServiceNumbers;
    String lcrServerPort;
    String lcrDownloadInterval;
    String connectThreshold;
    String disconnectThreshold;
    String jitterBuffer;
    String serverRecommendedHandoffEnabled;
    String transport;
    String codec;
    String imHost;
    String imEnabled;
    String prefixAnonymous;
    String callreverseEnabled;
    String alpha;
    String dscpRtp;
    String audioSeparation;
    String voipMicVolume;
    String micAlc;
    String corporatePhonebookEnabled;
    String presenceNoIm;
    String presenceUsesBss;
    String presenceSimpleName;
    String simSwitchActive;
    String blustarWebUrl;

    // flags
	boolean mocNumberSet;
	boolean mtcNumberSet;
	boolean simSwitchNumberSet;
	boolean registrarHostSet;
	boolean registrarPortSet;
	boolean sipUsernameSet;
	boolean sipPasswordSet;
	boolean httpsPortSet;
	boolean voicemailNumberSet;
	boolean dualModeSet;
	boolean dualModeNetworkSet;
	boolean autoStartSet;
	boolean debugLogSet;
	boolean callPreferenceSet;
	boolean plusSubstitutionTargetSet;
	boolean activationCodeSet;
	boolean gracePeriodDaysSet;
	boolean imsWlanToCellularNumberSet;
	boolean otaUrlSet;
	boolean lcrUrlSet;
	boolean featureUrlSet;
	boolean operatorSupportedSet;
	boolean featureAccessNumberSet;
	boolean callingNumberSet;
	boolean deskPhoneNumberSet;
	boolean lcrEnabledSet;
	boolean customizedFeatureSet;
	boolean lcrServerHostSet;
	boolean lcrServerPortSet;
	boolean lcrDownloadIntervalSet;
	boolean takeNumberSet;
	boolean alarmNumberSet;
	boolean fastForwardNumberSet;
	boolean maxGsmNumberLengthSet;
	boolean connectThresholdSet;
	boolean disconnectThresholdSet;
	boolean autoHandoverSet;
	boolean premiumServiceNumbersSet;
	boolean licenseSet;
	boolean configSmsSet;
	boolean configSms1Set;
	boolean jitterBufferSet;
	boolean serverRecommendedHandoffEnabledSet;
	boolean transportSet;
	boolean codecSet;
	boolean imHostSet;
	boolean imEnabledSet;
	boolean prefixAnonymousSet;
	boolean callreverseNumberSet;
	boolean callreverseEnabledSet;
	boolean alphaSet;
	boolean dscpRtpSet;
	boolean audioSeparationSet;
	boolean voipMicVolumeSet;
	boolean micAlcSet;
	boolean corporatePhonebookEnabledSet;
	boolean presenceNoImSet;
	boolean presenceUsesBssSet;
	boolean presenceSimpleNameSet;
	boolean simSwitchActiveSet;
	boolean blustarWebUrlSet;

	/**
	 * Primary url tried first by download; fallbackConfigUrl is used only in the https path after
	 * a -5 status. In isNfonMode the fallback is never assigned and stays null.
	 */
	protected String configUrl;
	protected String fallbackConfigUrl;
	/**
	 * Handed to FmcHttpClient along with password for the primary https request; the fallback
	 * request reuses the same client.
	 */
	protected String userId;
	protected String password;

	/**
	 * servicePort is reassigned when empty, which is why it is not final. The url choice has three
	 * cases, checked in order: isNfonMode, then an empty configUrl (built from host, port and
	 * user), then an explicit configUrl that is used as given, apart from stripping its password.
	 */
	public OtaConfigLoader(final Context context, final String configUrl, final String serviceHost, String servicePort,
                           final String serviceUserId, final String servicePassword) {

	    // Resets the stored flag before the branch below reads
	    // ClientSettings.isControllerOlderThan19().
	    SettingsStore.setControllerOlderThan19(context, false);

        userId = serviceUserId;
		password = servicePassword;

        if (AppUtils.isNfonMode()) {
            this.configUrl = String.format(fmcProvisioningUrlFormat, AppUtils.getDeviceId());

        } else if (AppUtils.isEmpty(configUrl)) {
            // An empty port falls back to "448", so both built urls always carry a port.
            if (AppUtils.isEmpty(servicePort)) {
                servicePort = "448";
            }

            // The fallback carries the password as an MD5 hex string in the pw parameter, while
            // the primary url built on the next line has no password. download switches to the
            // fallback only after the primary request fails with -5.
            fallbackConfigUrl = String.format(configUrlWithPasswordFormat, serviceHost, servicePort, serviceUserId, md5Hex(servicePassword));
            this.configUrl = String.format(configUrlFormat, serviceHost, servicePort, serviceUserId);
        } else {

            // Both urls start out as the trimmed explicit url, so the fallback keeps any pw
            // parameter while the primary may lose it below.
            this.configUrl = configUrl.trim();
            fallbackConfigUrl = configUrl.trim();

            // strip the password parameter from the primary url
            if(!ClientSettings.isControllerOlderThan19() && configUrl.contains("&pw=")){
                // split with limit -1 keeps trailing empty pieces, so a url ending in "&pw=" gives
                // an empty value and not an index error. Only the pieces before and after the
                // first "&pw=" are used.
                String value = fallbackConfigUrl.split("&pw=", -1)[1];
                String key = fallbackConfigUrl.split("&pw=", -1)[0];
                // Example: "...&u=x&pw=abc&z=1" gives key "...&u=x" and value "abc&z=1". The value
                // holds "&", so the primary url becomes "...&u=x&z=1". With "...&u=x&pw=abc" the
                // value has no "&" and the primary url is just the key.
                if(!AppUtils.isNotEmpty(value) || !value.contains("&")){
                    this.configUrl = key;
                } else {
                    this.configUrl =key + value.substring(value.indexOf("&"));
                }
            }
        }

		// Starts every value at null and every flag at false, so a fresh loader reports no keys
		// until parsing runs.
		clearFields();
	}

    /*
    * Parses a string containing the settings read via OTA
    * and stores the values found in it
    */
	private void parseOtaContent(final String otaContent) {
        // Content that is empty or exactly the separator " ##" means the server sent nothing
        // usable. The toast text depends on isNfonMode, and no field is touched.
        if (AppUtils.isEmpty(otaContent) || " ##".equalsIgnoreCase(otaContent)) {
            if (AppUtils.isNfonMode())  {
                AppUtils.showToast(R.string.ota_empty_nfon);
            } else {
                AppUtils.showToast(R.string.ota_empty);
            }
            return;
        }

		// The http path appends " ##" after each line, so text lacking that marker holds no
		// entries at all. Leaving entries null routes it to the error branch below.
		final String[] entries = otaContent.contains(" ##") ? otaContent.split(" ##") : null;
		if (entries == null) {
            String errorMessage = "parse(): no valid data found in ota content.";
            AppUtils.log(logTag, errorMessage, LogLevel.ERROR);
            if (AppUtils.isNfonMode())  {
                AppUtils.showToast(R.string.ota_empty_nfon);
            } else {
                AppUtils.showToast(R.string.ota_empty);
            }
		} else {
			// Keys are found by case-insensitive substring search over the whole entry, and the
			// first matching branch wins. That is why a key whose name contains another key must
			// be tested before it. Entries that match no key are ignored. A key that appears twice
			// keeps the later value, because the loop never stops early. Fields are only ever set
			// here, never cleared.
			for (String entry : entries) {
				// The Feature-License exclusion keeps that key from being stored as license. No
				// later branch matches it either, so such an entry is dropped.
				if (entry.toUpperCase().contains("License".toUpperCase()) && !entry.toUpperCase().contains("Feature-License".toUpperCase())) {
					license = AppUtils.extractValue(entry,keyValueSeparator);						
					licenseSet = true;
				} else if (entry.toUpperCase().contains("Config-SMS1".toUpperCase())) {
					configSms1 = AppUtils.extractValue(entry,keyValueSeparator);						
					configSms1Set = true;
				} else if (entry.toUpperCase().contains("Config-SMS".toUpperCase())) {
					configSms = AppUtils.extractValue(entry,keyValueSeparator);						
					configSmsSet = true;
				} else if (entry.toUpperCase().contains("Moc-Number".toUpperCase())) {
					mocNumber = AppUtils.extractValue(entry,keyValueSeparator);						
					mocNumberSet = true;
					AppUtils.log(logTag, "JalretoMocNumber :" + mocNumber, LogLevel.INFO);
				} else if (entry.toUpperCase().contains("Mtc-Number".toUpperCase())) {
					mtcNumber = AppUtils.extractValue(entry,keyValueSeparator);						
					mtcNumberSet = true;
				} else if (entry.toUpperCase().contains("Sim-Switch-Number".toUpperCase())) {
					simSwitchNumber = AppUtils.extractValue(entry,keyValueSeparator);						
					simSwitchNumberSet = true;
				} else if (entry.toUpperCase().contains("Callreverse-Number".toUpperCase())) {
					callreverseNumber = AppUtils.extractValue(entry,keyValueSeparator);						
					callreverseNumberSet = true;
				} else if (entry.toUpperCase().contains("Registrar-Host".toUpperCase())) {
					registrarHost = AppUtils.extractValue(entry,keyValueSeparator);						
					registrarHostSet = true;
				} else if (entry.toUpperCase().contains("Registrar-Port".toUpperCase())) {
					registrarPort = AppUtils.extractValue(entry,keyValueSeparator);							
					registrarPortSet = true;
				} else if (entry.toUpperCase().contains("Sip-Username".toUpperCase())) {
					sipUsername = AppUtils.extractValue(entry,keyValueSeparator);							
					sipUsernameSet = true;
				} else if (entry.toUpperCase().contains("Sip-Password".toUpperCase())) {
					sipPassword = AppUtils.extractValue(entry,keyValueSeparator);						
					sipPasswordSet = true;
				} else if (entry.toUpperCase().contains("Https-Port".toUpperCase())) {
					httpsPort = AppUtils.extractValue(entry,keyValueSeparator);							
					httpsPortSet = true;
				} else if (entry.toUpperCase().contains("Voicemail-Number".toUpperCase())) {
					voicemailNumber = AppUtils.extractValue(entry,keyValueSeparator);							
					voicemailNumberSet = true;
				} else if (entry.toUpperCase().contains("Dual-Mode-Network".toUpperCase())) {
					dualModeNetwork = AppUtils.extractValue(entry,keyValueSeparator);							
					dualModeNetworkSet = true;
				} else if(entry.toUpperCase().contains("Dual-Mode".toUpperCase())) {
					dualMode = AppUtils.extractValue(entry,keyValueSeparator);							
					dualModeSet = true;
				} else if(entry.toUpperCase().contains("Auto-Start".toUpperCase())) {
					autoStart = AppUtils.extractValue(entry,keyValueSeparator);							
					autoStartSet = true;
				} else if(entry.toUpperCase().contains("Debug-Log".toUpperCase())) {
					debugLog = AppUtils.extractValue(entry,keyValueSeparator);							
					debugLogSet = true;
				} else if(entry.toUpperCase().contains("Ims-Wlan-To-Cellular-Number".toUpperCase())) {
					imsWlanToCellularNumber = AppUtils.extractValue(entry,keyValueSeparator);							
					imsWlanToCellularNumberSet = true;
				} else if (entry.toUpperCase().contains("Call-Preference".toUpperCase())) {
					callPreference = AppUtils.extractValue(entry,keyValueSeparator);
					callPreferenceSet = true;
				} else if (entry.toUpperCase().contains("Plus-Substitution-Target".toUpperCase())) {
					plusSubstitutionTarget = AppUtils.extractValue(entry,keyValueSeparator);
					plusSubstitutionTargetSet = true;
				} else if (entry.toUpperCase().contains("Activation-Code".toUpperCase())) {
					activationCode = AppUtils.extractValue(entry,keyValueSeparator);
					activationCodeSet = true;
				} else if (entry.toUpperCase().contains("Grace-Period-Days".toUpperCase())) {
					gracePeriodDays = AppUtils.extractValue(entry,keyValueSeparator);
					gracePeriodDaysSet = true;
				} else if (entry.toUpperCase().contains("Ota-Url".toUpperCase())) {
					otaUrl = AppUtils.extractValue(entry,keyValueSeparator);
					otaUrlSet = true;
				} else if (entry.toUpperCase().contains("Lcr-Url".toUpperCase())) {
					lcrUrl = AppUtils.extractValue(entry,keyValueSeparator);
					lcrUrlSet = true;
				} else if (entry.toUpperCase().contains("Feature-Url".toUpperCase())) {
					featureUrl = AppUtils.extractValue(entry,keyValueSeparator);
					featureUrlSet = true;
				} else if (entry.toUpperCase().contains("OperatorSupported".toUpperCase())) {
					operatorSupported = AppUtils.extractValue(entry,keyValueSeparator);
					operatorSupportedSet = true;
					AppUtils.log(logTag, "OperatorSupported :" + operatorSupported, LogLevel.INFO);
				} else if (entry.toUpperCase().contains("Max-GSM-NumberLength".toUpperCase())) {
					maxGsmNumberLength = AppUtils.extractValue(entry,keyValueSeparator);
					maxGsmNumberLengthSet = true;
				} else if (entry.toUpperCase().contains("Feature-Access-Number".toUpperCase())) {
					featureAccessNumber = AppUtils.extractValue(entry,keyValueSeparator);
					featureAccessNumberSet = true;
					AppUtils.log(logTag, "FeatureAccessNumber :" + featureAccessNumber, LogLevel.INFO);
				} else if (entry.toUpperCase().contains("Fast-Forward-Number".toUpperCase())) {
					fastForwardNumber = AppUtils.extractValue(entry,keyValueSeparator);
					fastForwardNumberSet = true;
					AppUtils.log(logTag, "AastraFastForwardNumber :" + fastForwardNumber, LogLevel.INFO);
				} else if (entry.toUpperCase().contains("DeskPhone-Number".toUpperCase())) {
					deskPhoneNumber = AppUtils.extractValue(entry,keyValueSeparator);						
					deskPhoneNumberSet = true;
					AppUtils.log(logTag, "JalretoDeskPhoneNumber :" + deskPhoneNumber, LogLevel.INFO);
				} else if (entry.toUpperCase().contains("Customized-Feature".toUpperCase())) {
					customizedFeature = AppUtils.extractValue(entry,keyValueSeparator);						
					customizedFeatureSet = true;
				} else if (entry.toUpperCase().contains("Calling-Number".toUpperCase())) {
					callingNumber = AppUtils.extractValue(entry,keyValueSeparator);						
					callingNumberSet = true;
				} else if (entry.toUpperCase().contains("Lcr-Enabled".toUpperCase())) {
					lcrEnabled = AppUtils.extractValue(entry,keyValueSeparator);						
					lcrEnabledSet = true;
				} else if (entry.toUpperCase().contains("LCR-ServerHost".toUpperCase())) {
					lcrServerHost = AppUtils.extractValue(entry,keyValueSeparator);						
					lcrServerHostSet = true;
				} else if (entry.toUpperCase().contains("LCR-ServerPort".toUpperCase())) {
					lcrServerPort = AppUtils.extractValue(entry,keyValueSeparator);						
					lcrServerPortSet = true;
				} else if (entry.toUpperCase().contains("LCR-DownloadInterval".toUpperCase())) {
					lcrDownloadInterval = AppUtils.extractValue(entry,keyValueSeparator);						
					lcrDownloadIntervalSet = true;
				} else if(entry.toUpperCase().contains("Debug-Log".toUpperCase())) {
					debugLog = AppUtils.extractValue(entry,keyValueSeparator);							
					debugLogSet = true;
				} else if(entry.toUpperCase().contains("ConnectThreshold".toUpperCase())
						&& !entry.toUpperCase().contains("DisconnectThreshold".toUpperCase())) {
					// The DisconnectThreshold exclusion in this branch's condition is needed
					// because "DISCONNECTTHRESHOLD" contains "CONNECTTHRESHOLD". Without it,
					// disconnect values would be stored as connectThreshold.
					connectThreshold = AppUtils.extractValue(entry,keyValueSeparator);							
					connectThresholdSet = true;
				} else if(entry.toUpperCase().contains("DisconnectThreshold".toUpperCase())) {
					disconnectThreshold = AppUtils.extractValue(entry,keyValueSeparator);							
					AppUtils.log(logTag, "DisconnectThreshold :" + disconnectThreshold, LogLevel.INFO);
					disconnectThresholdSet = true;
				} else if (entry.toUpperCase().contains("Take-Number".toUpperCase())) {
					takeNumber = AppUtils.extractValue(entry,keyValueSeparator);						
					takeNumberSet = true;
				} else if (entry.toUpperCase().contains("Alarm-Number".toUpperCase())) {
					alarmNumber = AppUtils.extractValue(entry,keyValueSeparator);						
					alarmNumberSet = true;
				} else if(entry.toUpperCase().contains("Auto-Handover".toUpperCase())) {
					autoHandover = AppUtils.extractValue(entry,keyValueSeparator);							
					autoHandoverSet = true;
				} else if (entry.toUpperCase().contains("Premium-Service-Numbers".toUpperCase())) {
					premiumServiceNumbers = AppUtils.extractValue(entry,keyValueSeparator);						
					premiumServiceNumbersSet = true;
				} else if (entry.toUpperCase().contains("Jitter-Buffer".toUpperCase())) {
					jitterBuffer = AppUtils.extractValue(entry,keyValueSeparator);
					jitterBufferSet = true;
				} else if (entry.toUpperCase().contains("Server-Recommended-Handoff-Enabled".toUpperCase())) {
					serverRecommendedHandoffEnabled = AppUtils.extractValue(entry,keyValueSeparator);
					serverRecommendedHandoffEnabledSet = true;
				} else if (entry.toUpperCase().contains("Transport".toUpperCase())) {
					transport = AppUtils.extractValue(entry,keyValueSeparator);
					transportSet = true;
				} else if (entry.toUpperCase().contains("Codec".toUpperCase())) {
					codec = AppUtils.extractValue(entry,keyValueSeparator);
					codecSet = true;
				} else if (entry.toUpperCase().contains("IM-Host".toUpperCase())) {
					imHost = AppUtils.extractValue(entry,keyValueSeparator);
					imHostSet = true;
				} else if (entry.toUpperCase().contains("IM-Enabled".toUpperCase())) {
					imEnabled = AppUtils.extractValue(entry,keyValueSeparator);
					imEnabledSet = true;
				} else if (entry.toUpperCase().contains("Prefix-Anonymous".toUpperCase())) {
					prefixAnonymous = AppUtils.extractValue(entry,keyValueSeparator);
                    Logger.debug(logTag, "line: " + entry);
                    Logger.debug(logTag, "AnonymousPrefix: " +prefixAnonymous);
					prefixAnonymousSet = true;
				} else if (entry.toUpperCase().contains("Callreverse-Enabled".toUpperCase())) {
					callreverseEnabled = AppUtils.extractValue(entry,keyValueSeparator);
					callreverseEnabledSet = true;
				} else if (entry.toUpperCase().contains("Alpha".toUpperCase())) {
					alpha = AppUtils.extractValue(entry,keyValueSeparator);
					alphaSet = true;
				} else if (entry.toUpperCase().contains("Dscp-Rtp".toUpperCase())) {
					dscpRtp = AppUtils.extractValue(entry,keyValueSeparator);
					dscpRtpSet = true;
				} else if (entry.toUpperCase().contains("Audio-Separation".toUpperCase())) {
					audioSeparation = AppUtils.extractValue(entry,keyValueSeparator);
					audioSeparationSet = true;
				} else if (entry.toUpperCase().contains("VoIP-Mic-Volume".toUpperCase())) {
					voipMicVolume = AppUtils.extractValue(entry,keyValueSeparator);
					voipMicVolumeSet = true;
				} else if (entry.toUpperCase().contains("Mic-ALC".toUpperCase())) {
					micAlc = AppUtils.extractValue(entry,keyValueSeparator);
					micAlcSet = true;
				} else if (entry.toUpperCase().contains("Corporate-Phonebook-Enabled".toUpperCase())) {
					corporatePhonebookEnabled = AppUtils.extractValue(entry,keyValueSeparator);
					corporatePhonebookEnabledSet = true;
				} else if (entry.toUpperCase().contains("Presence-No-IM".toUpperCase())) {
					presenceNoIm = AppUtils.extractValue(entry,keyValueSeparator);
					presenceNoImSet = true;
				} else if (entry.toUpperCase().contains("Presence-Uses-Bss".toUpperCase())) {
					presenceUsesBss = AppUtils.extractValue(entry,keyValueSeparator);
					presenceUsesBssSet = true;
				} else if (entry.toUpperCase().contains("Presence-Simple-Name".toUpperCase())) {
					presenceSimpleName = AppUtils.extractValue(entry,keyValueSeparator);
					presenceSimpleNameSet = true;
				} else if (entry.toUpperCase().contains("SIM-Switch-Active".toUpperCase())) {
					simSwitchActive = AppUtils.extractValue(entry,keyValueSeparator);
					simSwitchActiveSet = true;
				} else if (entry.toUpperCase().contains("Blustar-Web-Url".toUpperCase())) {
					blustarWebUrl = AppUtils.extractValue(entry,keyValueSeparator);
					blustarWebUrlSet = true;
				}
			}
		}
	}

	/**
	 * Gives the lowercase hex MD5 of the text's bytes in the platform default charset, always
	 * padded to 32 characters. If the MD5 algorithm is missing, the returned text names the
	 * exception and is not a hash.
	 */
	private static String md5Hex(final String text) {
		final String result;
		try {
			final MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(text.getBytes());
			final byte[] digest = md.digest();
			// Signum 1 makes the digest read as a non-negative number, so toString(16) never adds
			// a minus sign. It does drop leading zero digits.
			final BigInteger bigInt = new BigInteger(1,digest);
            result = bigInt.toString(16);
            StringBuilder sb = new StringBuilder();
            sb.append(result);
			// Restores the dropped zeros. For example, a digest whose first byte is 0x0f gives 31
			// hex digits, so one "0" is inserted at the front to reach 32.
			for (int i = sb.length(); i < 32; i++) {
				sb.insert(0, "0");
			}
            return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return "NoMD5Algorighm\n" + e.toString();
		}
	}

	/**
	 * Always sets downloadResult, except for a url scheme other than https or http, where it stays
	 * null. Parsed values go straight into this instance's fields. The final log line runs only on
	 * paths that do not return early: a failed http read, an exception in the outer block, or an
	 * unknown scheme.
	 */
	public final void download() {
		BufferedReader in = null;
		// Cleared first so that a result from an earlier call cannot be mistaken for this call's
		// outcome.
		downloadResult = null;

		// Skips the request only when both conditions hold. With no network but the mode not off,
		// the attempt still goes ahead and fails inside the try block.
		if (!AppUtils.isNetworkAvailable() && ClientSettings.isModeOff()) {
            AppUtils.trace();
			downloadResult = new DownloadResult(-3);
			return;
		}

		try {
			final String url;
			final FmcHttpClient client;
			url = configUrl;
			// Built before the scheme check, so a malformed url throws here and the outer catch
			// records -2.
			final URL uri = new URL(url);


			if(url.startsWith("https:")) {
				client =
						new FmcHttpClient(url, userId, password, AastraCrypt.getKey(), ClientSettings.isSslVerifyEnabled());
				// The content is read from the client only after a success. On failure the fields
				// keep whatever values they held before.
				downloadResult = client.execute();

				if(downloadResult.isSuccess()) {
					AppUtils.log(logTag, "retrieved Config", LogLevel.DEBUG);

					final String otaContent = client.getContent();

					parseOtaContent(otaContent);
					return;

				} else {
					final int status = downloadResult.getCode();
					// -5 is the only status that triggers a retry. Any other failure code is kept
					// in downloadResult and logged below.
					if(status == -5) {

						Logger.warn(logTag, "Is fallback needed? " + downloadResult.getCode());

						// The retry reuses the same client but drops digest auth and the key
						// before switching to fallbackConfigUrl, which carries its own credentials
						// in the url. If the retry also fails, its result replaces the first one.
						client.disableDigestAuth();
						client.clearKey();
						client.setUrl(fallbackConfigUrl);
						downloadResult = client.execute();

						if(downloadResult.isSuccess()) {
							AppUtils.log(logTag, "retrieved Config", LogLevel.DEBUG);

							final String otaContent = client.getContent();

							parseOtaContent(otaContent);
							return;
						}

					}
					// Reached after any failed https attempt. downloadResult keeps the last
					// status, for a caller to inspect.
					AppUtils.log(logTag, "OTA config download failed", LogLevel.DEBUG);
					return;
				}
			}

			else if (url.startsWith("http:")) {
				// The plain http path reads the stream directly, with no credentials, key or
				// fallback url.
				String inputLine;
				String otaContent = "";
				try {
					in = new BufferedReader(new InputStreamReader(uri.openStream()));

					while ((inputLine = in.readLine()) != null) {
						// Appending " ##" after each line recreates the separator that
						// parseOtaContent splits on. For example, the two lines "A: 1" and "B: 2"
						// become "A: 1 ##B: 2 ##".
						otaContent += inputLine + " ##";
					}
					parseOtaContent(otaContent);
					// 200 is set only after parsing has finished, whatever the parser found. Empty
					// or unusable content still reports success here and is only flagged by the
					// parser's toast.
					downloadResult = new DownloadResult(200);
					return;
				} catch (Exception e) {
					// Read errors are caught here, so the outer catch never sees them. The finally
					// block still closes the reader.
					downloadResult = new DownloadResult(-2);
					AppUtils.logException(logTag, e);
				} finally {
					try {
						if (in != null) {
							in.close();
						}
					} catch (IOException e) {
						AppUtils.log(
										logTag,
										"downloadLCR2File(): Exception while closing BufferedReader: "
												+ e.toString(), LogLevel.ERROR);
					}
				}
			}
		} catch (Exception e) {
			// Catches failures outside the http read, such as a malformed url or an exception
			// thrown by the https client.
			downloadResult = new DownloadResult(-2);
			AppUtils.logException(logTag, e);
		}
		// downloadResult can still be null here when the scheme was not recognised; the ternary
		// then logs "false" instead of dereferencing it.
		Logger.info(logTag, "ota.return_status_code: Download succeeded: " 
				+ (downloadResult != null ? downloadResult.isSuccess() : "false"));		
	}

	/**
	 * Resets every value to null and every flag to false. parseOtaContent never clears anything,
	 * so this must run before a reused loader parses again, or keys missing from the new content
	 * keep their old values.
	 */
	public final void clearFields() {
		this.mocNumber = null;
		this.mtcNumber = null;
		this.simSwitchNumber = null;
		this.registrarHost = null;
		this.registrarPort = null;
		this.sipUsername = null;
		this.sipPassword = null;
		this.httpsPort = null;
		this.voicemailNumber = null;
		this.dualMode = null;
		this.dualModeNetwork = null;
		this.autoStart = null;
		this.debugLog = null;
		this.callPreference = null;
		this.plusSubstitutionTarget = null;
		this.activationCode = null;
		this.gracePeriodDays = null;
		this.imsWlanToCellularNumber = null;		
		this.otaUrl = null;
		this.lcrUrl = null;
		this.featureUrl = null;
		this.operatorSupported = null;
		this.featureAccessNumber = null;
		this.callingNumber = null;
		this.lcrEnabled = null;
		this.customizedFeature = null;
		this.lcrServerHost = null;
		this.lcrServerPort = null;
		this.lcrDownloadInterval = null;
		this.deskPhoneNumber = null;
		this.takeNumber = null;
		this.alarmNumber = null;
		this.fastForwardNumber = null;
		this.maxGsmNumberLength = null;
		this.connectThreshold = null;
		this.disconnectThreshold = null;
		this.autoHandover = null;
		this.premiumServiceNumbers = null;
		this.license = null;
		this.configSms = null;
		this.configSms1 = null;
		this.jitterBuffer = null;
		this.serverRecommendedHandoffEnabled = null;
		this.transport = null;
		this.codec = null;
		this.imHost = null;
		this.imEnabled = null;
		this.prefixAnonymous = null;
		this.callreverseNumber = null;
		this.callreverseEnabled = null;
		this.alpha = null;
		this.dscpRtp = null;		
		this.audioSeparation = null;
		this.voipMicVolume = null;
		this.micAlc = null;	
		this.corporatePhonebookEnabled = null;
		this.presenceNoIm = null;
		this.presenceUsesBss = null;
		this.presenceSimpleName = null;
		this.simSwitchActive = null;
		this.blustarWebUrl = null;

		this.mocNumberSet = false;
		this.mtcNumberSet = false;
		this.simSwitchNumberSet = false;
		this.registrarHostSet = false;
		this.registrarPortSet = false;
		this.sipUsernameSet = false;
		this.sipPasswordSet = false;
		this.httpsPortSet = false;
		this.voicemailNumberSet = false;
		this.dualModeSet = false;
		this.dualModeNetworkSet = false;
		this.autoStartSet = false;
		this.debugLogSet = false;
		this.callPreferenceSet = false;
		this.plusSubstitutionTargetSet = false;
		this.activationCodeSet = false;
		this.gracePeriodDaysSet = false;
		this.imsWlanToCellularNumberSet = false;
		this.otaUrlSet = false;
		this.featureUrlSet = false;
		this.lcrUrlSet = false;
		this.operatorSupportedSet = false;
		this.featureAccessNumberSet = false;
		this.callingNumberSet = false;
		this.lcrEnabledSet = false;
		this.customizedFeatureSet = false;
		this.lcrServerHostSet = false;
		this.lcrServerPortSet = false;
		this.lcrDownloadIntervalSet = false;
		this.deskPhoneNumberSet = false;
		this.takeNumberSet = false;
		this.alarmNumberSet = false;
		this.fastForwardNumberSet = false;
		this.maxGsmNumberLengthSet = false;
		this.connectThresholdSet = false;
		this.disconnectThresholdSet = false;
		this.autoHandoverSet = false;
		this.premiumServiceNumbersSet = false;
		this.licenseSet = false;
		this.configSmsSet = false;
		this.configSms1Set = false;
		this.jitterBufferSet = false;
		this.serverRecommendedHandoffEnabledSet = false;
		this.transportSet = false;
		this.codecSet = false;
		this.imHostSet = false;
		this.imEnabledSet = false;
		this.prefixAnonymousSet = false;
		this.callreverseNumberSet = false;
		this.callreverseEnabledSet = false;
		this.alphaSet = false;
		this.dscpRtpSet = false;		
		this.audioSeparationSet = false;
		this.voipMicVolumeSet = false;
		this.micAlcSet = false;	
		this.corporatePhonebookEnabledSet = false;
		this.presenceNoImSet = false;
		this.presenceUsesBssSet = false;
		this.presenceSimpleNameSet = false;
		this.simSwitchActiveSet = false;
		this.blustarWebUrlSet = false;

	}

}
