/*
 * Edits SIP account, transport, codec and audio options. initScreen resolves each preference by
 * key, and hasChanges repaints summaries and checkbox states from ClientSettings.
 * onPreferenceChange saves the new value and then repaints. onPreferenceClick fills each editor
 * with the current stored value and input type just before it is edited. Mic volume is set through
 * a custom slider dialog whose listeners are given this activity.
 */
package com.jalreto.mcclient.gui.settings;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.InputType;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.sip.RegistrarList;
import com.jalreto.util.AppUtils;

/**
 * Sip Settings Activity: Edit SIP server, account and audio settings
 * 
 */
public class SipSettingsActivity extends BaseSettingActivity {
    /**
     * Keys to refer to the different settings
     */
    public static final String PREF_KEY_PASSWORD = "password";

    public static final String PREF_KEY_USERNAME = "username";

    public static final String PREF_KEY_REGISTRAR = "registrar";

    public static final String PREF_KEY_PORT = "port";

    public static final String PREF_KEY_PROTOCOLS = "protocols";

    public static final String PREF_KEY_VOIP_CODEC = "pref_voip_codec";

    public static final String PREF_KEY_MAX_IDX_SPREAD = "max_idx_spread";

    public static final String PREF_KEY_MAX_LOOPS = "max_loops";

    public static final String PREF_KEY_ECHO_CANCELLATION = "echo_cancellation";

    public static final String PREF_KEY_MIC_VOLUME = "mic_volume";

    public static final String PREF_KEY_PEAK_THRESHOLD = "peak_threshold";

    public static final String PREF_KEY_ACTIVATE_DYN_MIC_VOLUME = "activate_dyn_mic_volume";
    
    public static final String PREF_KEY_LOCAL_IP = "local_ip";
    
    public static final String PREF_KEY_LOCAL_PORT = "local_port";

    private static final String LOG_TAG = "SipSettingsActivity";

    private CheckBoxPreference activateDynMicVolumePref;

    private ListPreference protocolsPref;

    private EditTextPreference usernamePref;

    private EditTextPreference passwordPref;

    private EditTextPreference registrarPref;

    private EditTextPreference portPref;

    private ListPreference voipCodecPref;

    private CheckBoxPreference echoCancellationPref;

    private EditTextPreference maxIdxSpreadPref;

    private EditTextPreference maxLoopsPref;

    Preference micVolumePref;

    /**
     * Static, so every instance shares one value; onPreferenceClick sets it to the stored volume
     * each time the slider dialog opens.
     */
    static int micVolumeLevel;

    /**
     * The lookups are not wrapped in a try, so an exception here is not caught in this method.
     */
    @Override
    protected final void initScreen() {

        registrarPref               = findEditPreference(SipSettingsActivity.PREF_KEY_REGISTRAR);
        portPref                    = findEditPreference(SipSettingsActivity.PREF_KEY_PORT);
        usernamePref                = findEditPreference(SipSettingsActivity.PREF_KEY_USERNAME);
        passwordPref                = findEditPreference(SipSettingsActivity.PREF_KEY_PASSWORD);
        protocolsPref               = findListPreference(SipSettingsActivity.PREF_KEY_PROTOCOLS);
        voipCodecPref               = findListPreference(SipSettingsActivity.PREF_KEY_VOIP_CODEC);
        echoCancellationPref        = findCheckBoxPreference(SipSettingsActivity.PREF_KEY_ECHO_CANCELLATION);
        maxIdxSpreadPref            = findEditPreference(SipSettingsActivity.PREF_KEY_MAX_IDX_SPREAD);
        maxLoopsPref                = findEditPreference(SipSettingsActivity.PREF_KEY_MAX_LOOPS);
        micVolumePref               = findGenericPreference(SipSettingsActivity.PREF_KEY_MIC_VOLUME);
        activateDynMicVolumePref    = findCheckBoxPreference(SipSettingsActivity.PREF_KEY_ACTIVATE_DYN_MIC_VOLUME);

    }

    @Override
    protected final void initPreferences() {
        super.initPreferences();
        try {
            // First paint of summaries and checkbox states from the stored settings.
            hasChanges();
        } catch (Exception ex) {
            AppUtils.logException(LOG_TAG, ex);
        }
    }

    /**
     * Refresh whole screen from saved settings
     */
    @Override
    protected final boolean hasChanges() {
        Logger.debug(LOG_TAG, " updateConfigAndScreen() ");
        try {
            // Summaries come from ClientSettings rather than from the preference widgets, so they
            // show what is stored.
            registrarPref.setSummary(ClientSettings.getSipRegistrar());
            portPref.setSummary(ClientSettings.getSipPort());
            usernamePref.setSummary(ClientSettings.getSipUsername());
            // The password summary goes through toDisplayPassword instead of showing the stored
            // text.
            passwordPref.setSummary(AppUtils.toDisplayPassword(ClientSettings.getSipPassword()));

            protocolsPref.setSummary(ClientSettings.getSipTransport());
            // Uppercased to match the list values, as onPreferenceClick also does before its TCP
            // fallback.
            protocolsPref.setValue(ClientSettings.getSipTransport().toUpperCase());
            voipCodecPref.setSummary(ClientSettings.getPreferredVoipCodec());

            echoCancellationPref.setEnabled(true);
            echoCancellationPref.setChecked(ClientSettings.isPreferenceSet());
            // Set default value
            String vol = prefs.getString(PREF_KEY_MIC_VOLUME, "");
            // Writes the default volume when none is stored, so a value exists before the summary
            // is built.
            if (AppUtils.isEmpty(vol)) {
                saveString(PREF_KEY_MIC_VOLUME, String.valueOf(SettingsDefaults.getDefaultMicVolume()));
            }
            // shown with an offset of 4
            micVolumePref.setSummary(String.valueOf(ClientSettings.getMicVolume() - 4));

            activateDynMicVolumePref.setEnabled(true);
            activateDynMicVolumePref.setChecked(ClientSettings.isDynamicMicVolumeEnabled());

        } catch (Exception ex) {
            // One failing getter stops the remaining updates, and the error is only logged.
            AppUtils.logException(LOG_TAG, "updateConfigAndScreen(): ", ex);
        }
        // Always true.
        return true;
    }

    @Override
    protected final boolean isReinitializeNeeded() {
        // Always reports that reinitialization is needed.
        return true;
    }

    @Override
    protected final int getPreferencesResource() {
        return R.xml.sip_setting_preference;
    }

    @Override
    protected final String getPrefsName() {
        return "SipSettings";
    }

    @Override
    protected void onCreate(Bundle icicle) {
        Logger.info(LOG_TAG, "preference is onCreate");
        super.onCreate(icicle);

        // Skipped when the codec preference was not found.
        if (voipCodecPref != null) {
            voipCodecPref.setEntries(AppUtils.getCodecEntries());
            // Entries and values are the same list, so the stored codec name is both shown and
            // matched.
            voipCodecPref.setEntryValues(AppUtils.getCodecEntries());
            String voip_codec_ulaw_setting = this.getResources().getString(R.string.settings_voip_codec_ulaw);
            int index = voipCodecPref.findIndexOfValue(ClientSettings.getPreferredVoipCodec());
            // A stored codec that is not in the list falls back to the u-law entry: an unknown
            // name gives index -1, which is replaced by the u-law index.
            index = index == -1 ? voipCodecPref.findIndexOfValue(voip_codec_ulaw_setting) : index;
            voipCodecPref.setValueIndex(index);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key;
        String newStrValue;
        // Marked dirty up front, then reset to clean in the last branch for unhandled keys.
        setDirty(true);
        Logger.info(LOG_TAG, "preference is changed");
        Logger.info(LOG_TAG, preference.getKey());
        if (preference.getKey().equals(PREF_KEY_REGISTRAR)) {

            Logger.info(LOG_TAG, "registrar preference is changed to " + newValue.toString());
            key = "registrar";
            saveString(key, (String) newValue);
            // Called after the save, so the refresh runs with the new registrar already stored.
            RegistrarList.getInstance().refresh();
        } else if (preference.getKey().equals(PREF_KEY_PORT)) {
            Logger.info(LOG_TAG, "port preference is changed to " + newValue.toString());
            key = "port";
            saveString(key, (String) newValue);
        } else if (preference.getKey().equals(PREF_KEY_USERNAME)) {
            Logger.info(LOG_TAG, "username preference is changed to " + newValue.toString());
            // Username and password are saved through SettingsStore setters instead of saveString.
            SettingsStore.setSipUsername(this, (String) newValue);
        } else if (preference.getKey().equals(PREF_KEY_PASSWORD)) {
            // Only the event is logged, never the new password.
            Logger.info(LOG_TAG, "password preference is changed");
            SettingsStore.setSipPassword(this, (String) newValue);
        } else if (preference.getKey().equals(PREF_KEY_PROTOCOLS)) {
            Logger.info(LOG_TAG, "protocolslist preference is changed to " + newValue);
            key = "protocols";
            newStrValue = (String) newValue;
            saveString(key, newStrValue);
        } else if (preference.getKey().equals(PREF_KEY_VOIP_CODEC)) {
            Logger.info(LOG_TAG, "pref_voip_codec preference is changed");
            key = "pref_voip_codec";
            newStrValue = (String) newValue;
            saveString(key, newStrValue);
        } else if (preference.getKey().equals(PREF_KEY_MAX_IDX_SPREAD)) {
            Logger.info(LOG_TAG, "max_idx_spread preference is changed");
            key = "max_idx_spread";
            newStrValue = (String) newValue;
            saveString(key, newStrValue);
        } else if (preference.getKey().equals(PREF_KEY_MAX_LOOPS)) {
            Logger.info(LOG_TAG, "max_loops preference is changed to " + newValue.toString());
            key = "max_loops";
            newStrValue = (String) newValue;
            saveString(key, newStrValue);
        } else if (preference.getKey().equals(PREF_KEY_ECHO_CANCELLATION)) {
            // Checkbox preferences deliver a Boolean.
            Boolean b = (Boolean) newValue;
            Logger.info(LOG_TAG, "echo_cancellation preference is changed to " + b);
            key = PREF_KEY_ECHO_CANCELLATION;
            saveBoolean(key, b);
        } else if (preference.getKey().equals(PREF_KEY_ACTIVATE_DYN_MIC_VOLUME)) {
            Boolean b = (Boolean) newValue;
            Logger.info(LOG_TAG, "activate_dyn_mic_volume preference is changed to " + b);
            key = PREF_KEY_ACTIVATE_DYN_MIC_VOLUME;
            saveBoolean(key, b);
        } else {
            // Keys not handled above leave the screen clean.
            setDirty(false);
        }
        // Repaints the summaries before the base class handles the change.
        hasChanges();
        return super.onPreferenceChange(preference, newValue);

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Each editor is refilled from the stored value and given its input type on every click,
        // rather than keeping text from an earlier edit.
        try {
            if (preference.getKey().equals(PREF_KEY_REGISTRAR)) {
                // this preference is selected, so set the code here
                Logger.info("SystemSetting", "registrar preference is clicked");
                ((EditTextPreference) preference).getEditText().setText(ClientSettings.getSipRegistrar());
                ((EditTextPreference) preference).getEditText().setHint(R.string.sip_settings_registrar_label);
                ((EditTextPreference) preference).getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
            } else if (preference.getKey().equals(PREF_KEY_PORT)) {
                // this preference is selected, so set the code here
                Logger.info("SystemSetting", "port preference is clicked");
                ((EditTextPreference) preference).getEditText().setText(ClientSettings.getSipPort());
                ((EditTextPreference) preference).getEditText().setHint(R.string.sip_settings_port_label);
                ((EditTextPreference) preference).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (preference.getKey().equals(PREF_KEY_USERNAME)) {
                Logger.info("SystemSetting", "username preference is clicked");
                ((EditTextPreference) preference).getEditText().setText(ClientSettings.getSipUsername());
                ((EditTextPreference) preference).getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
            } else if (preference.getKey().equals(PREF_KEY_PASSWORD)) {
                // Fill the editor with the stored password, masked by the input type
                ((EditTextPreference) preference).getEditText().setText(ClientSettings.getSipPassword());
                ((EditTextPreference) preference).getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else if (preference.getKey().equals(PREF_KEY_PROTOCOLS)) {
                // The stored transport is uppercased to match the list values; an unknown
                // transport selects TCP instead.
                int i = ((ListPreference) preference).findIndexOfValue(ClientSettings.getSipTransport().toUpperCase());
                ((ListPreference) preference).setValueIndex(i == -1 ? ((ListPreference) preference).findIndexOfValue("TCP") : i);
            } else if (preference.getKey().equals(PREF_KEY_VOIP_CODEC)) {
                // Same u-law fallback as in onCreate when the stored codec is not listed.
                String voip_codec_ulaw_setting = this.getResources().getString(R.string.settings_voip_codec_ulaw);
                int index = ((ListPreference) preference).findIndexOfValue(ClientSettings.getPreferredVoipCodec());
                index = index == -1 ? ((ListPreference) preference).findIndexOfValue(voip_codec_ulaw_setting) : index;
                ((ListPreference) preference)
                        .setValueIndex(index);
            } else if (preference.getKey().equals(PREF_KEY_ECHO_CANCELLATION)) {
                Logger.info(LOG_TAG, PREF_KEY_ECHO_CANCELLATION + " preference is clicked.");
            } else if (preference.getKey().equals(PREF_KEY_MAX_IDX_SPREAD)) {
                Logger.info("SystemSetting", "max_idx_spread preference is clicked" + ClientSettings.getMaxIdxSpread());
                // A missing max_idx_spread is stored as 3 before the editor is filled from
                // ClientSettings.
                String tmp = prefs.getString("max_idx_spread", "");
                if (AppUtils.isEmpty(tmp)) {
                    saveString("max_idx_spread", String.valueOf(3));
                }
                ((EditTextPreference) preference).getEditText().setText(String.valueOf(ClientSettings.getMaxIdxSpread()));
                ((EditTextPreference) preference).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (preference.getKey().equals(PREF_KEY_MAX_LOOPS)) {
                Logger.info("SystemSetting", "max_loops preference is clicked");
                // A missing max_loops is stored as 3 in the same way.
                String tmp = prefs.getString("max_loops", "");
                if (AppUtils.isEmpty(tmp)) {
                    saveString("max_loops", String.valueOf(3));
                }
                ((EditTextPreference) preference).getEditText().setText(String.valueOf(ClientSettings.getMaxLoops()));
                ((EditTextPreference) preference).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (preference.getKey().equals(PREF_KEY_MIC_VOLUME)) {
                Logger.info("SystemSetting", PREF_KEY_MIC_VOLUME + " preference is clicked");
                // The stored volume, 0 to 13, is used directly as the slider position, and the
                // dialog shows it minus 4; for example, 4 shows 0 and 13 shows +9.
                micVolumeLevel = ClientSettings.getMicVolume();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.call_card_menu_mic_volume));
                LinearLayout layout = new LinearLayout(this);
                layout.setOrientation(LinearLayout.VERTICAL); //so that a message can be added below the slider
                final TextView statusMessage = new TextView(this);
                statusMessage.setText(getString(R.string.call_card_menu_mic_volume) + ": " + String.valueOf(micVolumeLevel - 4));
                statusMessage.setPadding(10, 10, 10, 10);
                SeekBar seekBar = new SeekBar(this);
                AppUtils.trace();
                seekBar.setMax(13); // In the range -4 to +9
                seekBar.setProgress(ClientSettings.getMicVolume());
                seekBar.setOnSeekBarChangeListener(new MicVolumeSeekListener(this, statusMessage));
                layout.addView(seekBar);
                layout.addView(statusMessage);
                builder.setView(layout);
                // OK and Cancel are handled by their own listeners, each given this activity.
                builder.setPositiveButton("Ok", new MicVolumeConfirmListener(this));
                builder.setNegativeButton("Cancel", new MicVolumeCancelListener(this));
                builder.show();
            } else {
                // Keys without editor setup return false.
                return false;
            }
            // True for every key handled above.
            return true;
        } catch (Exception ex) {
            AppUtils.logException(LOG_TAG, "failed to open setting for editing", ex);
        }
        // Reached only after an exception has been logged.
        return false;
    }

}
