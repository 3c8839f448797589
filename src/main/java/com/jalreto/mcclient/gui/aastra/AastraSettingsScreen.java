/*
 * Builds the Android preference screen for the Aastra settings from R.xml.aastra_main_settings,
 * stored under the preferences name AastraSettings. A stored hide-settings number works as a bit
 * field: hasChanges reads it, tests one bit per preference through isShownByMask, fills text
 * summaries from stored strings and checkbox states from ClientSettings, and disables each
 * preference whose bit is set. initScreen looks the preferences up, initPreferences runs
 * hasChanges after the base setup, and onPreferenceChange saves each edit, starts side effects
 * such as LCR or feature downloads and SettingsStore updates, then runs hasChanges again. The
 * options menu adds factory reset, OTA download, log level and, only under one stored condition,
 * LCR download. The constructor stores the screen in a static field that getSelf and the static
 * helpers read.
 */
package com.jalreto.mcclient.gui.aastra;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.AboutInfo;
import com.jalreto.mcclient.gui.settings.BaseSettingActivity;
import com.jalreto.mcclient.gui.settings.ExceptionNumbers;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;
import com.jalreto.util.FeatureManager;
import com.jalreto.util.LcrTable;

/**
 * Aastra settings screen. Each preference is enabled or disabled by a bit of
 * the hide settings value.
 */
public class AastraSettingsScreen extends BaseSettingActivity {
	// aastra preference key constants
	public static final String simKey = "sim";
	public static final String homeSimKey = "home_sim";
	public static final String lcrDownloadSucceed = "aastra_lcr_download_succeed";
	public static final String featureFileDownloadSucceed = "aastra_feature_file_download_succeed";
	public static final String setAdditionalConfigToDefault = "aastra_set_additional_config_to_default";
	public static final String lastOtaDownload = "aastra_last_ota_download";
	public static final String lastOtaDownloadPhoneNr = "aastra_last_ota_download_phonenr";
	public static final String licenseKey = "aastra_license_key";
	public static final String downloadKey = "aastra_download";
	public static final String configUrl = "aastra_config_url";
	// aastra preference resource ids
	public static final String aboutInfoSettings = "aastra_settings_aboutinfo_settings";
	/**
	 * exception_numbers lacks the aastra_settings_ prefix the other keys here share;
	 * onPreferenceClick matches it to open ExceptionNumbers rather than editing a value.
	 */
	public static final String exceptionNumbersKey = "exception_numbers";
	public static final String autoLoginSettings = "aastra_settings_autologin_settings";
	public static final String userCallNumberSettings = "aastra_settings_usercallnumber_settings";
	public static final String pinSettings = "aastra_settings_pin_settings";
	public static final String pbxDialingInNumberSettings = "aastra_settings_pbxdialinginnumber_settings";
	public static final String takeNumberSettings = "aastra_settings_takenumber_settings";
	public static final String voicemailNumberSettings = "aastra_settings_voicemailnumber_settings";
	public static final String identificationClipSettings = "aastra_settings_identification_clip_settings";
	public static final String keypadAutolockPeriodSettings = "aastra_settings_keypad_autolock_period_settings";
	public static final String mwiClipSettings = "aastra_settings_mwiclip_settings";
	public static final String mtcNumberSettings = "aastra_settings_mtcnumber_settings";
	public static final String pbxExchangeAccessCodeSettings = "aastra_settings_pbxexchangeaccessbuisneddcode_settings";
	public static final String pbxInternationalAccessCodeSettings = "aastra_settings_pbxinternationalaccesscode_settings";
	public static final String extendedDtmfSettings = "aastra_settings_extendeddtmf_settings";
	public static final String dtmfDelaySettings = "aastra_settings_dtmfdelay_settings";
	public static final String pbxVersionSettings = "aastra_settings_pbxversion_settings";
	public static final String autoStartSettings = "aastra_settings_autostart_settings";

	public static final String minimumExternalLengthSettings = "aastra_settings_minimumexternallength_settings";
	public static final String mcConfigLcrSettings = "aastra_settings_mcconfig_lcr_settings";
	public static final String mcConfigCallingNumberSettings = "aastra_settings_mcconfig_calling_number_settings";
	public static final String mcConfigCbServerHostSettings = "aastra_settings_mcconfig_cbserverhost_settings";
	public static final String mcConfigCbServerPortSettings = "aastra_settings_mcconfig_cbserverport_settings";

	public static final String mcConfigLcrServerHostSettings = "aastra_settings_mcconfig_lcrserverhost_settings";
	public static final String mcConfigLcrServerPortSettings = "aastra_settings_mcconfig_lcrserverport_settings";
	public static final String mcConfigOperatorSuppDialingSettings = "aastra_settings_mcconfig_operator_supp_dialing_settings";
	public static final String mcConfigEcnNumberSettings = "aastra_settings_mcconfig_ecn_number_settings";
	public static final String mcConfigLcrDownloadIntervalSettings = "aastra_settings_mcconfig_lcr_download_interval_settings";
	public static final String customizedFeatureSettings = "aastra_settings_customized_feature";
	public static final String dialModeSettings = "aastra_settings_dialmode_settings";
	public static final String fastForwardNumberSettings = "aastra_settings_fastforwardnumber_settings";
	/**
	 * Key of the stored hide-settings number; hasChanges and isTestMode read it through the same
	 * literal text instead of this constant, so renaming the key means changing those literals as
	 * well.
	 */
	public static final String hideSettingsSettings = "aastra_settings_hidesettings_settings";
	public static final String hideFeatureSettings = "aastra_settings_hidefeature_settings";
	public static final String alarmNumberSettings = "aastra_settings_alarmnumber_settings";
	public static final String setAdditionalConfigToDefaultSettings = "aastra_settings_setadditionalconfigtodefault_settings";
	public static final String travelSimSettings = "aastra_settings_travelsim_settings";
	public static final String internalExtensionLengthSettings = "aastra_settings_internal_extension_length";
	public static final String terminationCharacterSettings = "aastra_settings_termination_character";

	// context menu constants
	private static final int MENU_FACTORY_RESET = 1;
	/**
	 * Item ids for the options menu; onOptionsItemSelected switches on these same values, so each
	 * one must stay distinct.
	 */
	private static final int MENU_LCR_DOWNLOAD = 2;
	private static final int MENU_OTA_DOWNLOAD = 3;
	private static final int MENU_LOG_LEVEL = 4;



	/**
	 * Filled by initScreen from the preference resource; hasChanges looks the preferences up again
	 * by key with findPreference instead of using these fields.
	 */
	private ListPreference dialModePref;
	private EditTextPreference lcrDownloadIntervalPref;
	private Preference exceptionNumbersPref;
	private Preference aboutInfoPref;
	private EditTextPreference pbxDialingInNumberPref ;
	private EditTextPreference userCallNumberPref;
	private EditTextPreference pinPref;
	private EditTextPreference voicemailNumberPref;
	private EditTextPreference takeNumberPref ;
	private EditTextPreference mwiClipPref;
	private EditTextPreference extendedDtmfPref ;
	private EditTextPreference pbxInternationalAccessCodePref;
	private EditTextPreference pbxExchangeAccessCodePref;
	private EditTextPreference dtmfDelayPref ;
	private EditTextPreference identificationClipPref;
	private EditTextPreference minimumExternalLengthPref ;
	private EditTextPreference cbServerHostPref ;
	private EditTextPreference cbServerPortPref;
	private CheckBoxPreference autoStartPref;
	private CheckBoxPreference autoLoginPref;
	private EditTextPreference lcrServerHostPref ;
	private EditTextPreference lcrServerPortPref;
	private EditTextPreference pbxVersionPref ;
	private EditTextPreference hideSettingsPref;
	private EditTextPreference hideFeaturePref;
	private EditTextPreference callingNumberPref;
	private CheckBoxPreference operatorSuppDialingPref;
	private EditTextPreference ecnNumberPref;
	private CheckBoxPreference customizedFeaturePref;
	private CheckBoxPreference mcConfigLcrPref;
	private EditTextPreference keypadAutolockPref;
	private EditTextPreference fastForwardNumberPref;
	private CheckBoxPreference travelSimPref;
	private EditTextPreference internalExtensionLengthPref;
	private EditTextPreference terminationCharacterPref;

	private final boolean enabled = true;
	/**
	 * Log tag for the Logger calls in instance methods; the static methods pass the same text as a
	 * literal.
	 */
	private final String tag = "AastraSettingsScreen";
	/**
	 * Set by the constructor and read by getSelf, by the feature download in onPreferenceChange
	 * and by isTestMode, so static code reaches the most recently constructed screen.
	 */
	private static AastraSettingsScreen instance = null;

	// bitmasks definitions
	private static final long autoStartMask = AppUtils.bitMask(0);
	/**
	 * Bit positions 0 to 35 of the hide-settings number, one per preference; a set bit in the
	 * stored number disables the matching preference in hasChanges. Positions must stay unique,
	 * since two preferences sharing a bit would always be hidden or shown together.
	 */
	private static final long pbxDialingInNumberMask = AppUtils.bitMask(1);
	private static final long autoLoginMask = AppUtils.bitMask(2);
	private static final long userCallNumberMask = AppUtils.bitMask(3);
	private static final long pinMask = AppUtils.bitMask(4);
	private static final long voicemailNumberMask = AppUtils.bitMask(5);
	private static final long takeNumberMask = AppUtils.bitMask(6);
	private static final long mwiClipMask = AppUtils.bitMask(7);
	private static final long extendedDtmfMask = AppUtils.bitMask(8);
	private static final long pbxInternationalAccessCodeMask = AppUtils
			.bitMask(9);
	private static final long pbxExchangeAccessCodeMask = AppUtils.bitMask(10);
	private static final long dtmfDelayMask = AppUtils.bitMask(11);
	private static final long identificationClipMask = AppUtils.bitMask(12);
	private static final long minimumExternalLengthMask = AppUtils.bitMask(13);
	private static final long cbServerHostMask = AppUtils.bitMask(14);
	private static final long cbServerPortMask = AppUtils.bitMask(15);
	private static final long lcrServerHostMask = AppUtils.bitMask(16);
	private static final long lcrServerPortMask = AppUtils.bitMask(17);
	private static final long callingNumberMask = AppUtils.bitMask(18);
	private static final long operatorSuppDialingMask = AppUtils.bitMask(19);
	private static final long keypadAutolockMask = AppUtils.bitMask(20);
	private static final long dialModeMask = AppUtils.bitMask(21);
	private static final long fastForwardNumberMask = AppUtils.bitMask(22);
	private static final long mcConfigLcrMask = AppUtils.bitMask(23);
	private static final long ecnNumberMask = AppUtils.bitMask(24);
	private static final long lcrDownloadIntervalMask = AppUtils.bitMask(25);
	private static final long customizedFeatureMask = AppUtils.bitMask(26);
	private static final long pbxVersionMask = AppUtils.bitMask(27);
	private static final long hideSettingsMask = AppUtils.bitMask(28);
	private static final long hideFeatureMask = AppUtils.bitMask(29);
	private static final long alarmNumberMask = AppUtils.bitMask(30);
	private static final long setAdditionalConfigMask = AppUtils.bitMask(31);
	private static final long mtcNumberMask = AppUtils.bitMask(32);	
	private static final long travelSimMask = AppUtils.bitMask(33);
	private static final long internalExtensionLengthMask = AppUtils.bitMask(34);
	private static final long terminationCharacterMask = AppUtils.bitMask(35);

	public AastraSettingsScreen() {
		super();
		// The assignment goes to the static field even though it is written through this, so every
		// new screen replaces the one getSelf returns.
		this.instance = this;
	}

	/**
	 * Returns true when the given settings value is empty or does not
	 * have the bit of the given mask set.
	 *
	 * @param fullStr
	 * @param mask
	 * @return
	 */
	private static boolean isShownByMask(String fullStr, long mask) {
		// An empty value returns true here, so with no stored hide settings every caller
		// in hasChanges takes its enabling branch.
		boolean shown = true;
		// A non-empty value must be a decimal long: anything else makes Long.parseLong throw
		// NumberFormatException, which this method does not catch. Example: a stored value of 0
		// has no bits set, so value AND mask is 0 and every preference is shown.
		if (!AppUtils.isEmpty(fullStr)) {
			long value = Long.parseLong(fullStr);
			// The stored number is ANDed with the mask and a positive result means hidden; any bit
			// shared between the stored number and the mask therefore turns the result false.
			shown = (value & mask) > 0 ? false : true;
		}
		return shown;
	}

	/**
	 *  This helps in intializing all preferences for Aastra
	 */
	@Override
	protected final void initScreen() {
		// Checkbox keys use findCheckBoxPreference, the dial mode key uses findListPreference, the
		// two keys that open other screens use findGenericPreference and the rest use
		// findEditPreference; a new preference needs a key constant, a line here and a step in
		// hasChanges.
		autoStartPref = findCheckBoxPreference(autoStartSettings);
		pbxDialingInNumberPref = findEditPreference(pbxDialingInNumberSettings);
		autoLoginPref = findCheckBoxPreference(autoLoginSettings);
		userCallNumberPref = findEditPreference(userCallNumberSettings);
		pinPref = findEditPreference(pinSettings);
		voicemailNumberPref = findEditPreference(voicemailNumberSettings);
		takeNumberPref = findEditPreference(takeNumberSettings);
		mwiClipPref = findEditPreference(mwiClipSettings);
		extendedDtmfPref = findEditPreference(extendedDtmfSettings);
		pbxInternationalAccessCodePref = findEditPreference(pbxInternationalAccessCodeSettings);
		pbxExchangeAccessCodePref = findEditPreference(pbxExchangeAccessCodeSettings);
		dtmfDelayPref = findEditPreference(dtmfDelaySettings);
		identificationClipPref = findEditPreference(identificationClipSettings);
		minimumExternalLengthPref = findEditPreference(minimumExternalLengthSettings);
		cbServerHostPref = findEditPreference(mcConfigCbServerHostSettings);

		cbServerPortPref = findEditPreference(mcConfigCbServerPortSettings);

		lcrServerHostPref = findEditPreference(mcConfigLcrServerHostSettings);
		lcrServerPortPref = findEditPreference(mcConfigLcrServerPortSettings);

		callingNumberPref = findEditPreference(mcConfigCallingNumberSettings);
		operatorSuppDialingPref = findCheckBoxPreference(mcConfigOperatorSuppDialingSettings);
		keypadAutolockPref = findEditPreference(keypadAutolockPeriodSettings);
		dialModePref = findListPreference(dialModeSettings);
		fastForwardNumberPref = findEditPreference(fastForwardNumberSettings);

		mcConfigLcrPref = findCheckBoxPreference(mcConfigLcrSettings);

		ecnNumberPref = findEditPreference(mcConfigEcnNumberSettings);
		lcrDownloadIntervalPref = findEditPreference(mcConfigLcrDownloadIntervalSettings);

		customizedFeaturePref = findCheckBoxPreference(customizedFeatureSettings);

		pbxVersionPref = findEditPreference(pbxVersionSettings);
		hideSettingsPref = findEditPreference(hideSettingsSettings);
		hideFeaturePref = findEditPreference(hideFeatureSettings);
		travelSimPref = findCheckBoxPreference(travelSimSettings);
		internalExtensionLengthPref = findEditPreference(internalExtensionLengthSettings);
		terminationCharacterPref = findEditPreference(terminationCharacterSettings);
		exceptionNumbersPref = findGenericPreference(exceptionNumbersKey);
		aboutInfoPref = findGenericPreference(aboutInfoSettings);
	}

	@Override
	protected final void initPreferences() {
		// The base setup runs first; hasChanges then applies the hide-settings bits, summaries and
		// checkbox states on top of it.
		super.initPreferences();
		this.hasChanges();
		
	}

	/**
	 * We are overwriting the hasChanges method of base class as
	 *  depending upon the available bitmask, we will have to 
	 *  generate the preferences screen with 
	 *  -enabling/disabling preferences
	 *  -generating preferences summary
	 *  -generating proper value for Checkbox/ListPreferences
	 */
	@Override
	protected final boolean hasChanges() {
		// Reads the hide-settings number straight from prefs by its literal key, the same text as
		// hideSettingsSettings.
		String settingVal;
		try {
			// Any failure while reading falls back to an empty string, which keeps every guarded
			// preference below enabled.
			settingVal=prefs.getString("aastra_settings_hidesettings_settings", "");
		} catch (Exception ex) {
			ex.printStackTrace();
			settingVal="";
		}
		
			// One try wraps every step below, so an exception in any step, such as a non-numeric
			// hide value in the first isShownByMask call or a key missing from the resource, skips
			// all later steps; auto start, handled last, is the first to be lost. The method still
			// returns false.
			try {
				// Checkbox preferences take their checked state from ClientSettings when shown;
				// when hidden they are only disabled and keep whatever checked state they already
				// had.
				if (AastraSettingsScreen.isShownByMask(settingVal,autoLoginMask)) {

					CheckBoxPreference autoLoginPref = (CheckBoxPreference)this.findPreference(autoLoginSettings);
					autoLoginPref.setChecked(ClientSettings.isAastraAutoLogin());
				} else {
					((CheckBoxPreference) this.findPreference(autoLoginSettings)).setEnabled(false);
				}
				// Text preferences get a summary of their stored value in both branches, so a
				// disabled entry still displays its value; only the hidden branch changes the
				// enabled state, and no branch calls setEnabled(true).
				if (AastraSettingsScreen.isShownByMask(settingVal,userCallNumberMask)) {

					this.attachScreenListeners(userCallNumberSettings);
				} 
				else {
					this.attachScreenListeners(userCallNumberSettings);
					this.findPreference(userCallNumberSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,pinMask)) {

					this.attachScreenListeners(pinSettings);
				} else {
					this.attachScreenListeners(pinSettings);
					this.findPreference(pinSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,pbxDialingInNumberMask)) {

					this.attachScreenListeners(pbxDialingInNumberSettings);
				}
				else {
					this.attachScreenListeners(pbxDialingInNumberSettings);
					this.findPreference(pbxDialingInNumberSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,voicemailNumberMask)) {

					this.attachScreenListeners(voicemailNumberSettings);
				} 
				else {
					this.attachScreenListeners(voicemailNumberSettings);
					this.findPreference(voicemailNumberSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,identificationClipMask)) {

					this.attachScreenListeners(identificationClipSettings);
				}
				else {
					this.attachScreenListeners(identificationClipSettings);
					this.findPreference(identificationClipSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,takeNumberMask)) {

					this.attachScreenListeners(takeNumberSettings);
				}
				else {
					this.attachScreenListeners(takeNumberSettings);
					this.findPreference(takeNumberSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,mwiClipMask)) {

					this.attachScreenListeners(mwiClipSettings);
				} 
				else {
					this.attachScreenListeners(mwiClipSettings);
					this.findPreference(mwiClipSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,pbxExchangeAccessCodeMask)) {

					this.attachScreenListeners(pbxExchangeAccessCodeSettings);
				} else {
					this.attachScreenListeners(pbxExchangeAccessCodeSettings);
					this.findPreference(pbxExchangeAccessCodeSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,pbxInternationalAccessCodeMask)) {

					this.attachScreenListeners(pbxInternationalAccessCodeSettings);
				} else {
					this.attachScreenListeners(pbxInternationalAccessCodeSettings);
					this.findPreference(pbxInternationalAccessCodeSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,extendedDtmfMask)) {

					this.attachScreenListeners(extendedDtmfSettings);
				} else {
					this.attachScreenListeners(extendedDtmfSettings);
					this.findPreference(extendedDtmfSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,dtmfDelayMask)) {

					this.attachScreenListeners(dtmfDelaySettings);				
				} 
				else {
					this.attachScreenListeners(dtmfDelaySettings);
					this.findPreference(dtmfDelaySettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,pbxVersionMask)) {

					this.attachScreenListeners(pbxVersionSettings);
				} 
				else {

					this.attachScreenListeners(pbxVersionSettings);
					this.findPreference(pbxVersionSettings).setEnabled(false);
				}

				if (AastraSettingsScreen.isShownByMask(settingVal,hideSettingsMask)) {

					this.attachScreenListeners(hideSettingsSettings);
				} 
				else {

					this.attachScreenListeners(hideSettingsSettings);
					this.findPreference(hideSettingsSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,hideFeatureMask)) {

					this.attachScreenListeners(hideFeatureSettings);
				} 
				else {

					this.attachScreenListeners(hideFeatureSettings);
					this.findPreference(hideFeatureSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,minimumExternalLengthMask)) {

					this.attachScreenListeners(minimumExternalLengthSettings);
				} else {

					this.attachScreenListeners(minimumExternalLengthSettings);
					this.findPreference(minimumExternalLengthSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,keypadAutolockMask)) {

					this.attachScreenListeners(keypadAutolockPeriodSettings);              	
				} 
				else {

					this.attachScreenListeners(keypadAutolockPeriodSettings); 
					this.findPreference(keypadAutolockPeriodSettings).setEnabled(false); 	                	
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,fastForwardNumberMask)) {

					this.attachScreenListeners(fastForwardNumberSettings);
				} 
				else {

					this.attachScreenListeners(fastForwardNumberSettings);
					this.findPreference(fastForwardNumberSettings).setEnabled(false);
				}
				// The checked state comes from ClientSettings.isAastraCustomizedFeature, not from
				// the boolean saved under this key by onPreferenceChange.
				if (AastraSettingsScreen.isShownByMask(settingVal,customizedFeatureMask)) {
					CheckBoxPreference customizedFeaturePref_temp = (CheckBoxPreference)this.findPreference(customizedFeatureSettings);
					customizedFeaturePref_temp.setChecked(ClientSettings.isAastraCustomizedFeature());
				} 
				else {
					this.findPreference(customizedFeatureSettings).setEnabled(false);
				}
				// When shown, the summary is the entry of R.array.aastra_dialmode at the index
				// ClientSettings.getAastraDialMode returns, and the list value is that index as a
				// decimal string; for example mode 1 selects the second array entry and the value
				// 1. An index outside the array throws and ends the refresh.
				if (AastraSettingsScreen.isShownByMask(settingVal,dialModeMask)) {
					String[] dialModeString = getResources().getStringArray(
							R.array.aastra_dialmode);
					this.findPreference(dialModeSettings)
					.setSummary(
							dialModeString[ClientSettings.getAastraDialMode()]);
					((ListPreference) this.findPreference(dialModeSettings))
					.setValue(String.valueOf(ClientSettings
							.getAastraDialMode()));
				} 
				else {
					// When hidden, the dial mode summary comes from the stored string instead of
					// the array, and the list value is left unset.
					this.attachScreenListeners(dialModeSettings);
					this.findPreference(dialModeSettings).setEnabled(false);
				}
				// The checked state comes from ClientSettings.isLcrEnabledChecked, not from the
				// boolean saved under this key by onPreferenceChange.
				if (AastraSettingsScreen.isShownByMask(settingVal,mcConfigLcrMask)) {
					CheckBoxPreference mcConfigLcrPref = (CheckBoxPreference)this.findPreference(mcConfigLcrSettings);
					mcConfigLcrPref.setChecked(ClientSettings.isLcrEnabledChecked());
				}  else {

					((CheckBoxPreference) this.findPreference(mcConfigLcrSettings)).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,operatorSuppDialingMask)) {
					CheckBoxPreference operatorSuppDialingPref_temp = (CheckBoxPreference)this.findPreference(mcConfigOperatorSuppDialingSettings);
					operatorSuppDialingPref_temp.setChecked(ClientSettings.isOperatorSupportDialingChecked());
				}
				else {

					((CheckBoxPreference) this.findPreference(mcConfigOperatorSuppDialingSettings)).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,cbServerHostMask)) {

					this.attachScreenListeners(mcConfigCbServerHostSettings);
				} else {

					this.attachScreenListeners(mcConfigCbServerHostSettings);
					this.findPreference(mcConfigCbServerHostSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,cbServerPortMask)) {

					this.attachScreenListeners(mcConfigCbServerPortSettings);
				} else {

					this.attachScreenListeners(mcConfigCbServerPortSettings);
					this.findPreference(mcConfigCbServerPortSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal, lcrServerHostMask)) {

					this.attachScreenListeners(mcConfigLcrServerHostSettings);					
				} else {

					this.attachScreenListeners(mcConfigLcrServerHostSettings);
					this.findPreference(mcConfigLcrServerHostSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,lcrServerPortMask)) {

					this.attachScreenListeners(mcConfigLcrServerPortSettings);
				} else {

					this.attachScreenListeners(mcConfigLcrServerPortSettings);
					this.findPreference(mcConfigLcrServerPortSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,callingNumberMask)) {

					this.attachScreenListeners(mcConfigCallingNumberSettings);
				} else {

					this.attachScreenListeners(mcConfigCallingNumberSettings);
					this.findPreference(mcConfigCallingNumberSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,ecnNumberMask)) {

					this.attachScreenListeners(mcConfigEcnNumberSettings);
				} else {

					this.attachScreenListeners(mcConfigEcnNumberSettings);
					this.findPreference(mcConfigEcnNumberSettings).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,lcrDownloadIntervalMask)) {

					this.attachScreenListeners(mcConfigLcrDownloadIntervalSettings);
				} else {

					this.attachScreenListeners(mcConfigLcrDownloadIntervalSettings);
					this.findPreference(mcConfigLcrDownloadIntervalSettings).setEnabled(false);
				}
				// When hidden, the travel SIM box is only disabled; MCClient.dialogShown is
				// changed only through onPreferenceChange.
				if (AastraSettingsScreen.isShownByMask(settingVal,travelSimMask)) {
					CheckBoxPreference travelSimPref_temp = (CheckBoxPreference)this.findPreference(travelSimSettings);
					travelSimPref_temp.setChecked(ClientSettings.isAastraTravelSim());
				} 
				else {

					((CheckBoxPreference) this.findPreference(travelSimSettings)).setEnabled(false);
				}
				if (AastraSettingsScreen.isShownByMask(settingVal,internalExtensionLengthMask)) {

					this.attachScreenListeners(internalExtensionLengthSettings);
				}
				else {

					this.attachScreenListeners(internalExtensionLengthSettings);
					this.findPreference(internalExtensionLengthSettings).setEnabled(false);
				}

				if (AastraSettingsScreen.isShownByMask(settingVal,terminationCharacterMask)) {

					this.attachScreenListeners(terminationCharacterSettings);
				}
				else {

					this.attachScreenListeners(terminationCharacterSettings);
					this.findPreference(terminationCharacterSettings).setEnabled(false);
				}
				// Unlike the other checkbox lookups, the auto start state from ClientSettings
				// needs the application context.
				if (AastraSettingsScreen.isShownByMask(settingVal,autoStartMask)) {
					CheckBoxPreference autoStartPref_temp = (CheckBoxPreference)this.findPreference(autoStartSettings);

					autoStartPref_temp.setChecked(ClientSettings.isAastraAutoStart(this.getApplicationContext()));
				} else {

					((CheckBoxPreference) this.findPreference(autoStartSettings)).setEnabled(false);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		
		// Always false, whatever the refresh did, so a caller cannot learn from the result whether
		// anything was changed.
		return false;
	}

	/**
	 * The screen always has to be reinitialized.
	 */
	@Override
	protected final boolean isReinitializeNeeded() {
		return true;
	}

	@Override
	protected final int getPreferencesResource() {
		return R.xml.aastra_main_settings;
	}

	@Override
	protected final String getPrefsName() {
		// Name of the preferences file for this screen; isTestMode reads the hide-settings value
		// from SettingsStore under the same name as a literal.
		return "AastraSettings";
	}

	@Override
	protected void onCreate(Bundle bundle) {
		Logger.info(tag, "preference is onCreate");
		super.onCreate(bundle);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added after the base menu; factory reset, OTA download and log level are
		// always added, the LCR download item only when the condition below holds.
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_FACTORY_RESET, 0,
				R.string.menu_factory_reset);
		menu.findItem(MENU_FACTORY_RESET).setIcon(
				android.R.drawable.ic_menu_revert);

		menu.add(0, MENU_OTA_DOWNLOAD, 0,
				R.string.menu_ota_download);
		menu.findItem(MENU_OTA_DOWNLOAD).setIcon(
				android.R.drawable.ic_menu_upload);
		try {

			// The LCR download item appears only when the stored download interval text equals
			// 999, ignoring case; if reading it throws, the exception is logged, only that item is
			// left out and the log level item is still added.
			if ("999".equalsIgnoreCase(ClientSettings
					.getLcrDownloadIntervalChecked())) {
				menu.add(0, MENU_LCR_DOWNLOAD, 0,
						 R.string.menu_lcr_download);
				menu.findItem(MENU_LCR_DOWNLOAD).setIcon(
						android.R.drawable.ic_menu_agenda);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
		menu.add(0, MENU_LOG_LEVEL, 0,
				R.string.dual_mode_settings_log_level);
		menu.findItem(MENU_LOG_LEVEL).setIcon(
				android.R.drawable.ic_menu_edit);

		// Returning true tells the framework to display the menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item ids not listed below return false without calling the base handler.
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_FACTORY_RESET:
			// Opens the same dialog as confirmFactoryReset.
			new FactoryResetDialog(this).showRestartDialog();
			handled = true;
			break;
		case MENU_LCR_DOWNLOAD:
			startLcrDownload();
			handled = true;
			break;
		case MENU_OTA_DOWNLOAD:
			startOtaDownload();
			handled = true;
			break;
		case MENU_LOG_LEVEL:
			showLogLevelDialog();
			handled = true;
		}
		return handled;
	}

	private void startLcrDownload() {
		LcrTable.downloadLcrAsync(this,true);
	}

	private static void startOtaDownload() {
		// Static, so it reaches the screen through getSelf, which throws NullPointerException when
		// no screen has been constructed.
		AppUtils.startOtaDownload(getSelf(),false);
	}

	private void showLogLevelDialog() {
		// Falls back to index 0, the first entry of the log level list, when the stored level
		// cannot be read.
		int preselected = 0;
		try {
			preselected = ClientSettings.getLogLevel();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dual_mode_settings_log_level);
		// OK is attached as the negative button; each tap on a list entry goes to
		// LogLevelClickListener with this screen.
		builder.setNegativeButton(com.jalreto.mcclient.gui.R.string.dialog_ok,
				new OkClickListener(this));
		builder.setSingleChoiceItems(com.jalreto.mcclient.gui.R.array.log_level,
				preselected, new LogLevelClickListener(this));

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean handled = false;
		// Marked dirty before any type check; the branch for other preference types clears it
		// again and returns false without calling the base handler.
		setDirty(true);
		String prefResId = preference.getKey();
		Logger.info(tag,prefResId + " preference is changed");
		// Checkbox values arrive as Boolean; each is saved under its own key first, then some keys
		// also update other settings or start background work.
		if (preference instanceof CheckBoxPreference) {
			Boolean newBooleanValue = (Boolean) newValue;
			Logger.info(tag,prefResId + " preference is changed to "
					+ newBooleanValue);
			this.saveBoolean(preference.getKey(), newBooleanValue);
			if (AastraSettingsScreen.mcConfigLcrSettings.equalsIgnoreCase(prefResId))
			{
				// The screen shows LCR from the LCR settings, which the LCR code reads.
				SettingsStore.setLcrEnabled(this, newBooleanValue.booleanValue());
				// Only turning LCR on starts a download; turning it off only updates the stored
				// and SettingsStore flags.
				if (newBooleanValue) {
					Logger.error(tag,"about to download the lcr file....");
					LcrTable.downloadLcrAsync(this,true);
				}
			}
			else if (AastraSettingsScreen.customizedFeatureSettings.equalsIgnoreCase(prefResId)) {
				// The feature download starts only when the box is turned on, and it receives the
				// static instance rather than this.
				if (newBooleanValue) {
					Logger.error(tag,"about to download the feature file....");
					FeatureManager.downloadFeaturesInBackground(instance,true);
				}
			}
			else if (AastraSettingsScreen.mcConfigOperatorSuppDialingSettings.equalsIgnoreCase(prefResId)) {
				// Shown from and read by the dialling code in the misc settings.
				SettingsStore.setOperatorSupportDialing(this, newBooleanValue.booleanValue());
			}
			else if (AastraSettingsScreen.autoStartSettings.equalsIgnoreCase(prefResId)) {
				Logger.debug(tag, "AASTRA_SETTINGS_AUTO_START is set to " +newBooleanValue);
				SettingsStore.setAutostart(getSelf(),newBooleanValue.booleanValue());
			} 
			else if (AastraSettingsScreen.travelSimSettings.equalsIgnoreCase(prefResId)) {
				// Travel SIM sets the static MCClient.dialogShown flag and writes nothing to
				// SettingsStore beyond the boolean saved above.
				MCClient.dialogShown = newBooleanValue;
				Logger.error(tag,"MCClient.isSimTravelEnabled is set to " + MCClient.dialogShown);
			}
		}
		else if (preference instanceof EditTextPreference
				|| preference instanceof ListPreference) {
			// Edit text and list values are cast to String before saving; a value of any other
			// type would throw ClassCastException here.
			saveString(prefResId, (String) newValue);
		} else {
			setDirty(false);
			return handled;
		}
		// Runs after the save above so summaries and checkbox states are rebuilt, then the base
		// handler decides the returned value.
		this.hasChanges();
		handled = super.onPreferenceChange(preference, newValue);
		return handled;
	}

	@Override
	public boolean onPreferenceClick(Preference p) {
		Intent prefIntent = new Intent();
		String key = p.getKey();
		// Keys are compared with equals on the preference key, so any preference reaching this
		// listener must have a non-null key.
		if (key.equals(exceptionNumbersKey)) {
			prefIntent.setClass(this, ExceptionNumbers.class);
			this.startActivity(prefIntent);
		} else if (key.equals(aboutInfoSettings)) {
			prefIntent.setClass(this, AboutInfo.class);
			this.startActivity(prefIntent);
		} else if (p instanceof EditTextPreference) {
			EditTextPreference textPref = (EditTextPreference) p;
			// Before the edit dialog opens, its text box is filled with the stored value, or empty
			// text when nothing is stored; this case also returns true.
			textPref.getEditText().setText(prefs.getString(key, ""));

		} else {
			return false;
		}

		return true;
	}

	/**
	 * Shows the stored value of the given preference as its summary.
	 */
	private void attachScreenListeners(final String prefname) {
		// findPreference returns null for a key missing from the resource and setSummary then
		// throws; inside hasChanges that ends the whole refresh.
		Preference prefBasicServer = this
				.findPreference(prefname);
		prefBasicServer.setSummary(prefs.getString(prefname, ""));
	}








	public static AastraSettingsScreen getSelf() {
		// Throws rather than returning null, so static callers fail at once when no screen has
		// been constructed; once set, the field keeps the last constructed screen.
		if (instance == null) {
			throw new NullPointerException(
					"AastraSettingsScreen activity is not created yet or already has been destroyed");
		}
		return instance;
	}

	

	/**
	 * Each of these helpers tests one preference's bit of the given hide-settings value through
	 * isShownByMask, so they share its rules for empty and non-numeric values.
	 */
	private static boolean isCallingNumberShown(String settingVal) {
		return isShownByMask(settingVal,callingNumberMask);
	}

	private static boolean isOperatorSuppDialingShown(String settingVal) {
		return isShownByMask(settingVal,operatorSuppDialingMask);
	}

	private static boolean isCbServerHostShown(String settingVal) {
		return isShownByMask(settingVal,cbServerHostMask);
	}

	private static boolean isCbServerPortShown(String settingVal) {
		return isShownByMask(settingVal,cbServerPortMask);
	}

	private static boolean isLcrServerHostShown(String settingVal) {
		return isShownByMask(settingVal,lcrServerHostMask);
	}

	private static boolean isLcrServerPortShown(String settingVal) {
		return isShownByMask(settingVal,lcrServerPortMask);
	}

	private static boolean isTravelSimShown(String settingVal) {
		return isShownByMask(settingVal,travelSimMask);
	}

	private static boolean isEcnNumberShown(String settingVal) {
		return isShownByMask(settingVal,ecnNumberMask);
	}

	private static boolean isLcrDownloadIntervalShown(String settingVal) {
		return isShownByMask(settingVal,lcrDownloadIntervalMask);
	}

	private static boolean isMinimumExternalLengthShown(String settingVal) {
		return isShownByMask(settingVal,minimumExternalLengthMask);
	}

	private static boolean isMtcNumberShown(String settingVal) {
		return isShownByMask(settingVal,mtcNumberMask);
	}

	private static boolean isPbxExchangeAccessCodeShown(String settingVal) {
		return isShownByMask(settingVal,pbxExchangeAccessCodeMask);
	}

	private static boolean isPbxInternationalAccessCodeShown(String settingVal) {
		return isShownByMask(settingVal,pbxInternationalAccessCodeMask);
	}

	private static boolean isExtendedDtmfShown(String settingVal) {
		return isShownByMask(settingVal,extendedDtmfMask);
	}

	private static boolean isDtmfDelayShown(String settingVal) {
		return isShownByMask(settingVal,dtmfDelayMask);
	}

	private static boolean isIdentificationClipShown(String settingVal) {
		return isShownByMask(settingVal,identificationClipMask);
	}

	private static boolean isMwiClipShown(String settingVal) {
		return isShownByMask(settingVal,mwiClipMask);
	}

	private static boolean isTakeNumberShown(String settingVal) {
		return isShownByMask(settingVal,takeNumberMask);
	}

	private static boolean isVoicemailNumberShown(String settingVal) {
		return isShownByMask(settingVal,voicemailNumberMask);
	}

	private static boolean isPinShown(String settingVal) {
		return isShownByMask(settingVal,pinMask);
	}

	private static boolean isUserCallNumberShown(String settingVal) {
		return isShownByMask(settingVal,userCallNumberMask);
	}

	private static boolean isAutoLoginShown(String settingVal) {
		return isShownByMask(settingVal,autoLoginMask) ;
	}

	private static boolean isPbxDialingInNumberShown(String settingVal) {
		return isShownByMask(settingVal,pbxDialingInNumberMask);
	}

	private static boolean isAutoStartShown(String settingVal) {
		return isShownByMask(settingVal,autoStartMask);
	}

	private static boolean isKeypadAutolockShown(String settingVal) {
		return isShownByMask(settingVal,keypadAutolockMask);
	}

	private static boolean isAlarmNumberShown(String settingVal) {
		return isShownByMask(settingVal,alarmNumberMask);
	}

	private static boolean isPbxVersionShown(String settingVal) {
		return isShownByMask(settingVal,pbxVersionMask);
	}

	private static boolean isHideSettingsShown(String settingVal) {
		return isShownByMask(settingVal,hideSettingsMask);
	}

	private static boolean isHideFeatureShown(String settingVal) {
		return isShownByMask(settingVal,hideFeatureMask);
	}

	private static boolean isDialModeShown(String settingVal) {
		return isShownByMask(settingVal,dialModeMask);
	}

	private static boolean isCustomizedFeatureShown(String settingVal) {
		return isShownByMask(settingVal,customizedFeatureMask);
	}

	private static boolean isFastForwardNumberShown(String settingVal) {
		return isShownByMask(settingVal,fastForwardNumberMask);
	}

	private static boolean isMcConfigLcrShown(String settingVal) {
		return isShownByMask(settingVal,mcConfigLcrMask);
	}
	
	private static boolean isSetAdditionalConfigShown(String settingVal) {
		return isShownByMask(settingVal,setAdditionalConfigMask);
	}
	
	private static boolean isInternalExtensionLengthShown(String settingVal) {
		return isShownByMask(settingVal,internalExtensionLengthMask);
	}
	private static boolean isTerminationCharacterShown(String settingVal) {
		return isShownByMask(settingVal,terminationCharacterMask);
	}
	/**
	 * Opens the same dialog as the factory reset menu item.
	 */
	private void confirmFactoryReset() {
		new FactoryResetDialog(this).showRestartDialog();
	}

	/**
	 * This method converts the string array to integer array.
	 * @param arrayToParse the single bit characters, starting at index 1
	 * @return the integer array 
	 */
	private static int[] parseBitArray(String[] arrayToParse) {
		// The result always has 22 slots, whatever the input length; a slot with no matching input
		// element stays 0.
		int intArray[] = new int[22];
		String[] bits = arrayToParse;
		Logger.debug("AastraSettingsScreen", "Size of String array is "+bits.length);
		try{
			for(int index=0;index<intArray.length;index++){
				// Slot index reads element index + 1, so element 0 is skipped. Example: input
				// {"1","0","1"} gives slot 0 = 0 from element 1, slot 1 = 1 from element 2, and
				// slots 2 to 21 = 0 because 2 is not below length 3 minus 1.
				if(index < bits.length-1){
					// An element other than "0" or "1" leaves its slot at 0, the int array
					// default.
					if(bits[index+1].equals("1")){
						intArray[index]=1;
					}
					else if (bits[index+1].equals("0")){
						intArray[index]=0;
					}
				}
				else
					intArray[index]=0;
				Logger.debug("AastraSettingsScreen", "int array bits"	+intArray[index]);
			}
		}catch(Exception ex){
			ex.printStackTrace();
			// A null element makes equals throw, and the method then returns null instead of a
			// partly filled array; a null input array throws earlier, at the length log outside
			// the try.
			intArray =null;
		}
		return intArray;
	}

	/**
	 * This method retrieves the value of bits of the value which it gets from "HideSettings" key in SharedPreferences.
	 * @return the bits, or null if the value is -1
	 */
	private static int[] isTestMode() {
		// Reads the hide-settings value from SettingsStore under the AastraSettings name, removes
		// all double quotes and parses the rest as an int.
		String hideString = "";
		int hideSettings = 0;
		try{
			hideString = SettingsStore.getValue(instance, "AastraSettings", "aastra_settings_hidesettings_settings");
			Logger.debug("AastraSettingsScreen","The HideSettings in String is "+hideString);
			Logger.debug("AastraSettingsScreen","The HideSettings in String aftre replacing is  "+hideString.replaceAll("\"", ""));
			// Unlike isShownByMask, which parses a long, this parse accepts only int range; a
			// missing, non-numeric or larger value falls to 0 in the catch, which leaves every bit
			// clear. Example: 5 wrapped in double quotes becomes 5 and parses to 5.
			hideSettings = Integer.parseInt(hideString.replaceAll("\"", ""));
			Logger.debug("AastraSettingsScreen","The HideSettings in binayr format is"+hideSettings);
		}catch(Exception ex){
			Logger.error("AastraSettingsScreen", "No Integer value found for \"HideSettings\".... Assuming Value to show all Settings");
			hideSettings = 0;
		}
		int[] bitsArray;
		// -1 is the only value that gives null instead of a bit array; every other value,
		// including other negative numbers, is converted.
		if(hideSettings== -1)
			bitsArray =null;
		else{
			// toBinaryString writes the digits most significant first, for example 5 becomes 101,
			// and a negative number gives its full 32-digit two's complement form; splitting on
			// the empty pattern breaks the text into single characters for parseBitArray.
			String binaryFormat = Integer.toBinaryString(hideSettings);
			String[] bits = binaryFormat.split("");
			Logger.debug("AastraSettingsScreen", "The HideSettings in decimal format is "+hideSettings);
			Logger.debug("AastraSettingsScreen", "The HideSettings in binayr format is "+binaryFormat);
			Logger.debug("AastraSettingsScreen", "The bits are -");
			for(int index = 0; index<bits.length;index++){
				Logger.debug("AastraSettingsScreen", "The bits are "+bits[index]+"-");
			}
			// parseBitArray can itself return null after an exception, so a null result may mean
			// either -1 or a failure while converting the bits.
			bitsArray = parseBitArray(bits);
		}
		return bitsArray;
	}


}
