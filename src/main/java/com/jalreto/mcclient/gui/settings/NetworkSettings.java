/*
 * Backs the network settings screen, which has one list row: the cellular mode. hasChanges shows
 * the mode from ClientSettings as the list value, with a summary looked up in
 * R.array.gprs_settings. onPreferenceChange stores a new mode and may unregister from the service
 * when the mode becomes 0. It also sets the flag that isReinitializeNeeded reports.
 */
package com.jalreto.mcclient.gui.settings;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.SipServiceWrapper;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.sip.NetworkMonitor;
import com.jalreto.util.AppUtils;

/**
 * Class to manage the layout and interactions of the network setting
 * screen.
 */
public class NetworkSettings extends BaseSettingActivity {

    // the tag for the log messages
    public static final String LOG_TAG = "NetworkSettings";

    public static final String KEY_CELLULAR_SETTINGS = "settings_cellular_settings";
    
    private ListPreference cellularPreference;
    /**
     * Set when a new cellular mode is stored and reported by isReinitializeNeeded. It is cleared
     * again only when switching to 0 unregisters the client here.
     */
    private boolean cellularSettingChanged = false;

    // initialize and set up the screen
    @Override
    protected final void initScreen() {
        cellularPreference = findListPreference(KEY_CELLULAR_SETTINGS);
    }

    @Override
    protected final void initPreferences() {
        super.initPreferences();
        hasChanges();
    }

    @Override
    protected final boolean hasChanges() {

        try { 
            // A failure is only logged; summary and value are then left as they were.
            cellularPreference.setSummary(SettingsStore.getArrayString(this, ClientSettings.getCellularMode(), R.array.gprs_settings));
            cellularPreference.setValue(String.valueOf(ClientSettings.getCellularMode()));

        } catch (Exception e) {
            AppUtils.logException(LOG_TAG, e);
        }
        
        return false;
    }

    @Override
    protected final boolean isReinitializeNeeded() {
        return cellularSettingChanged;
    }
    
    @Override
    protected final int getPreferencesResource() {
        return R.xml.network_settings;
    }

    @Override
    protected final String getPrefsName() {
        return LOG_TAG;
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        Logger.debug(LOG_TAG, "preference is onCreate");

        super.onCreate(icicle);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean valueChanged = false;
        
        setDirty(true);    
        Logger.debug(LOG_TAG, "preference is changed");
        Logger.debug(LOG_TAG, preference.getKey());

        if (preference.getKey().equals(KEY_CELLULAR_SETTINGS)) {
            Logger.debug(LOG_TAG, "settings_cellular_settings preference is changed to "+newValue.toString());

            // A value that does not parse as an integer falls back to 2. For example, "0" gives 0
            // and "abc" gives 2.
            int value = 2;
            try {
                value = Integer.valueOf((String) newValue);
            } catch (NumberFormatException nfe) {
                value = 2;
            }
            SettingsStore.setCellularSettings(this, value);
            cellularSettingChanged = true;
            // With mode 0, the client is unregistered only when getRegistrationMode() is not 0 and
            // Wi-Fi is not connected. The other two branches only log.
            if (value == 0) {
                Logger.info(LOG_TAG, "settings_cellular_settings changed to off; dereg.");
                try {
                    SipServiceWrapper singleton = SipServiceWrapper.getInstance();
                    if (singleton.getService().getRegistrationMode() != 0 && !NetworkMonitor.isWifiConnected()) {
                        Logger.info(LOG_TAG, "no wifi && client was registered; dereg.");
                        singleton.getService().unregister();
                        cellularSettingChanged = false;
                    } else if (NetworkMonitor.isWifiConnected()) {
                        Logger.info(LOG_TAG, "wifi connected; no need to dereg.");
                    } else if (singleton.getService().getRegistrationMode() == 0) {
                        Logger.info(LOG_TAG, "client was not registered before; no need to dereg.");
                    }
                } catch (Exception e) {
                    AppUtils.logException(LOG_TAG, e);
                }
            }
            hasChanges();
            
            valueChanged = super.onPreferenceChange(preference, newValue);
            return valueChanged;
        } 
        else {
            // Any other key is rejected by returning false after the dirty flag is cleared.
            setDirty(false);    
            return valueChanged;
        }


    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // No row here reacts to clicks; every click returns false.
        boolean clickHandled = false;

        return clickHandled;
    }
}
