/*
 * Top-level settings screen. It supplies the hooks of BaseSettingActivity, resolves its
 * preferences by key, and saves dial and network mode changes. A click on each group entry opens
 * that group's sub-screen activity. The options menu offers OTA download, factory reset and
 * battery-optimization actions. Each constructed screen registers itself as the static instance
 * that getSelf returns.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

/**
 * Displays the main client settings and opens the sub-screens for each group of settings.
 */
public class SettingsScreen extends BaseSettingActivity {

    /**
     * Each new screen replaces the static instance, so getSelf returns the most recently
     * constructed one; nothing here clears it.
     */
    public SettingsScreen() {
        super();
        instance = this;
    }

    /**
     * Set only when the network mode changes and returned by isReinitializeNeeded. Nothing here
     * resets it, so once set it stays true for this screen.
     */
    private boolean hasPendingChanges = false;

    // Keys used to refer to the elements of the UI. Must match the XML settings
    // file!
    public static final String PREF_KEY_SIP_SETTINGS = "settings_sip_settings";

    public static final String PREF_KEY_ENTERPRISE_NUMBERS = "settings_enterprise_numbers";

    public static final String PREF_KEY_NETWORK_SETTINGS = "settings_network_settings";

    public static final String PREF_KEY_DIAL_MODE = "settings_dial_mode";

    public static final String PREF_KEY_NETWORK_MODE = "settings_network_mode";

    public static final String PREF_KEY_MISC_SETTINGS = "settings_misc_settings";

    public static final String PREF_KEY_LICENSING_SETTINGS = "settings_licensing_settings";

    public static final String PREF_KEY_IM = "settings_im";
    
    public static final String PREF_KEY_ABOUT_INFO = "settings_about_info";

    private Preference enterpriseNumbersPref;

    private ListPreference networkModePref;

    private Preference sipSettingsPref;

    private Preference networkSettingsPref;

    private ListPreference dialModePref;

    private Preference miscSettingsPref;

    private Preference licensingSettingsPref;
    
    private Preference aboutInfoPref;

    private Preference imSettingsPref;

    // Unique static references to this screen object
    private static SettingsScreen instance = null;

    private static final String LOG_TAG = "SettingsScreen";

    public static SettingsScreen getSelf() {
        return instance;
    }

    /**
     * Menu item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected; they must
     * stay distinct.
     */
    private static final int MENU_FACTORY_RESET = 1;

    private static final int MENU_OTA_DOWNLOAD = 2;

    private static final int MENU_BATTERY_OPTIMIZATION = 3;

    private void isTestMode() {
        new FactoryReset(this).showFactoryResetDialog();
    }

    /**
     * Acts on whichever screen was constructed last, as returned by getSelf.
     */
    private static void startOtaDownload() {
        AppUtils.startOtaDownload(SettingsScreen.getSelf(), false);
    }

    /**
     * Asks for the exemption only while the device still needs it; otherwise a toast reports it is
     * already granted. Any exception is logged.
     */
    private void configureBatteryOptimization() {
        try {
            if (AppUtils.needsBatteryOptimizationExemption(this)) {
                AppUtils.requestBatteryOptimizationIgnore(this);
            } else {
                AppUtils.showToast(this, R.string.battery_optimizations_ignored_already_toast);
            }
        } catch (Exception e) {
            AppUtils.logException(LOG_TAG, "Exception when trying to configure battery optimization: ", e);
        }
    }

    @Override
    protected final void initScreen() {
        // All lookups share one try block, so an exception leaves every later field unassigned.
        try {
            enterpriseNumbersPref       = findGenericPreference(PREF_KEY_ENTERPRISE_NUMBERS);
            networkModePref             = findListPreference(PREF_KEY_NETWORK_MODE);
            sipSettingsPref             = findGenericPreference(PREF_KEY_SIP_SETTINGS);
            networkSettingsPref         = findGenericPreference(PREF_KEY_NETWORK_SETTINGS);
            dialModePref                = findListPreference(PREF_KEY_DIAL_MODE);
            miscSettingsPref            = findGenericPreference(PREF_KEY_MISC_SETTINGS);
            licensingSettingsPref       = findGenericPreference(PREF_KEY_LICENSING_SETTINGS);
            aboutInfoPref               = findGenericPreference(PREF_KEY_ABOUT_INFO);
            AppUtils.trace();
            imSettingsPref              = findGenericPreference(PREF_KEY_IM);
        } catch (Exception ex) {
            AppUtils.logException(LOG_TAG, ex);
        }
    }

    @Override
    protected final void initPreferences() {
        // Base setup runs first, then hasChanges copies the stored modes onto the two list
        // preferences; any error is logged.
        super.initPreferences();
        try {
            hasChanges();
        } catch (Exception ex) {
            AppUtils.logException(LOG_TAG, ex);
        }
    }

    @Override
    protected final boolean hasChanges() {
        // The stored mode number becomes a label from the array for the summary and, as a string,
        // the list value; for example, dial mode 1 selects the entry whose value is "1".
        dialModePref.setSummary(SettingsStore.getArrayString(this, ClientSettings.getDialMode(), R.array.dial_modes));
        dialModePref.setValue(String.valueOf(ClientSettings.getDialMode()));
        networkModePref.setSummary(SettingsStore.getArrayString(this, ClientSettings.getNetworkMode(), R.array.network_modes));
        networkModePref.setValue(String.valueOf(ClientSettings.getNetworkMode()));
        // Always false here; changes that need a rebuild are tracked through hasPendingChanges
        // instead.
        return false;
    }

    @Override
    protected final boolean isReinitializeNeeded() {
        return hasPendingChanges;
    }

    @Override
    protected final int getPreferencesResource() {
        return R.xml.settings_screen;
    }

    @Override
    protected final String getPrefsName() {
        return "MainSettings";
    }

    @Override
    protected void onCreate(Bundle icicle) {
        Logger.info(LOG_TAG, "preference is onCreate");
        super.onCreate(icicle);
        // Looked up after super.onCreate. On multi-SIM or dual-mode devices the network entry gets
        // a different summary, and a missing preference is skipped.
        Preference gprsSettings = findPreference("settings_network_settings");
        if ((AppUtils.isMultiSimDevice() || AppUtils.isDualModeDevice()) && gprsSettings != null) {
            gprsSettings.setSummary(R.string.dual_mode_settings_gprs_settings);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_OTA_DOWNLOAD, 0, R.string.menu_ota_download);
        MenuItem down = menu.findItem(MENU_OTA_DOWNLOAD);
        down.setIcon(android.R.drawable.ic_menu_upload);
        menu.add(0, MENU_FACTORY_RESET, 0, R.string.menu_factory_reset);
        MenuItem rev = menu.findItem(MENU_FACTORY_RESET);
        rev.setIcon(android.R.drawable.ic_menu_revert);
        // The battery item is only added where doze is supported, so elsewhere its id never
        // reaches onOptionsItemSelected.
        if (AppUtils.isDozeSupported())
            menu.add(0, MENU_BATTERY_OPTIMIZATION, 0, R.string.system_battery_optimization);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the three known ids; unknown ids return false so that other handlers can
        // process them.
        boolean result = true;
        switch (item.getItemId()) {
            case MENU_FACTORY_RESET:
                new FactoryReset(this).showFactoryResetDialog();
                break;
            case MENU_OTA_DOWNLOAD:
                // Passes the static instance, meaning the last constructed screen.
                AppUtils.startOtaDownload(instance, false);
                break;
            case MENU_BATTERY_OPTIMIZATION:
                // Same logic as configureBatteryOptimization: request the exemption if it is
                // needed, otherwise show a toast.
                try {
                if (AppUtils.needsBatteryOptimizationExemption(this)) {
                    AppUtils.requestBatteryOptimizationIgnore(this);
                } else {
                    AppUtils.showToast(this, R.string.battery_optimizations_ignored_already_toast);
                }
                } catch(Exception e) {
                    AppUtils.logException(LOG_TAG, "Exception when trying to configure battery optimization: ", e);
                }
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Logger.debug(LOG_TAG, "onPreferenceChange");
        // Marked dirty up front, then reset to clean in the last branch for keys this screen does
        // not save.
        setDirty(true);
        Logger.info(LOG_TAG, "preference is changed");
        Logger.info(LOG_TAG, preference.getKey());
        if (preference.getKey().equals(PREF_KEY_NETWORK_MODE)) {
            Logger.info(LOG_TAG, "settings_network_mode preference is changed to " + newValue.toString());
            AppUtils.trace();
            // List preferences deliver their new value as a String, hence the cast.
            saveString(PREF_KEY_NETWORK_MODE, (String) newValue);
            // Only a network mode change flags the screen for reinitialization.
            hasPendingChanges = true;
        } else if (preference.getKey().equals(PREF_KEY_DIAL_MODE)) {
            Logger.info(LOG_TAG, "settings_dial_mode preference is changed to " + newValue.toString());
            saveString(PREF_KEY_DIAL_MODE, (String) newValue);
        } else {
            setDirty(false);
        }
        // Summaries are refreshed from the stored settings before the base class handles the
        // change.
        hasChanges();
        return super.onPreferenceChange(preference, newValue);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // One intent is reused for whichever sub-screen the key selects.
        Intent intent = new Intent();
        String prefKey = preference.getKey();
        Logger.warn(LOG_TAG, "onPreferenceClick: " + prefKey);
        try {
            if (prefKey.equals(PREF_KEY_ENTERPRISE_NUMBERS)) {
                intent.setClass(this, FMCNumberSettings.class);
                startActivity(intent);
            } else if (prefKey.equals(PREF_KEY_SIP_SETTINGS)) {
                intent.setClass(this, SipSettingsActivity.class);
                startActivity(intent);
            } else if (prefKey.equals(PREF_KEY_NETWORK_SETTINGS)) {
                intent.setClass(this, NetworkSettings.class);
                startActivity(intent);
            } else if (prefKey.equals(PREF_KEY_DIAL_MODE)) {
                // Dial and network mode are list preferences with their own choice dialog, so
                // clicks on them are only logged.
                Logger.info(LOG_TAG, "settings_dial_mode preference is clicked");
            } else if (prefKey.equals(PREF_KEY_NETWORK_MODE)) {
                Logger.info(LOG_TAG, "settings_network_mode preference is clicked ");
            } else if (prefKey.equals(PREF_KEY_MISC_SETTINGS)) {
                Logger.info(LOG_TAG, "settings_misc_settings preference is clicked");
                intent.setClass(this, MiscSettings.class);
                startActivity(intent);
            } else if (prefKey.equals(PREF_KEY_LICENSING_SETTINGS)) {
                intent.setClass(this, LicensingSettings.class);
                startActivity(intent);
            } else if (prefKey.equals(PREF_KEY_ABOUT_INFO)) {
                intent.setClass(this, AboutInfo.class);
                startActivity(intent);
            } else if (prefKey.equals(PREF_KEY_IM)) {
                intent.setClass(this, IMSettings.class);
                startActivity(intent);
            }
        } catch (Exception ex) {
            // A failure to start an activity is logged, and the click still returns false.
            AppUtils.logException(LOG_TAG, ex);
        }
        // Always false, whichever key was clicked.
        return false;
    }

}
