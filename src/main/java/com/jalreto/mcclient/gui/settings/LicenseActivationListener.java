/*
 * Handles the result of a license activation for LicensingSettings. On success it shows the
 * pending key from the activation controller and an already-activated summary, saves the key under
 * "license_key" and marks the settings dirty.
 */
package com.jalreto.mcclient.gui.settings;

import com.jalreto.mcclient.gui.ActivationListener;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;

final class LicenseActivationListener implements ActivationListener {

    final LicensingSettings settings;

    LicenseActivationListener(LicensingSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onActivationResult(boolean result) {
        Logger.debug("LicensingSettings", "result" + result);
        // On failure nothing is saved, and only the rebuild below runs.
        if (result) {
            settings.findPreference("license_key").setSummary(settings.activationController.getPendingKey());
            settings.findPreference("expire").setSummary(R.string.already_activated);
            settings.saveString("license_key", settings.activationController.getPendingKey());
            settings.setDirty(Boolean.valueOf(true));
        }
        // The screen is rebuilt in both cases, success or failure; this also recomputes whether
        // the client is registered.
        settings.initPreferences();
    }
}
