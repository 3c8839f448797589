/*
 * Backs the miscellaneous settings screen, with options such as autostart, number rewriting, HTTPS
 * port, OTA URL, audio separation, jitter buffer, log level and the customized feature file. It
 * also has rows that open the handover and LCR screens, and a menu item that sends a trace.
 * initScreen binds each row by key, and hasChanges copies the current ClientSettings values into
 * checkboxes, list values and summaries. initPreferences runs hasChanges once, and
 * onPreferenceChange runs it after each save, so the screen always shows the stored state. The
 * layout, and whether the calling and take number rows are bound, depend on AppUtils.isAmcPlus().
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.InputType;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;
import com.jalreto.util.FeatureManager;

/**
 * Class to manage the layout and interactions of the miscellaneous setting
 * screen.
 */
@SuppressWarnings("deprecation")
public class MiscSettings extends BaseSettingActivity {

    public static final String KEY_SIM_SWITCH_ACTIVE = "sim_switch_active";

    public static final String KEY_BLUSTAR_WEB_URL = "blustar_web_url";

    public static final String KEY_CONTROLLER_OLDER_THAN_19 = "controller_older_than_19";

    public static final String KEY_FEATURE_FILE_DOWNLOAD_URL = "feature_file_download_url";

    /** The options menu item id, group and display order */
    private static final int MENU_SEND_TRACE = Menu.FIRST;

    // the tag for the log messages
    public static final String LOG_TAG = "MiscSettings";

    // the address for the trace emails
    public static final String TRACE_EMAIL = "trace@mail.example";

    // the address for the support emails
    public static final String SUPPORT_EMAIL = "support@mail.example";

    /**
     * Row keys. For most handled rows the same string is the name that saveBoolean or saveString
     * stores the new value under. The calling and take numbers instead go through SettingsStore.
     */
    public static final String KEY_AUTOSTART = "settings_autostart";
    public static final String KEY_PLUS_REPLACEMENT = "plus_replacement";
    public static final String KEY_MAX_NUMBER_LENGTH = "max_number_length";
    public static final String KEY_HTTPS_PORT = "https_port";
    public static final String KEY_HANDOVER_SETTINGS = "handover_settings";
    public static final String KEY_OPERATOR_SUPPORT_DIALING = "settings_operator_surpport_dialing";
    public static final String KEY_OTA_URL = "ota_url";
    public static final String KEY_SSL_VERIFY= "ssl_verify";
    public static final String KEY_SELF_SIGNED_CA = "self_signed_ca_from_controller";
    public static final String KEY_AUDIO_SEPARATION = "audio_separation";
    public static final String KEY_JITTER_BUFFER = "settings_jitter_buffer";
    public static final String KEY_LOG_LEVEL = "settings_log_level";
    public static final String KEY_ANONYMOUS_PREFIX = "anonymous_call_prefix";
    public static final String KEY_FEATURE_ACCESS_NUMBER = "feature_access_number";
    public static final String KEY_CALL_REVERSE_ENABLED = "call_reverse_enabled";    
    public static final String KEY_CUSTOMIZED_FEATURE_FILE = "customized_feature_file";
    public static final String KEY_LCR_SETTINGS = "lcr_settings";

    public static final String KEY_CALLING_NUMBER = "calling_number";
    public static final String KEY_TAKE_NUMBER = "take_number";
    public static final String KEY_ALARM_NUMBER = "alarm_number";

    public static final String KEY_DSCP_RTP = "Dscp-Rtp";
    
    public static final String KEY_CORPORATE_PHONEBOOK_ENABLED = "corporate_phonebook_enabled";
    public static final String KEY_CLIP_LOG = "clip_log";

    /**
     * Bound once in initScreen and written by hasChanges on every refresh.
     */
    private CheckBoxPreference autostartPreference;
    private EditTextPreference plusReplacementPreference;
    private EditTextPreference maxNumberLengthPreference;
    private EditTextPreference httpsPortPreference;
    private Preference handoverPreference;
    private EditTextPreference otaUrlPreference;
    private CheckBoxPreference operatorSupportDialingPreference;
    private EditTextPreference featureAccessNumberPreference;
    /**
     * These two stay null unless AppUtils.isAmcPlus(), so each use of them in hasChanges sits
     * behind the same check.
     */
    private EditTextPreference callingNumberPreference;
    private EditTextPreference takeNumberPreference;
    private Preference lcrPreference;
    private CheckBoxPreference customizedFeatureFilePreference;
    private CheckBoxPreference audioSeparationPreference;
    private ListPreference jitterBufferPreference;
    private EditTextPreference anonymousCallPrefixPreference;
    private ListPreference logLevelPreference;
    private CheckBoxPreference callReversePreference;
    private CheckBoxPreference clipLogPreference;

    /** 
     * Send the trace through the logger.
     */
    private void sendTrace() {

        // Reached only from the MENU_SEND_TRACE options item.
        Logger.sendTrace(this);
    }

    @Override
    protected final void initScreen() {
        autostartPreference = findCheckBoxPreference(KEY_AUTOSTART);

        plusReplacementPreference = findEditPreference(KEY_PLUS_REPLACEMENT);
        maxNumberLengthPreference = findEditPreference(KEY_MAX_NUMBER_LENGTH);
        httpsPortPreference = findEditPreference(KEY_HTTPS_PORT);

        handoverPreference = findGenericPreference(KEY_HANDOVER_SETTINGS);
        otaUrlPreference = findEditPreference(KEY_OTA_URL);

        operatorSupportDialingPreference = findCheckBoxPreference(KEY_OPERATOR_SUPPORT_DIALING);
        audioSeparationPreference = findCheckBoxPreference(KEY_AUDIO_SEPARATION);

        featureAccessNumberPreference = findEditPreference(KEY_FEATURE_ACCESS_NUMBER);

        // Looked up in the same case in which getPreferencesResource loads amcplus_misc_settings.
        if (AppUtils.isAmcPlus()) {
            callingNumberPreference = findEditPreference(KEY_CALLING_NUMBER);
            takeNumberPreference = findEditPreference(KEY_TAKE_NUMBER);
        }

        lcrPreference = findGenericPreference(KEY_LCR_SETTINGS);
        customizedFeatureFilePreference = findCheckBoxPreference(KEY_CUSTOMIZED_FEATURE_FILE);

        // List rows: hasChanges sets their value from a number turned into a string, so the
        // selected entry follows ClientSettings.
        jitterBufferPreference = findListPreference(KEY_JITTER_BUFFER);
        anonymousCallPrefixPreference = findEditPreference(KEY_ANONYMOUS_PREFIX);
        logLevelPreference = findListPreference(KEY_LOG_LEVEL);
        callReversePreference = findCheckBoxPreference(KEY_CALL_REVERSE_ENABLED);
        clipLogPreference = findCheckBoxPreference(KEY_CLIP_LOG);

        // Only the row is removed from the screen; handoverPreference still holds the removed
        // object.
        if (AppUtils.isHandoverHidden()){
            getPreferenceScreen().removePreference(handoverPreference);
        }
    }

    @Override
    protected final void initPreferences() {
        super.initPreferences();
        // Fills every row from ClientSettings after the base setup; the returned false is ignored.
        hasChanges();
    }

    @Override
    protected final boolean hasChanges() {

        // The first failing call stops the remaining rows from refreshing, and the exception is
        // only logged. The method returns false in every case.
        try { 
            autostartPreference.setChecked(ClientSettings.isAutoStart(this));
            operatorSupportDialingPreference.setChecked(ClientSettings.isOperatorSupportDialing());
            // While audio separation is forced, the box shows checked whatever is stored.
            // onPreferenceChange then rejects changes to it by falling to its final branch.
            if(AppUtils.isAudioSeparationForced()) {
                audioSeparationPreference.setChecked(true);
            } else {
                audioSeparationPreference.setChecked(ClientSettings.isAudioSeparation());
            }
            customizedFeatureFilePreference.setChecked(ClientSettings.isCustomizedFeatureFile());

            callReversePreference.setChecked(ClientSettings.isCallReverseEnabled());

            plusReplacementPreference.setSummary(ClientSettings.getPlusReplacement());
            maxNumberLengthPreference.setSummary(ClientSettings.getMaxNumberLength());
            httpsPortPreference.setSummary(ClientSettings.getHttpsPort());
            otaUrlPreference.setSummary(ClientSettings.getOtaUrl());    
            featureAccessNumberPreference.setSummary(ClientSettings.getFeatureAccessNumber());

            if (AppUtils.isAmcPlus()) {
                callingNumberPreference.setSummary(ClientSettings.getCallingNumber());
                takeNumberPreference.setSummary(ClientSettings.getTakeNumber());
            }

            // The summary is looked up in R.array.log_level by the numeric level. The list value
            // is that same number as a string, so summary and selection agree.
            logLevelPreference.setSummary(SettingsStore.getArrayString(this, ClientSettings.getLogLevel(), R.array.log_level));
            logLevelPreference.setValue(String.valueOf(ClientSettings.getLogLevel()));

            // Summary and list value are both the size as a decimal string. For example, a size of
            // 60 gives "60" for each.
            jitterBufferPreference.setSummary(String.valueOf(ClientSettings.getJitterBufferSize()));
            anonymousCallPrefixPreference.setSummary(ClientSettings.getAnonymousCallPrefix());

            jitterBufferPreference.setValue(String.valueOf(ClientSettings.getJitterBufferSize()));

            clipLogPreference.setChecked(ClientSettings.isClipLogEnabled());

        } catch (Exception e) {
            AppUtils.logException(LOG_TAG, e);
        }
        
        return false;
    }

    @Override
    protected final int getPreferencesResource() {
        // Chosen by the same AppUtils.isAmcPlus() check that initScreen and hasChanges use for the
        // calling and take number rows.
        return AppUtils.isAmcPlus()?R.xml.amcplus_misc_settings:R.xml.misc_settings;
    }

    @Override
    protected final String getPrefsName() {
        return LOG_TAG;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        Logger.debug(LOG_TAG, "preference is onCreate");

        super.onCreate(icicle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // MENU_SEND_TRACE, equal to Menu.FIRST, serves as group, id and display order.
        // onOptionsItemSelected matches on the id.
        menu.add(MENU_SEND_TRACE, MENU_SEND_TRACE, MENU_SEND_TRACE, R.string.menu_sendTrace);
        menu.findItem(MENU_SEND_TRACE).setIcon(android.R.drawable.ic_menu_send);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean commandHandled = false;
        // Only the send-trace item is handled; any other id returns false.
        switch (item.getItemId()) {
        case MENU_SEND_TRACE:
            sendTrace();
            commandHandled = true;
            break;
        }
        return commandHandled;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean valueChanged = false;
        
        // Dirty is set up front and cleared in the final else for keys not handled below. That
        // branch returns false, which rejects the change, for example the audio separation box
        // while separation is forced.
        setDirty(true);    
        Logger.debug(LOG_TAG, "preference is changed");
        Logger.debug(LOG_TAG, preference.getKey());

        if (preference.getKey().equals(KEY_AUTOSTART)) {
            Boolean value = (Boolean) newValue;    
            Logger.debug(LOG_TAG, "settings_autostart preference is changed to "+value);
            saveBoolean(KEY_AUTOSTART, value);
        } 

        else if (preference.getKey().equals(KEY_PLUS_REPLACEMENT)) {
            // Text rows are saved as the string entered. The summary is redrawn afterwards from
            // ClientSettings by hasChanges.
            Logger.debug(LOG_TAG, "plus_replacement preference is changed to "+newValue.toString());

            String value = (String) newValue;    
            saveString(KEY_PLUS_REPLACEMENT, value);
        } 
        
        else if (preference.getKey().equals(KEY_MAX_NUMBER_LENGTH)) {
            Logger.debug(LOG_TAG, "max_number_length preference is changed to "+newValue.toString());

            String value = (String) newValue;    
            saveString(KEY_MAX_NUMBER_LENGTH, value);
        }
        
        else if (preference.getKey().equals(KEY_HTTPS_PORT)) {
            Logger.debug(LOG_TAG, "https_portlist preference is changed to "+newValue);
            String value = (String) newValue;
            saveString(KEY_HTTPS_PORT, value);
        }
        
        else if (preference.getKey().equals(KEY_OTA_URL)) {
            Logger.debug(LOG_TAG, "ota_urllist preference is changed to "+newValue);
            String value = (String) newValue;
            saveString(KEY_OTA_URL, value);
        }

        else if (preference.getKey().equals(KEY_OPERATOR_SUPPORT_DIALING)) {
            Logger.debug(LOG_TAG, "settings_operator_surpport_dialing preference is changed to "+newValue.toString());

            Boolean value = (Boolean) newValue;    
            Logger.debug(LOG_TAG, "settings_operator_surpport_dialing preference is changed to "+value);
            saveBoolean(KEY_OPERATOR_SUPPORT_DIALING, value);
        } 
        else if (preference.getKey().equals(KEY_AUDIO_SEPARATION) && !AppUtils.isAudioSeparationForced()) {
            Logger.debug(LOG_TAG, "audio_separationlist preference is changed to "+newValue);
            Boolean value = (Boolean) newValue;
            saveBoolean(KEY_AUDIO_SEPARATION, value);
        }

        else if (preference.getKey().equals(KEY_JITTER_BUFFER)) {
            Logger.debug(LOG_TAG, "settings_jitter_buffer preference is changed to "+newValue);
            String value = (String) newValue;
            saveString(KEY_JITTER_BUFFER, value);
        }

        else if (preference.getKey().equals(KEY_LOG_LEVEL)) {
            String value = (String) newValue;
            saveString(KEY_LOG_LEVEL, value);
            // Applies the new level to Logger straight away by reading it back from ClientSettings
            // after the save.
            Logger.setLogLevel(ClientSettings.getLogLevel());
        }
        
        else if (preference.getKey().equals(KEY_FEATURE_ACCESS_NUMBER)) {
            String value = (String) newValue;
            saveString(KEY_FEATURE_ACCESS_NUMBER, value);
        }

        else if (preference.getKey().equals(KEY_CALLING_NUMBER)) {
            // The calling and take numbers are stored through SettingsStore with the SipService
            // instance as context, not through saveString.
            SettingsStore.setCallingNumber(SipService.getInstance(), (String) newValue);
        }

        else if (preference.getKey().equals(KEY_TAKE_NUMBER)) {
            SettingsStore.setTakeNumber(SipService.getInstance(), (String) newValue);
        }
        
        else if (preference.getKey().equals(KEY_CUSTOMIZED_FEATURE_FILE)) {
            Logger.debug(LOG_TAG, "customized_feature_file preference is changed to "+newValue.toString());

            Boolean value = (Boolean) newValue;    
            Logger.debug(LOG_TAG, "customized_feature_file preference is changed to "+value);
            saveBoolean(KEY_CUSTOMIZED_FEATURE_FILE, value);  
            
            // Both pending flags are set before initFeatures runs, so that call already sees them.
            FeatureManager.reloadPending = true;
            FeatureManager.refreshPending = true;
            
            FeatureManager.initFeatures(getApplicationContext());
            
        }

        else if (preference.getKey().equals(KEY_ANONYMOUS_PREFIX)) {
            Logger.debug(LOG_TAG, "anonymous_call_prefixlist preference is changed to "+newValue);
            String value = (String) newValue;
            saveString(KEY_ANONYMOUS_PREFIX, value);
        }

        else if (preference.getKey().equals(KEY_CALL_REVERSE_ENABLED)) {
            Boolean value = (Boolean) newValue;
            Logger.debug(LOG_TAG, "call_reverse_enabled preference is changed to "+value);
            saveBoolean(KEY_CALL_REVERSE_ENABLED, value);            
        }
        
        else if (preference.getKey().equals(KEY_CLIP_LOG)) {
            Boolean value = (Boolean) newValue;    
            Logger.debug(LOG_TAG, "clip_log preference is changed to "+value);
            saveBoolean(KEY_CLIP_LOG, value);
        } else {
            setDirty(false);    
            return valueChanged;
        }
        
        // Every handled key reaches this point. hasChanges redraws all rows from ClientSettings,
        // and then the base class decides the returned result.
        hasChanges();
        valueChanged = super.onPreferenceChange(preference, newValue);
        return valueChanged;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Starts as handled. For text rows, the edit box is filled with the current ClientSettings
        // value, and some rows also get an input type.
        boolean clickHandled = true;
        if (preference.getKey().equals(KEY_AUTOSTART)) {
            Logger.debug(LOG_TAG, "settings_autostart preference is clicked");
        } 
        
        else if (preference.getKey().equals(KEY_HANDOVER_SETTINGS)) {
            // Handover and LCR rows each open their own activity. The handover row is gone from
            // the screen when AppUtils.isHandoverHidden().
            Intent intent = new Intent();
            Logger.debug(LOG_TAG, "handover_settings preference is clicked");
            intent.setClass(this, HandoverSettings.class);
            startActivity(intent);
        } else if (preference.getKey().equals(KEY_LCR_SETTINGS)) {
            Intent intent = new Intent();
            intent.setClass(this, LcrSettingsActivity.class);
            startActivity(intent);
        }
        
        else if (preference.getKey().equals(KEY_PLUS_REPLACEMENT)) {
            ((EditTextPreference)preference).getEditText().setText(ClientSettings.getPlusReplacement());
            ((EditTextPreference)preference).getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
        }
        
        else if (preference.getKey().equals(KEY_MAX_NUMBER_LENGTH)) {
            ((EditTextPreference)preference).getEditText().setText(ClientSettings.getMaxNumberLength());
        }
        
        else if (preference.getKey().equals(KEY_HTTPS_PORT)) {
            ((EditTextPreference)preference).getEditText().setText(ClientSettings.getHttpsPort());
        }
        
        else if (preference.getKey().equals(KEY_OTA_URL)) {
            ((EditTextPreference)preference).getEditText().setText(ClientSettings.getOtaUrl());
            ((EditTextPreference)preference).getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
        }

        else if (preference.getKey().equals(KEY_FEATURE_ACCESS_NUMBER)) {
            ((EditTextPreference)preference).getEditText().setText(ClientSettings.getFeatureAccessNumber());
        }

        else if (preference.getKey().equals(KEY_CALLING_NUMBER)) {
            ((EditTextPreference)preference).getEditText().setText(ClientSettings.getCallingNumber());
        }

        else if (preference.getKey().equals(KEY_ANONYMOUS_PREFIX)) {
            ((EditTextPreference)preference).getEditText().setText(ClientSettings.getAnonymousCallPrefix());
            ((EditTextPreference)preference).getEditText().setInputType(InputType.TYPE_CLASS_PHONE);
        } 

        else if (preference.getKey().equals(KEY_TAKE_NUMBER)) {
            ((EditTextPreference)preference).getEditText().setText(ClientSettings.getTakeNumber());
        }
        
        else {
            // Any other key is reported unhandled, for example the checkboxes other than autostart
            // and the two list rows.
            clickHandled = false;
        }

        return clickHandled;
    }
    
}
