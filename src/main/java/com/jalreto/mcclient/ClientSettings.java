/*
 * Gives the rest of the client read access to its persisted configuration. Most methods fetch one
 * key of a named group (SipSettings, MiscSettings, HandoverSettings and others) through
 * SettingsStore, using the application context from AppUtils. They apply a default, sometimes
 * parse or sign-correct the value, and return it. The class keeps no copies, so each call reflects
 * what is stored at that moment. Some values are fixed numbers, and several predicates combine the
 * stored network or cellular mode with device state such as airplane mode, roaming and
 * NetworkMonitor. load() is the start-up entry: it sets migrationEnabled from settingsAvailable
 * and then runs the one-time network-mode conversion, while a few getters also write (notably
 * getPreferredVoipCodec storing its default) and getPreferencesSummary gathers most values into
 * one log text.
 */
package com.jalreto.mcclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.aastracrypt.AastraCrypt;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsDefaults;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.sip.NetworkMonitor;
import com.jalreto.mcclient.sip.RegistrarList;
import com.jalreto.util.AppUtils;
import com.jalreto.util.LogLevel;

public final class ClientSettings {

	/**
	 * Key in the SharedPrefsMcClient preference file, not in a SettingsStore group;
	 * setAastraRedirectServerUsed writes it and isAastraRedirectServerUsed reads it.
	 */
	private static final String AASTRA_REDIRECT_SERVER_USED_KEY = "FIELD_AASTRA_REDIRECT_SERVER_USED";
	public static final String IM_ENABLED_KEY = "FIELD_IM_ENABLED";
	public static final String DEFAULT_IM_HOST_KEY = "FIELD_DEFAULT_IM_HOST";
	public static final String IM_LAST_STATUS_KEY = "FIELD_IM_LAST_STATUS";

	public static String LOG_TAG = "FmcSettings";

	/**
	 * Gate checked by correctNetworkMode. load() overwrites it from settingsAvailable before
	 * converting, so this initial true matters only when correctNetworkMode is called without
	 * load().
	 */
	public static boolean migrationEnabled = true;

	/** False when the service found no MainSettings file at start (a fresh install). */
	public static boolean settingsAvailable = true;

	/**
	 * Process-wide tally raised by registerBadVoiceQuality and only written to the log; nothing in
	 * this class resets it or bases a decision on it.
	 */
	private static int badVoiceQualityCount;

	/**
	 * Brings stored settings up to date at the service's start: the network mode of settings
	 * written by an older version is converted once; a fresh install has nothing to convert.
	 */
	public static void load() {
		// Must come before correctNetworkMode, which reads migrationEnabled as its gate; the
		// assignment replaces the field's initial true with the fresh-install state.
		migrationEnabled = settingsAvailable;
		correctNetworkMode();
	}

	public static String getAastraConfigUrl() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings", "aastra_config_url");
	}

	public static boolean isAastraDownloadEnabled() {
		return AppUtils.toBoolean(SettingsStore.getValue(AppUtils.getContext(), "AastraSettings", "aastra_download"));
	}

	public static String getAastraPin() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings", "aastra_settings_pin_settings");
	}

	public static boolean isAastraAutoLogin() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_autologin_settings");
	}

	public static boolean isAastraTravelSim() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_travelsim_settings");
	}

	/**
	 * Cellular modes 0 to 3 map to off, minimal, local network and dynamic in the isMode
	 * predicates below; an unset value reads as 2, so isModeLocalNetwork is true by default.
	 */
	public static int getCellularMode() {
		return SettingsStore.getIntValue(AppUtils.getContext(), "NetworkSettings",
				"settings_cellular_settings", 2);
	}

	public static boolean isModeOff() {
		return getCellularMode() == 0;
	}

	public static boolean isModeMinimal() {
		return getCellularMode() == 1;
	}

	public static boolean isModeLocalNetwork() {
		return getCellularMode() == 2;
	}

	public static boolean isModeDynamic() {
		return getCellularMode() == 3;
	}

	public static boolean isVoipOver3gEnabled() {
		SharedPreferences sp = AppUtils.getContext().getSharedPreferences("SharedPrefsMcClient", 0);
		boolean enabledByUser = sp.getBoolean("VoIPover3GEnabled", false);
		// The user's VoIPover3GEnabled choice counts only when NetworkMonitor is not active or the
		// cellular mode is dynamic (3). Example: monitor active with the default mode 2 gives
		// false whatever the user chose; monitor active with mode 3 returns the stored choice,
		// false when it was never set.
		return (NetworkMonitor.isActive() && !isModeDynamic()) ? false : enabledByUser;
	}

	public static boolean isVoipOver3gAllowed() {
		SharedPreferences sp = AppUtils.getContext().getSharedPreferences("SharedPrefsMcClient", 0);
		boolean allowedByUser = sp.getBoolean("VoIPover3GAllowed", false);
		// Unlike isVoipOver3gEnabled, the stored choice is returned without regard to
		// NetworkMonitor or the cellular mode; unset means false.
		return allowedByUser;
	}

	public static float getMeasureRatio() {
		return .50f;
	}

	private static int getMeasureFrequency() {
		return 1000;
	}

	public static int getRegistrationExpiry() {
		// No stored setting is read; the value depends only on AppUtils.isPowerSaveMode(): 30 * 60
		// = 1800 in power-save mode, 10 * 60 = 600 otherwise.
		return AppUtils.isPowerSaveMode() ? 30 * 60 : 10 * 60;
	}

	private static int getCallDurationLimit() {
		return 3 * 60;
	}

	public static int getKeepAliveInterval() {
		// Power-save mode stretches the keep-alive from 60 to 15 * 60 = 900, fifteen times longer,
		// while the registration expiry above only triples.
		return AppUtils.isPowerSaveMode() ? 15 * 60 : 60;
	}

	private static int getMeasureCount() {
		return 10;
	}

	public static double getJitterRatio() {
		// Fixed at getJitterDefault()'s 20.045; no stored setting is consulted.
		return getJitterDefault();
	}

	public static boolean isUlawCodec() {
		return isCodecSelected(R.string.settings_voip_codec_ulaw);
	}

	public static boolean isIlbcCodec() {
		return isCodecSelected(R.string.settings_voip_codec_ilbc);
	}

	public static int getPacketInterval() {
		// Each call goes through getPreferredVoipCodec, so with no codec stored the u-law default
		// is persisted first and the result is 20; any other selected codec, such as iLBC, gives
		// 30.
		return isUlawCodec() ? 20 : 30;
	}

	public static String getMediaDirection() {
		return "send/receive";
	}

	public static int getMediaPollInterval() {
		return 1000;
	}

	/**
	 * getSipServerHost, getSipServerPort, getUsername, getPassword and getAuthUsername only
	 * forward to the SipSettings getters below, so getUsername and getAuthUsername return the same
	 * decrypted name.
	 */
	public static String getSipServerHost() {
		return getSipRegistrar();
	}

	public static int getDefaultSipPort() {
		return 5060;
	}

	public static String getSipServerPort() {
		return getSipPort();
	}

	public static String getUsername() {
		return getSipUsername();
	}

	public static String getPassword() {
		return getSipPassword();
	}

	public static String getAuthUsername() {
		return getSipUsername();
	}

	public static int getRtpDefaultPort() {
		return 5004;
	}

	public static int getRtpPortBase() {
		return 50000;
	}

	public static int getMicVolume() {
		int micVolume;
		try {
			// The stored default and the parse-failure fallback are both
			// SettingsDefaults.getDefaultMicVolume(), so a missing key and a malformed value such
			// as "loud" give the same result; a null value also ends in a NumberFormatException
			// from Integer.valueOf and is caught.
			Integer value = Integer.valueOf(SettingsStore.getValue(AppUtils.getContext(), "SipSettings",
					"mic_volume", String.valueOf(SettingsDefaults.getDefaultMicVolume())));
			micVolume = value;
		} catch (NumberFormatException nfe) {
			micVolume = SettingsDefaults.getDefaultMicVolume();
			AppUtils.logException(LOG_TAG, nfe);
		}
		return micVolume;
	}

	public static int getPeakThreshold() {
		// Starts at 70 so that a NumberFormatException leaves this fallback in place; the same
		// number is the stored default, so missing and malformed keys both yield 70.
		// getMaxIdxSpread and getMaxLoops follow the same pattern with 3.
		int threshold = 70;
		try {
			Integer value = Integer.valueOf(SettingsStore.getValue(AppUtils.getContext(), "SipSettings",
					"peak_threshold", String.valueOf(70)));
			threshold = value;
		} catch (NumberFormatException nfe) {
			AppUtils.logException(LOG_TAG, nfe);
		}
		return threshold;
	}

	public static int getMaxIdxSpread() {
		int mis = 3;
		try {
			Integer value = Integer.valueOf(SettingsStore.getValue(AppUtils.getContext(), "SipSettings",
					"max_idx_spread", String.valueOf(3)));
			mis = value;
		} catch (NumberFormatException nfe) {
			AppUtils.logException(LOG_TAG, nfe);
		}
		return mis;
	}

	public static int getMaxLoops() {
		int loops = 3;
		try {
			Integer value = Integer.valueOf(SettingsStore.getValue(AppUtils.getContext(), "SipSettings",
					"max_loops", String.valueOf(3)));
			loops = value;
		} catch (NumberFormatException nfe) {
			AppUtils.logException(LOG_TAG, nfe);
		}
		return loops;
	}

	// VoIP Settings

	/**
	 * Retrieve the SIP Server-internal authentication username. The stored
	 * value is encrypted and gets decrypted here.
	 * @return An SIP Server-internal authentication username.
	 */
	public static String getSipUsername() {
		String user = SettingsStore.getValue(AppUtils.getContext(), "SipSettings", "username", "");
		// The value stays encrypted in SettingsStore and is decrypted with AastraCrypt.KEY on
		// every read; a missing key passes the empty default into decrypt. The Context overload
		// further down does the same against a caller-supplied context.
		user = AastraCrypt.decrypt(user, AastraCrypt.KEY);
		return user;
	}

	/**
	 * Retrieve the password used to login to the SIP server. The stored
	 * value is encrypted and gets decrypted here.
	 * @return An SIP-Server password compatible with the specified username.
	 */
	public static String getSipPassword() {
		String pwd = SettingsStore.getValue(AppUtils.getContext(), "SipSettings", "password", "");
		pwd = AastraCrypt.decrypt(pwd, AastraCrypt.KEY);
		return pwd;
	}

	/**
	 * Retrieve the IP address or hostname for the registrar. Falls back to the
	 * configured registrar when no current registrar is known.
	 * @return IP address or hostname for the registrar.
	 */
	public static String getSipRegistrar() {
		String server = RegistrarList.getInstance().getCurrentRegistrar();
		if (AppUtils.isEmpty(server)) {
			// The stored fallback is returned unsplit, so a value of the form host:port keeps its
			// port; getRegistrarHost and getRegistrarPort split the same stored key on ':'
			// instead.
			server = SettingsStore.getValue(AppUtils.getContext(), "SipSettings", "registrar", "");
		}
		return server;
	}

	/**
	 * Retrieve the port of the registrar. Used with {@link #getSipRegistrar()}
	 * to establish a connection to the registrar. Defaults to 5062.
	 * @return Port of the registrar.
	 */
	public static String getSipPort() {
		String port = SettingsStore.getValue(AppUtils.getContext(), "SipSettings", "port", "5062");
		// The default only covers a missing key; this check also maps a stored empty string to
		// 5062.
		if (AppUtils.isEmpty(port)) {
			Logger.debug(LOG_TAG, "Port not set; return default value: 5062");
			port = "5062";
		}
		return port;
	}

	/**
	 * Retrieve the type of transport used for SIP, in lower case. Defaults
	 * to TCP.
	 * @return Type of transport used for SIP.
	 */
	public static String getSipTransport() {
		String transport = SettingsStore.getValue(AppUtils.getContext(), "SipSettings", "protocols", "TCP");
		// Callers get lower-case names, e.g. the default TCP comes back as "tcp";
		// isTlsTransportSelected compares case-insensitively either way.
		return transport.toLowerCase();
	}

	public static boolean isTlsTransportSelected() {
		return "TLS".equalsIgnoreCase(getSipTransport());
	}

	private static boolean isTlsTransport() {
		return "TLS".equalsIgnoreCase(getSipTransport());
	}

	/**
	 * Returns the preferred media codec for VoIP calls. If none is set, the
	 * u-law codec is stored and returned.
	 * @return The preferred media codec.
	 */
	public static String getPreferredVoipCodec() {
		String codec = SettingsStore.getValue(AppUtils.getContext(), "SipSettings", "pref_voip_codec");
		if (AppUtils.isEmpty(codec)) {
			// Storing the fallback makes this getter write: the first read of an empty setting
			// persists the u-law resource string, and later reads, isCodecSelected included, see
			// it as an explicit choice.
			codec = AppUtils.getContext().getResources().getString(R.string.settings_voip_codec_ulaw);
			SettingsStore.setVoipCodec(AppUtils.getContext(), codec);
		}
		return codec;
	}

	/**
	 * @see #getPreferredVoipCodec()
	 * @param codec An existing codec.
	 * @return True if the selected codec is equal to the given one.
	 */
	private static boolean isCodecSelected(int codec) {
		String selectedCodec = getPreferredVoipCodec();
		// String.equals against the localized resource text makes the match exact and
		// case-sensitive; a codec stored under another spelling selects neither u-law nor iLBC.
		return AppUtils.isNotEmpty(selectedCodec) && selectedCodec.equals(AppUtils.getContext().getResources().getString(codec));
	}

	/**
	 * Returns the set time span for sending/receiving the registration.
	 * @return The time span for sending/receiving the registration.
	 */
	private static long getRefreshDelay() {
		return (long) (ClientSettings.getRegistrationExpiry() * 0.5f - 0.005f * 1000);
	}

	/**
	 * Retrieve the name of SIP mode based on network mode setting.
	 *
	 * @return
	 * 		Name of SIP mode. Available names are:
	 * 			SINGLE_MODE(Mobile network)
	 * 			DUAL_MODE(WLAN + Mobile)
	 * 			DUAL_MODE(Default)
	 */
	private static String getSipModeName() {
		String modeName;
		// Only network mode 0 yields SINGLE_MODE; 1, 2 and any other value fall to DUAL_MODE,
		// while isDualMode tests for exactly 1.
		switch (getNetworkMode()) {
		case 0: // mobile network mode
			modeName = "SINGLE_MODE";
			break;
		case 1: // wlan + mobile mode
			modeName = "DUAL_MODE";
			break;
		default:
			modeName = "DUAL_MODE";
		}
		return modeName;
	}

	public static boolean canUseSipNetwork() {
		// True for isOfflineMode (airplane mode or network mode 0) or isDualMode (airplane off and
		// mode 1). Traced: mode 1 with airplane off is true through dual mode; mode 0 is true
		// through offline mode; mode 2 with airplane off is false.
		boolean useSip = isOfflineMode() || isDualMode(AppUtils.getContext());
		return useSip;
	}

	private static double getJitterDefault() {
		double defaultValue = 20.045d;
		return defaultValue;
	}

	public static int getJitterBufferSize() {
		String jitterBuffer = SettingsStore.getValue(AppUtils.getContext(), "MiscSettings",
				"settings_jitter_buffer", String.valueOf(120));
		if (!AppUtils.isEmpty(jitterBuffer)) {
			// The stored value, default "120", must be a decimal integer: Integer.parseInt throws
			// NumberFormatException for other text, and this method does not catch it. An empty
			// stored string returns 120.
			return Integer.parseInt(jitterBuffer);
		} else {
			return 120;
		}
	}

	/**
	 * Returns whether dual mode is selected.
	 *
	 * @return
	 *      True if dual mode is selected.
	 */
	public static boolean isDualModeSelected() {
		return isDualMode(AppUtils.getContext());
	}

	/** Mobile network mode (network mode 0): no WLAN registration. */
	public static boolean isSingleMode() {
		// True only for network mode 0; airplane mode plays no part here, unlike isOfflineMode and
		// isDualMode.
		return "SINGLE_MODE".equals(getSipModeName());
	}

	/** Hold is offered with a=sendonly, not a=inactive. */
	public static boolean isHoldInactive() {
		return false;
	}

	/**
	 * Retrieve the local port used for SIP.
	 * @return Local SIP port, 5060 by default.
	 */
	public static String getLocalSipPort() {
		// Returned as a string, unlike the int from getDefaultSipPort, though both default to
		// 5060.
		return SettingsStore.getValue(AppUtils.getContext(), "SipSettings", "local_port", "5060");
	}

	/**
	 * App is in offline mode when user sets airplane mode or when configured to run in
	 * offline mode.
	 */
	public static boolean isOfflineMode() {
		// Airplane mode alone is enough, whatever the network mode; with airplane mode off, only
		// mode 0 counts as offline.
		boolean offline = AppUtils.isAirplaneModeOn() || getNetworkMode() == 0;
		return offline;
	}

	public static String getPlusReplacement() {
		return SettingsStore.getValue(AppUtils.getContext(), "MiscSettings",
				"plus_replacement", "#*");
	}

	/**
	 * Replaces a leading plus by the configured plus replacement and encodes
	 * '#' for use in a SIP URI.
	 */
	public static String encodeDialNumber(String number) {
		String replacement = getPlusReplacement();
		// The replacement is encoded first, so its own '#' is already %23 when inserted; with the
		// default "#*" the text inserted is "%23*".
		if (replacement != null && replacement.contains("#")) {
			replacement = replacement.replace("#", "%23");
		}
		if (!AppUtils.isEmpty(number)) {
			// String.replace swaps each '+' in the number, and the next step encodes any '#' the
			// number already held. Example with the default: "+49#1" becomes "%23*49#1" and then
			// "%23*49%231". A number that AppUtils.isEmpty accepts is returned as given.
			number = number.replace("+", replacement);
			if (number.contains("#")) {
				number = number.replace("#", "%23");
			}
		}
		return number;
	}

	public static String getHttpsPort() {
		return SettingsStore.getValue(AppUtils.getContext(), "MiscSettings",
				"https_port", "448");
	}

	public static String getAnonymousCallPrefix() {
		return SettingsStore.getValue(AppUtils.getContext(), "MiscSettings",
				"anonymous_call_prefix", "");
	}

	public static String getCallThroughNumber() {
		AppUtils.isAmc();
		return SettingsStore.getValue(AppUtils.getContext(), "FMCNumberSettings",
				"call_through_number", "");
	}

	public static String getSimSwitchNumber() {
		return SettingsStore.getValue(AppUtils.getContext(), "FMCNumberSettings",
				"sim_switch_number", "");
	}

	public static String getImsWlanNumber() {
		return SettingsStore.getValue(AppUtils.getContext(), "FMCNumberSettings",
				"ims_wlan", "");
	}

	public static String getMtcNumber() {
		return SettingsStore.getValue(AppUtils.getContext(), "FMCNumberSettings",
				"mtc_number", "");
	}

	public static String getCallReverseNumber() {
		return SettingsStore.getValue(AppUtils.getContext(), "FMCNumberSettings",
				"call_reverse_number", "");
	}

	public static String getVoiceMailNumber() {
		AppUtils.isAmc();
		return SettingsStore.getValue(AppUtils.getContext(), "FMCNumberSettings",
				"voice_mail_number", "");
	}

	public static String getVoiceMailNumber(Context con) {
		AppUtils.isAmc();
		return SettingsStore.getValue(con, "FMCNumberSettings",
				"voice_mail_number", "");
	}

	public static String getSimNumber() {
		AppUtils.isAmc();
		// Reads the same ExtraSettings "sim" key as getStoredSimSerial, so both return the same
		// stored value.
		return SettingsStore.getValue(AppUtils.getContext(), "ExtraSettings", "sim");
	}

	public static String getDeskPhoneNumber() {
		return SettingsStore.getValue(AppUtils.getContext(), "FMCNumberSettings",
				"desk_phone", "");
	}

	public static boolean isOperatorSupportDialing() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "MiscSettings",
				"settings_operator_surpport_dialing", false);
	}

	public static boolean isAudioSeparation() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "MiscSettings",
				"audio_separation", AppUtils.isAudioSeparationDefault());
	}

	public static boolean isCallReverseEnabled() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "MiscSettings",
				"call_reverse_enabled", false);
	}

	public static String getFeatureAccessNumber() {
		AppUtils.isAmc();
		return SettingsStore.getValue(AppUtils.getContext(), "MiscSettings",
				"feature_access_number", "");
	}

	public static String getOtaUrl() {
		return SettingsStore.getValue(AppUtils.getContext(), "MiscSettings",
				"ota_url", "");
	}

	public static boolean isCustomizedFeatureFile() {
		AppUtils.isAmc();
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "MiscSettings",
				"customized_feature_file", false);
	}

	public static String getTakeNumber() {
		AppUtils.isAmc();
		return SettingsStore.getValue(AppUtils.getContext(), "MiscSettings",
				"take_number", "");
	}

	public static String getAlarmNumber() {
		AppUtils.isAmc();
		return SettingsStore.getValue(AppUtils.getContext(), "MiscSettings",
				"alarm_number", "");
	}

	public static boolean isAastraCustomizedFeature() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_customized_feature");
	}

	public static boolean isFeatureFileDownloadSuccess() {
		AppUtils.isAmc();
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "ExtraSettings",
				"feature_file_download_success");
	}

	public static String getMaxNumberLength() {
		return SettingsStore.getValue(AppUtils.getContext(), "MiscSettings",
				"max_number_length", "0");
	}

	public static boolean isLcrDownloadSuccess() {
		AppUtils.isAmc();
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "ExtraSettings",
				"lcr_download_success");
	}

	public static String getAastraHideFeatures() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_hidefeature_settings");
	}

	public static boolean isAastraSupported() {
		return false;
	}

	public static boolean isSimSwitchVoipAvailabilityRoamingEnabled() {
		return false;
	}

	public static boolean isAutoStart(Context con) {
		return SettingsStore.getBooleanValue(con, "MiscSettings",
				"settings_autostart", false);
	}

	public static boolean isAastraAutoStart(Context con) {
		return SettingsStore.getBooleanValue(con, "AastraSettings",
				"aastra_settings_autostart_settings", false);
	}

	public static boolean isImEnabled() {
		AppUtils.isAmc();
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "IMSettings",
				"settings_im", false);
	}

	public static String getImHost() {
		return SettingsStore.getValue(AppUtils.getContext(), "IMSettings",
				"im_host", "");
	}

	public static boolean isPresenceWithoutIm() {
		AppUtils.isAmc();
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "IMSettings",
				"settings_presence_no_im", false);
	}

	public static boolean isPresenceUsesBss(Context con) {
		return SettingsStore.getBooleanValue(con, "IMSettings",
				"settings_presence_uses_bss", false);
	}

	public static boolean isImEnabledIn(Context con) {
		AppUtils.isAmc();
		return SettingsStore.getBooleanValue(con, "IMSettings",
				"settings_im", false);
	}

	public static String getPresenceSimpleName(Context con) {
		return SettingsStore.getValue(con, "IMSettings",
				"settings_presence_simple_name", null);
	}

	public static int getLastImStatus(Context con) {
		int status;
		try {
			// Any exception while reading or parsing, including a missing value or non-numeric
			// text, is logged and gives status 5.
			status = Integer.parseInt(SettingsStore.getValue(con, "IMSettings",
					"last_im_status"));
		} catch (Exception e) {
			AppUtils.logException(LOG_TAG, e);
			status = 5;
		}
		return status;
	}

	public static boolean isDualMode(Context context) {
		boolean isDualMode = false;

		// The passed context only chooses the branch; the stored mode is still read by
		// getNetworkMode through AppUtils.getContext().
		if (context != null) {
			// Requires network mode exactly 1 and airplane mode off; modes 2 and above are not
			// dual here even though getSipModeName names them DUAL_MODE.
			isDualMode = (!AppUtils.isAirplaneModeOn() && getNetworkMode() == 1);
		} else {
			// Without a context no stored setting is read; the answer comes from
			// SettingsDefaults.getDefaultNetworkMode() alone.
			isDualMode = (SettingsDefaults.getDefaultNetworkMode() == 1);
		}
		return isDualMode;
	}

	public static int getDialMode() {
		AppUtils.isAmc();
		return SettingsStore.getIntValue(AppUtils.getContext(), "MainSettings", "settings_dial_mode", 1);
	}

	public static int getNetworkMode() {
		// Shared input of isOfflineMode, isDualMode, isSingleMode and canUseSipNetwork; an unset
		// key reads as the SettingsDefaults network mode.
		return SettingsStore.getIntValue(AppUtils.getContext(), "MainSettings", "settings_network_mode",
				SettingsDefaults.getDefaultNetworkMode());
	}

	/**
	 * Converts the stored network mode once to the current numbering.
	 */
	public static void correctNetworkMode() {
		// The flag is written after the check whether or not migrationEnabled allowed the
		// conversion. So a run with migration disabled still marks the mode as corrected, and
		// later runs never convert it. A mode never stored reads as today's default and stays.
		if (!SettingsStore.getBooleanValue(AppUtils.getContext(), "ConfigUpdateSetting", "is_networkmode_corrected")
				&& migrationEnabled && !AppUtils.isEmpty(SettingsStore.getValue(AppUtils.getContext(), "MainSettings", "settings_network_mode"))) {
			// Values map from the old numbering: 0, 1 and anything lower become 0, 2 becomes 1,
			// and 3 or higher is written back unchanged. Example: a stored 2 is rewritten as 1,
			// which isDualMode then treats as dual mode; a stored 1 becomes 0, the mode that
			// isOfflineMode and isSingleMode treat as mobile-only.
			int networkMode = getNetworkMode();
			if (networkMode <= 1) {
				networkMode = 0;
			} else if (networkMode == 2) {
				networkMode = 1;
			}
			// Writes through SipService.getInstance() as its context rather than
			// AppUtils.getContext(), so this step relies on that instance being available when the
			// conversion runs.
			SettingsStore.setNetworkMode(SipService.getInstance(), networkMode);
		}
		SettingsStore.putBoolean(AppUtils.getContext(), "ConfigUpdateSetting", "is_networkmode_corrected", true);
	}

	public static boolean isAutoHandover() {
		// AppUtils.isAutoHandoverDisabled() overrides the stored choice; otherwise an unset
		// auto_handover counts as on. isVoiceQualityCheckEnabled returns this same result.
		if (AppUtils.isAutoHandoverDisabled()) {
			return false;
		}
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "HandoverSettings", "auto_handover", true);
	}

	public static boolean isServerRecommendHandover() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "HandoverSettings", "server_recommend_handover");
	}

	public static double getHandoverAlpha() {
		String alpha = SettingsStore.getValue(AppUtils.getContext(), "HandoverSettings", "alpha", "0.6");
		// Stored as text with default "0.6"; Double.valueOf throws NumberFormatException for text
		// that is not a number, and it propagates to the caller.
		return Double.valueOf(alpha);
	}

	public static int getStrongWifiThreshold() {
		String strongThreshold;
		int connectThreshold;
		strongThreshold = SettingsStore.getValue(AppUtils.getContext(), "HandoverSettings", "strong_wifi", "-75.0");
		if (!AppUtils.isEmpty(strongThreshold)) {
			// The text is parsed as a double and cast to int, which truncates toward zero: "-75.9"
			// gives -75.
			connectThreshold = (int) Double.parseDouble(String.valueOf(strongThreshold));
		} else {
			AppUtils.log(LOG_TAG, "connectThreshold not set; use default value -75", LogLevel.INFO);
			connectThreshold = -75;
		}
		// A positive value is taken as a magnitude and negated, so a stored "75" returns -75 and 0
		// stays 0; the result is never positive.
		if (connectThreshold > 0) {
			connectThreshold = connectThreshold * -1;
		}
		return connectThreshold;
	}

	public static int getWeakWifiThreshold() {
		String weakThreshold;
		int disconnectThreshold;
		weakThreshold = SettingsStore.getValue(AppUtils.getContext(), "HandoverSettings", "weak_wifi", "-80.0");
		if (!AppUtils.isEmpty(weakThreshold)) {
			disconnectThreshold = (int) Double.parseDouble(String.valueOf(weakThreshold));
		} else {
			AppUtils.log(LOG_TAG, "disconnectThreshold not set; use default value -80", LogLevel.INFO);
			disconnectThreshold = -80;
		}
		// Same parsing and sign rule as getStrongWifiThreshold, with default -80: a stored "80.4"
		// truncates to 80 and is returned as -80.
		if (disconnectThreshold > 0) {
			disconnectThreshold = disconnectThreshold * -1;
		}
		return disconnectThreshold;
	}

	public static int getLogLevel() {
		return SettingsStore.getIntValue(AppUtils.getContext(), "MiscSettings",
				"settings_log_level", 0);
	}

	public static boolean isLcrEnabled() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "LcrSettings",
				"lcr_enabled", false);
	}

	public static boolean isLcrEnabledChecked() {
		AppUtils.isAmc();
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "LcrSettings",
				"lcr_enabled", false);
	}

	private static boolean isLcrDownloadSucceed() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "LcrSettings",
				"lcr_download_succeed");
	}

	public static boolean isLcrActive() {
		AppUtils.isAmc();
		AppUtils.isAmc();
		return isLcrEnabled();
	}

	public static String getLcrServerHost() {
		return SettingsStore.getValue(AppUtils.getContext(), "LcrSettings",
				"lcr_server_host", "");
	}

	public static String getLcrServerHostChecked() {
		AppUtils.isAmc();
		return SettingsStore.getValue(AppUtils.getContext(), "LcrSettings",
				"lcr_server_host", "");
	}

	public static String getLcrServerPort() {
		return SettingsStore.getValue(AppUtils.getContext(), "LcrSettings",
				"lcr_server_port", "");
	}

	public static String getLcrServerPortChecked() {
		AppUtils.isAmc();
		return SettingsStore.getValue(AppUtils.getContext(), "LcrSettings",
				"lcr_server_port", "");
	}

	public static String getLcrDownloadInterval() {
		return SettingsStore.getValue(AppUtils.getContext(), "LcrSettings",
				"lcr_download_interval", "");
	}

	public static String getLcrDownloadIntervalChecked() {
		AppUtils.isAmc();
		return SettingsStore.getValue(AppUtils.getContext(), "LcrSettings",
				"lcr_download_interval", "");
	}

	public static String getAastraCbServerHost() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_mcconfig_cbserverhost_settings");
	}

	public static String getAastraCbServerPort() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_mcconfig_cbserverport_settings");
	}

	public static String getAastraInternationalAccessCode() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_pbxinternationalaccesscode_settings");
	}

	public static String getAastraExchangeBusinessCode() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_pbxexchangeaccessbuisneddcode_settings");
	}

	private static String getAastraPbxVersion() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_pbxversion_settings");
	}

	private static String getAastraVoiceMailNumber() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_voicemailnumber_settings");
	}

	private static String getAastraInternalExtensionLength() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_internal_extension_length");
	}

	private static String getAastraTerminationCharacter() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_termination_character");
	}

	public static boolean isOperatorSupportDialingChecked() {
		AppUtils.isAmc();
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "MiscSettings",
				"settings_operator_surpport_dialing", false);
	}

	public static String getAastraUserCallNumber() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_usercallnumber_settings");
	}

	public static String getAastraMinExternalLength() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_minimumexternallength_settings");
	}

	public static String getAastraEcnNumber() {
		return SettingsStore.getValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_mcconfig_ecn_number_settings");
	}

	public static String getCallingNumber() {
		return SettingsStore.getValue(AppUtils.getContext(), "MiscSettings",
				"calling_number", "");
	}

	public static String getCallingNumberChecked() {
		AppUtils.isAmc();
		return SettingsStore.getValue(AppUtils.getContext(), "MiscSettings",
				"calling_number", "");
	}

	public static boolean isDynamicMicVolumeEnabled() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "SipSettings",
				"activate_dyn_mic_volume", false);
	}

	public static int getAastraDialMode() {
		return SettingsStore.getIntValue(AppUtils.getContext(), "AastraSettings",
				"aastra_settings_dialmode_settings", 0);
	}

	public static String getPreferencesSummary() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nPreferences:\n--------------------------------");
		buffer.append("\nVoipSettings:");
		buffer.append("\n => SipHost " + getSipRegistrar());
		buffer.append("\n => SipHostPort: " + getSipPort());
		buffer.append("\n => SipTransport: " + getSipTransport());
		// Building the summary can write: getPreferredVoipCodec stores the u-law default when no
		// codec is set.
		buffer.append("\n => PreferredVoipCodec: " + getPreferredVoipCodec());
		buffer.append("\n => MicVolume: " + getMicVolume());
		buffer.append("\n => EchoCancellation: " + SettingsStore.isEchoCancellationEnabled(AppUtils.getContext()));
		buffer.append("\n--------------------------------");
		buffer.append("\nFMCNumbers:");
		buffer.append("\n => CallThroughNumber: " + getCallThroughNumber());
		buffer.append("\n => SimSwitchNumber: " + getSimSwitchNumber());
		buffer.append("\n => ImsWlan: " + getImsWlanNumber());
		buffer.append("\n => MtcNumber: " + getMtcNumber());
		buffer.append("\n => VoiceMailNumber: " + getVoiceMailNumber());
		buffer.append("\n => SimNumber: " + getSimNumber());
		buffer.append("\n => DeskPhoneNumber: " + getDeskPhoneNumber());
		buffer.append("\n--------------------------------");
		buffer.append("\nModePreferences:");
		buffer.append("\n => GPRSMode: ");
		// The four isMode checks are mutually exclusive; a stored cellular mode outside 0 to 3
		// matches none and leaves the GPRSMode entry empty.
		if (isModeOff()) {
			buffer.append("Off");
		} else if (isModeMinimal()) {
			buffer.append("Minimal");
		} else if (isModeLocalNetwork()) {
			buffer.append("Local Network");
		} else if (isModeDynamic()) {
			buffer.append("Dynamic");
		}
		buffer.append("\n => DialMode: " + getDialMode());
		buffer.append("\n => NetworkMode: " + getNetworkMode());
		buffer.append("\n => VoIP over 3G allowed: " + isVoipOver3gEnabled());
		AppUtils.isAmc();
		buffer.append("\n--------------------------------");
		buffer.append("\nHandover:");
		buffer.append("\n => MeasureFrequency: 1000");
		buffer.append("\n => MeasureCount: 10");
		buffer.append("\n => Jitter: 20.045");
		buffer.append("\n => PacketLoss: 20.045");
		buffer.append("\n => WifiDisconnectThreshold: " + getWeakWifiThreshold());
		buffer.append("\n => WifiConnectTreshold: " + getStrongWifiThreshold());
		buffer.append("\n => AutoHandover: " + isAutoHandover());
		buffer.append("\n => Alpha: " + getHandoverAlpha());
		buffer.append("\n => ServerRecommendHandover: " + isServerRecommendHandover());
		buffer.append("\n--------------------------------");
		buffer.append("\nMiscSettings:");
		buffer.append("\n => PlusReplacement: " + getPlusReplacement());
		buffer.append("\n => MaxNumberLength: " + getMaxNumberLength());
		buffer.append("\n => HttpsPort: " + getHttpsPort());
		buffer.append("\n => OtaUrl: " + getOtaUrl());
		buffer.append("\n => OperatorSuppDialing: " + isOperatorSupportDialing());
		buffer.append("\n => FeatureAccessNumber: " + getFeatureAccessNumber());
		buffer.append("\n => CustomizedFeatureFile: " + isCustomizedFeatureFile());
		buffer.append("\n => AudioSeparation: " + isAudioSeparation());
		buffer.append("\n => JitterBuffer: " + getJitterBufferSize());
		buffer.append("\n => CallingNumber: " + getCallingNumberChecked());
		buffer.append("\n => LogLevel: " + getLogLevel());
		buffer.append("\n--------------------------------");
		buffer.append("\nMiscSettings (extended):");
		buffer.append("\n => AutoLogin: " + isAastraAutoLogin());
		buffer.append("\n => UserCallNumber: " + getAastraUserCallNumber());
		// Only whether a PIN exists is shown: a set PIN appears as four asterisks, an empty one as
		// nothing.
		buffer.append("\n => PIN: " + (AppUtils.isEmpty(getAastraPin()) ? "" : "****"));
		buffer.append("\n => VoiceMailNumber: " + getAastraVoiceMailNumber());
		buffer.append("\n => TakeNumber: " + getTakeNumber());
		buffer.append("\n => PBXExchangeBuisnessCode: " + getAastraExchangeBusinessCode());
		buffer.append("\n => PBXInternationalAccessCode: " + getAastraInternationalAccessCode());
		buffer.append("\n => PBXVersion: " + getAastraPbxVersion());
		buffer.append("\n => AlarmNumber: " + getAlarmNumber());
		buffer.append("\n => HideFeatures: " + getAastraHideFeatures());
		buffer.append("\n => MinimumExternalNumberLength: " + getAastraMinExternalLength());
		buffer.append("\n => DialMode: " + getAastraDialMode());
		buffer.append("\n => AutoStart: " + isAutoStart(AppUtils.getContext()));
		buffer.append("\n => AastraAutoStart: " + isAastraAutoStart(AppUtils.getContext()));
		buffer.append("\n => Lcr: " + isLcrEnabledChecked());
		buffer.append("\n => OperatorSuppDialing: " + isOperatorSupportDialingChecked());
		buffer.append("\n => CBServerHost: " + getAastraCbServerHost());
		buffer.append("\n => CBServerPort: " + getAastraCbServerPort());
		buffer.append("\n => LCRServerHost: " + getLcrServerHostChecked());
		buffer.append("\n => LCRServerPort: " + getLcrServerPortChecked());
		buffer.append("\n => CallingNumber: " + getCallingNumberChecked());
		buffer.append("\n => ECNNumber: " + getAastraEcnNumber());
		buffer.append("\n => LCRDownloadInterval: " + getLcrDownloadIntervalChecked());
		buffer.append("\n => CustomizedFeature: " + isAastraCustomizedFeature());
		buffer.append("\n => LCRDownloadSuccess: " + isLcrDownloadSuccess());
		buffer.append("\n => FeatureFileDownloadSuccess: " + isFeatureFileDownloadSuccess());
		buffer.append("\n => TravelSIM: " + isAastraTravelSim());
		buffer.append("\n => Download: " + isAastraDownloadEnabled());
		buffer.append("\n => ConfigurationURL: " + getAastraConfigUrl());
		buffer.append("\n => InternalExtensionLength: " + getAastraInternalExtensionLength());
		buffer.append("\n => TerminationCharacter: " + getAastraTerminationCharacter());
		return buffer.toString();
	}

	public static void setAastraRedirectServerUsed(boolean state) {

		try {
			SharedPreferences settings = AppUtils.getContext().getSharedPreferences("SharedPrefsMcClient", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(AASTRA_REDIRECT_SERVER_USED_KEY, state);
			// commit() writes synchronously; with the catch below, a failure is only logged and
			// the caller cannot tell that the flag was not saved.
			editor.commit();
		} catch (Exception e) {
			AppUtils.logException(LOG_TAG, "Exception occurred during setAastraRedirectServerUsed(): ", e);
		}
	}

	public static boolean isAastraRedirectServerUsed() {
		boolean ret = false;
		try {
			SharedPreferences settings = AppUtils.getContext().getSharedPreferences("SharedPrefsMcClient", 0);
			// An unset flag or any exception while opening SharedPrefsMcClient yields false.
			ret = settings.getBoolean(AASTRA_REDIRECT_SERVER_USED_KEY, false);
		} catch (Exception e) {
			AppUtils.logException(LOG_TAG, "Exception occurred during setAastraRedirectServerUsed(): ", e);
		}
		return ret;
	}

	public static boolean isSimSwitchActive() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "MiscSettings",
				"sim_switch_active", SettingsDefaults.isSimSwitchActiveDefault());
	}

	public static int getDscpRtp() {
		String dscpRtp = SettingsStore.getValue(AppUtils.getContext(), "MiscSettings",
				"Dscp-Rtp", "46");
		if (!AppUtils.isEmpty(dscpRtp)) {
			// The stored text must be a decimal integer; an empty value gives 46, while other
			// non-numeric text makes Integer.parseInt throw.
			return Integer.parseInt(dscpRtp);
		} else {
			return Integer.parseInt("46");
		}
	}

	private static boolean isHomeSimMatchedForOperator(TelephonyManager telephonyGR) {
		boolean isOperator = false;

		// Three conditions must hold before any SIM is compared: operator-supported dialling
		// switched on, the device not roaming, and a non-empty home_sim in ExtraSettings;
		// otherwise the result stays false.
		if (isOperatorSupportDialing() && !telephonyGR.isNetworkRoaming()) {
			String homeSim = SettingsStore.getValue(AppUtils.getContext(), "ExtraSettings", "home_sim");
			boolean match = false;
			if (AppUtils.isEmpty(homeSim)) {
				AppUtils.log(LOG_TAG, "No home Sim is set.", LogLevel.WARNING);
			} else {
				// The stored serial and the current SIM serial from TelephonyManager are compared
				// ignoring case.
				match = homeSim.equalsIgnoreCase(telephonyGR.getSimSerialNumber());
			}
			isOperator = match;
		}

		return isOperator;
	}

	private static boolean isHomeSimMatchedForOffnet(TelephonyManager telephonyGR) {
		boolean isOfffnet = false;

		if (isOperatorSupportDialingChecked() && !telephonyGR.isNetworkRoaming()) {
			String homeSim = SettingsStore.getValue(AppUtils.getContext(), "AastraSettings", "home_sim");
			boolean match = false;
			if (AppUtils.isEmpty(homeSim)) {
				AppUtils.log(LOG_TAG, "No home Sim is set.", LogLevel.WARNING);
			} else {
				match = homeSim.equalsIgnoreCase(telephonyGR.getSimSerialNumber());
			}
			isOfffnet = match;
		}

		return isOfffnet;
	}

	private static boolean isHomeSimMatchedAastra(TelephonyManager telephonyGR) {
		String homeSim = SettingsStore.getValue(AppUtils.getContext(), "AastraSettings", "home_sim");
		boolean match = false;
		if (AppUtils.isEmpty(homeSim)) {
			AppUtils.log(LOG_TAG, "No home Sim is set.", LogLevel.WARNING);
		} else {
			match = homeSim.equalsIgnoreCase(telephonyGR.getSimSerialNumber());
		}
		return match;
	}

	private static boolean isHomeSimMatchedBasic(TelephonyManager telephonyGR) {
		String homeSim = SettingsStore.getValue(AppUtils.getContext(), "ExtraSettings", "home_sim");
		boolean match = false;
		if (AppUtils.isEmpty(homeSim)) {
			AppUtils.log(LOG_TAG, "No home Sim is set.", LogLevel.WARNING);
		} else {
			match = homeSim.equalsIgnoreCase(telephonyGR.getSimSerialNumber());
		}
		return match;
	}

	public static boolean isHomeSimMatched(TelephonyManager telephonyGR) {
		boolean isHomeSimMatched = false;
		AppUtils.isAmc();
		AppUtils.isAmc();
		// Of the home-SIM checks in this class, only the operator variant decides the result here.
		isHomeSimMatched = isHomeSimMatchedForOperator(telephonyGR);
		return isHomeSimMatched;
	}

	/**
	 * Calls go out through the enterprise call number: operator-supported dialling with the home
	 * SIM at home, and an ECN number provisioned.
	 */
	public static boolean useEcnNumber(TelephonyManager telephonyManager) {
		// The null check comes first, so isHomeSimMatched never receives null; the ECN number is
		// read only once the SIM check passed.
		return telephonyManager != null && isHomeSimMatched(telephonyManager) && !AppUtils.isEmpty(getAastraEcnNumber());
	}

	/** The serial of the SIM stored at the first start, or of the one last switched to (SIM switch, SIM travelling). */
	public static String getStoredSimSerial() {
		return SettingsStore.getValue(AppUtils.getContext(), "ExtraSettings", "sim");
	}

	/** With server-based licensing the registrar checks the licence, so the client needs none. */
	public static boolean isLicenseExempt() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "LicensingSettings", "server_based_licensing");
	}

	/** A feature file download URL was provisioned (OTA Feature-File-Url). */
	public static boolean isFeatureDownloadEnabled() {
		return !AppUtils.isEmpty(SettingsStore.getValue(AppUtils.getContext(), "MiscSettings", "feature_file_download_url"));
	}

	/** Bad voice quality is reported while automatic handover can act on it. */
	public static boolean isVoiceQualityCheckEnabled() {
		return isAutoHandover();
	}

	public static void registerBadVoiceQuality() {
		badVoiceQualityCount++;
		AppUtils.log(LOG_TAG, "bad voice quality reported " + badVoiceQualityCount + " times", LogLevel.INFO);
	}

	/** SIM change direction of the AMC SIM-travelling request: 1 to the travel SIM, 0 back home. */
	public static String getSimChangeDirection() {
		return isAastraTravelSim() ? "1" : "0";
	}

	/** Version name and code of the installed client. */
	public static String getBuildInfo() {
		Context context = AppUtils.getContext();
		try {
			// Flag 0 asks for no extra package data; the result has the form versionName
			// (versionCode). Any exception, such as the package not being found, is logged and
			// yields an empty string.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName + " (" + info.versionCode + ")";
		} catch (Exception e) {
			AppUtils.logException(LOG_TAG, e);
			return "";
		}
	}

	public static boolean isPreferenceSet() {
		// The result is SettingsStore's echo-cancellation flag, the same value
		// getPreferencesSummary prints as EchoCancellation.
		return SettingsStore.isEchoCancellationEnabled(AppUtils.getContext());
	}

	public static boolean isCorporatePhonebookEnabled() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "MiscSettings",
				"corporate_phonebook_enabled", true);
	}

	public static boolean isClipLogEnabled() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "MiscSettings",
				"clip_log", false);
	}

	public static String getSipUsername(Context context) {
		String user = SettingsStore.getValue(context, "SipSettings", "username", "");
		user = AastraCrypt.decrypt(user, AastraCrypt.KEY);
		return user;
	}

	public static String getRegistrarHost() {
		String [] parts = getRegistrarParts();
		// Taken from the stored registrar key, not from RegistrarList; for "host:5070" this
		// returns "host".
		if (parts != null && parts.length > 0) {
			return parts[0];
		}
		return null;
	}

	public static String getRegistrarPort() {
		String [] parts = getRegistrarParts();
		// Needs a ':' in the stored value: "host:5070" gives "5070", and a value without a colon
		// gives null.
		if (parts != null && parts.length > 1) {
			return parts[1];
		}
		return null;
	}

	private static String [] getRegistrarParts() {
		String server = SettingsStore.getValue(AppUtils.getContext(), "SipSettings", "registrar", "");
		// split(":") cuts at every colon, and the two callers use only the first two parts, so
		// text after a second colon is ignored.
		return server.split(":");
	}

	public static String getBlustarWebUrl() {
		return SettingsStore.getValue(AppUtils.getContext(), "MiscSettings", "blustar_web_url", "");
	}

	@Deprecated
	public static boolean isSelfSignedCaFromController() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "MiscSettings",
				"self_signed_ca_from_controller", false);
	}

	public static boolean isControllerOlderThan19() {
		// True when AppUtils reports a legacy controller, in which case the stored flag is not
		// read, or when controller_older_than_19 is stored as true.
		return (AppUtils.isLegacyController() ||
				SettingsStore.getBooleanValue(AppUtils.getContext(), "MiscSettings", "controller_older_than_19", false));
	}

	public static boolean isSslVerifyEnabled() {
		return SettingsStore.getBooleanValue(AppUtils.getContext(), "MiscSettings", "ssl_verify", false);
	}
}
