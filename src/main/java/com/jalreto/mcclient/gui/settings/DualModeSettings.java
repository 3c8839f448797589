/*
 * Shows the dual-mode preference screen from XML, and a click on the handover entry opens
 * HandoverSettings.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.jalreto.mcclient.gui.R;

public class DualModeSettings extends SherlockPreferenceActivity {

	private static final String HANDOVER_KEY = "handover_settings";

	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        this.addPreferencesFromResource(R.layout.dual_mode_settings_preferences);
    }
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        Intent i = new Intent();
        // The key is compared through getKey(), so a clicked preference without a key throws a
        // NullPointerException here.
        if (preference.getKey().equals(HANDOVER_KEY)) {
            i.setClass(this, HandoverSettings.class);
            this.startActivity(i);
         }

        // Returning false lets the framework also handle the click normally, even after the
        // handover screen has been started.
        return false;
    }

}
