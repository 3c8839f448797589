/*
 * Backs a screen of FMC phone-number settings. initScreen binds one preference per key, and
 * hasChanges copies the current ClientSettings values into their summaries. A click on a field
 * preloads its edit box with the current value and a keyboard type, while the exception-numbers
 * entry opens the ExceptionNumbers activity instead. When a value is committed, onPreferenceChange
 * marks the screen dirty, passes the string to saveString under the same key, redraws every
 * summary and then returns the base class result.
 */
package com.jalreto.mcclient.gui.settings;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.InputType;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;

public class FMCNumberSettings extends BaseSettingActivity {
	/**
	 * Used both as the log tag and, through getPrefsName, as the name handed to the base class.
	 */
	private final String logTag = "FMCNumberSettings";

	// The user-facing key names must match those in preferences xml.
	public static final String KEY_SIM_SWITCH_NUMBER = "sim_switch_number";
	public static final String KEY_CALL_THROUGH_NUMBER = "call_through_number";
	public static final String KEY_IMS_WLAN = "ims_wlan";
	public static final String KEY_MTC_NUMBER = "mtc_number";
	public static final String KEY_CALL_REVERSE_NUMBER = "call_reverse_number";
	public static final String KEY_VOICE_MAIL_NUMBER = "voice_mail_number";
	public static final String KEY_DESK_PHONE = "desk_phone";
	// The user-facing key names must match those in preferences xml.
	public static final String KEY_EXCEPTION_NUMBERS = "exception_numbers";

	public NotificationManager notificationManager;

	private EditTextPreference simSwitchNumberPref;
	private EditTextPreference callThroughNumberPref;
	private EditTextPreference imsWlanPref;
	private EditTextPreference mtcNumberPref;
	private EditTextPreference callReverseNumberPref;
	private EditTextPreference voiceMailNumberPref;
	private EditTextPreference deskPhonePref;
	/**
	 * Kept as a plain Preference because clicking it opens another activity instead of editing a
	 * value in place.
	 */
	private Preference exceptionNumbersPref;

	// Overrides from BaseSettingActivity
	@Override
	protected final void initScreen() {
		// Each lookup uses the same key string that onPreferenceChange and onPreferenceClick
		// compare against, so a key renamed in the XML has to be renamed in all three places.
		simSwitchNumberPref = findEditPreference(KEY_SIM_SWITCH_NUMBER);
		callThroughNumberPref = findEditPreference(KEY_CALL_THROUGH_NUMBER);
		imsWlanPref = findEditPreference(KEY_IMS_WLAN);
		mtcNumberPref = findEditPreference(KEY_MTC_NUMBER);
		callReverseNumberPref = findEditPreference(KEY_CALL_REVERSE_NUMBER);
		voiceMailNumberPref = findEditPreference(KEY_VOICE_MAIL_NUMBER);
		deskPhonePref = findEditPreference(KEY_DESK_PHONE);
		exceptionNumbersPref = findGenericPreference((KEY_EXCEPTION_NUMBERS));
	}

	/**
	 * Loads the current values into the settings summaries.
	 */
	@Override
	protected final void initPreferences() {
		// The base setup runs first and the summaries are filled in after it; any exception while
		// filling them is logged, so the screen still opens.
		super.initPreferences();
		try {
			hasChanges();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Sets the summary text for the current values.
	 */
	@Override
	protected final boolean hasChanges() {
		// Every summary is rewritten from ClientSettings on each call, not only the one that
		// changed; the voice mail getter is the only one that needs this activity as a context.
		// The result is always false.
		simSwitchNumberPref.setSummary(ClientSettings.getSimSwitchNumber());
		callThroughNumberPref.setSummary(ClientSettings.getCallThroughNumber());
		imsWlanPref.setSummary(ClientSettings.getImsWlanNumber());
		mtcNumberPref.setSummary(ClientSettings.getMtcNumber());
		callReverseNumberPref.setSummary(ClientSettings.getCallReverseNumber());
		voiceMailNumberPref.setSummary(ClientSettings.getVoiceMailNumber(this));
		deskPhonePref.setSummary(ClientSettings.getDeskPhoneNumber());
		return false;
	}

	// Overrides from BaseSettingActivity
	@Override
	protected final int getPreferencesResource() {
		// This layout has to define every key that initScreen looks up.
		return R.xml.setting_fmc_numbers;
	}

	/**
	 * Returns the name of the settings file.
	 */
	@Override
	protected final String getPrefsName() {
		return logTag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.info(logTag, "preference is onCreate");
		super.onCreate(savedInstanceState);
	}

	/**
	 * Listens for changes to field values.
	 *  When a field value is updated, store it and update the summary text.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The screen is marked dirty before the key is known; the final else undoes this for keys
		// this screen does not handle.
		setDirty(true);
		Logger.info(logTag, "preference is changed");
		Logger.info(logTag, preference.getKey());

		if (preference.getKey().equals(KEY_SIM_SWITCH_NUMBER)) {
			Logger.info(logTag, KEY_SIM_SWITCH_NUMBER + " preference is changed to " +  newValue.toString());
			// newValue is cast straight to String, which holds because each casting branch belongs
			// to an EditTextPreference, and those report their text as a String.
			saveString(KEY_SIM_SWITCH_NUMBER, (String) newValue);
		} else if (preference.getKey().equals(KEY_CALL_THROUGH_NUMBER)) {
			Logger.info(logTag, KEY_CALL_THROUGH_NUMBER + " preference is changed to " +  newValue.toString());
			saveString(KEY_CALL_THROUGH_NUMBER, (String) newValue);
		} else if (preference.getKey().equals("ims_wlan")) {
			Logger.info(logTag, "ims_wlan preference is changed to " +  newValue.toString());
			saveString("ims_wlan", (String) newValue);
		} else if (preference.getKey().equals("mtc_number")) {
			Logger.info(logTag, "mtc_numberlist preference is changed to " + newValue);
			saveString(KEY_MTC_NUMBER, (String) newValue);
			// After its value is saved, the MTC number also calls start() on a new
			// BogusContactUpdater, given a label and this activity.
			new BogusContactUpdater("FMCNumberSettings-BogusContactUpdater", this).start();
		} else if (preference.getKey().equals("call_reverse_number")) {
			Logger.info(logTag, KEY_CALL_REVERSE_NUMBER + " preference is changed to " +  newValue.toString());
			saveString(KEY_CALL_REVERSE_NUMBER, (String) newValue);
		} else if (preference.getKey().equals("voice_mail_number")) {
			Logger.info(logTag, KEY_VOICE_MAIL_NUMBER + " preference is changed to " +  newValue.toString());
			saveString(KEY_VOICE_MAIL_NUMBER, (String) newValue);
		} else if (preference.getKey().equals("desk_phone")) {
			Logger.info(logTag, "desk_phonelist preference is changed to " + newValue);
			saveString(KEY_DESK_PHONE, (String) newValue);
		} else if(preference.getKey().equals(KEY_EXCEPTION_NUMBERS)) {
			// This key is only logged and nothing is saved for it, yet the method still goes on to
			// refresh the summaries and call the base class.
			Logger.info(logTag, "exception_numbers preference is changed to " + newValue);
		} else {
			// For unknown keys the dirty flag is cleared and false is returned, which tells
			// Android to reject the change.
			setDirty(false);
			return false;
		}

		// The summaries are refreshed before the base class handles the change, so they reflect
		// ClientSettings after the save above.
		hasChanges();
		return super.onPreferenceChange(preference, newValue);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Initialize the input type
		if (preference.getKey().equals(KEY_SIM_SWITCH_NUMBER)) {
			// Each number field gets its edit box preset from ClientSettings and, for most keys, a
			// phone keypad through TYPE_CLASS_PHONE; the MTC field is given
			// TYPE_TEXT_FLAG_CAP_CHARACTERS instead.
			Logger.info("SystemSetting", KEY_SIM_SWITCH_NUMBER + " preference is clicked");
			((EditTextPreference)preference).getEditText().setText(ClientSettings.getSimSwitchNumber());
			((EditTextPreference)preference).getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (preference.getKey().equals(KEY_CALL_THROUGH_NUMBER)) {
			Logger.info("SystemSetting", KEY_CALL_THROUGH_NUMBER + " preference is clicked");
			((EditTextPreference)preference).getEditText().setText(ClientSettings.getCallThroughNumber());
			((EditTextPreference)preference).getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (preference.getKey().equals("ims_wlan")) {
			((EditTextPreference)preference).getEditText().setText(ClientSettings.getImsWlanNumber());
			((EditTextPreference)preference).getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (preference.getKey().equals("mtc_number")) {
			((EditTextPreference)preference).getEditText().setText(ClientSettings.getMtcNumber());
			((EditTextPreference)preference).getEditText().setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		} else if (preference.getKey().equals("call_reverse_number")) {
			((EditTextPreference)preference).getEditText().setText(ClientSettings.getCallReverseNumber());
			((EditTextPreference)preference).getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (preference.getKey().equals("voice_mail_number")) {
			((EditTextPreference)preference).getEditText().setText(ClientSettings.getVoiceMailNumber(this));
			((EditTextPreference)preference).getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
		} else if (preference.getKey().equals("desk_phone")) {
			((EditTextPreference)preference).getEditText().setText(ClientSettings.getDeskPhoneNumber());
			((EditTextPreference)preference).getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
      		} else if(preference.getKey().equals(KEY_EXCEPTION_NUMBERS)) {
        		Logger.info(logTag, "exception_numbers preference is clicked. ");
			// An explicit intent to ExceptionNumbers; this entry has no edit box to prepare.
			Intent intent = new Intent();
			/* Here's how you would use explicit intents to launch an Activity.  */
			intent.setClass (this, ExceptionNumbers.class);
			startActivity(intent);
      		} else
        		return false;
		// True marks the click as handled for every key listed above; false is returned for any
		// other key.
		return true;
	}

}
