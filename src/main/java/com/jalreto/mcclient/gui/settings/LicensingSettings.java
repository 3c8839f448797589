/*
 * Shows the app's licensing state as a preference screen: install date, device id, license key and
 * expiry, and the server-based licensing checkbox. initScreen binds the five rows by key.
 * initPreferences fills their summaries from stored values and the service's activation state, and
 * sets the registered flag. onPreferenceClick reads that flag to decide whether tapping the
 * license key opens key entry. An open ActivationDialog is carried across a configuration change:
 * onRetainNonConfigurationInstance hands over its snapshot, and onCreate rebuilds the dialog from
 * it.
 */
package com.jalreto.mcclient.gui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.jalreto.mcclient.gui.ActivationDialog;
import com.jalreto.mcclient.gui.ActivationListener;
import com.jalreto.mcclient.gui.ActivationSnapshot;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.SipServiceWrapper;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Class to manage the layout and interactions of the license setting
 * screen.
 */
public class LicensingSettings extends BaseSettingActivity {

    // the tag for the log messages
    public static final String LOG_TAG = "LicensingSettings";

    /**
     * Preference keys for this screen's rows. Every key except KEY_IMEI also names a stored value
     * that initPreferences reads from prefs.
     */
    public static final String KEY_INSTALL = "install";
    public static final String KEY_IMEI = "imei";
    public static final String KEY_EXPIRE = "expire";
    public static final String KEY_LICENSE_KEY = "license_key";
    public static final String KEY_SERVER_BASED_LICENSING = "server_based_licensing";
    
    /**
     * Bound in initScreen. The rest of the class looks rows up again with findPreference or uses
     * the preference passed in, not these fields.
     */
    Preference installPreference;
    Preference imeiPreference;
    Preference expirePreference;
    Preference licenseKeyPreference;
    Preference serverBasedLicensingPreference;
    
    /**
     * True only when activation is not needed and a non-empty license key is stored. It is set in
     * initPreferences and decides in onPreferenceClick whether key entry may start.
     */
    private boolean registered = false;
    
    /** 
     * The activation controller which controls user interaction for 
     * license actication 
     */
    ActivationDialog activationController = null;
    
    /** The controller listener */
    private final ActivationListener activationListener = new LicenseActivationListener(this);    
    
    // initialize and set up the screen
    @Override
    protected final void initScreen() {
        installPreference = findGenericPreference(KEY_INSTALL);
        imeiPreference = findGenericPreference(KEY_IMEI);
        expirePreference = findGenericPreference(KEY_EXPIRE);
        licenseKeyPreference = findGenericPreference(KEY_LICENSE_KEY);
        serverBasedLicensingPreference = findGenericPreference(KEY_SERVER_BASED_LICENSING);
    }

    @Override
    protected final void initPreferences() {
        super.initPreferences();

        try { 

            // Three cases. When AppUtils.isAmcPlus(), the flag is stored as false and the box is
            // locked. If the flag is already true, the box shows it and is locked, so it cannot be
            // unticked here. If it is false and SipService.serverBasedAllowed is set, it is stored
            // as false and locked. Otherwise the box stays editable.
            if(AppUtils.isAmcPlus()) {
                saveBoolean(KEY_SERVER_BASED_LICENSING, false);
                ((CheckBoxPreference) findPreference(KEY_SERVER_BASED_LICENSING)).setChecked(prefs.getBoolean(KEY_SERVER_BASED_LICENSING, false));
                findPreference(KEY_SERVER_BASED_LICENSING).setEnabled(false);
            } else { 
                if(prefs.getBoolean(KEY_SERVER_BASED_LICENSING, false)) {
                    ((CheckBoxPreference) findPreference(KEY_SERVER_BASED_LICENSING)).setChecked(prefs.getBoolean(KEY_SERVER_BASED_LICENSING, false));
                    findPreference(KEY_SERVER_BASED_LICENSING).setEnabled(false);
                } else {
                    if (SipService.serverBasedAllowed) {
                        saveBoolean(KEY_SERVER_BASED_LICENSING, false);
                        ((CheckBoxPreference) findPreference(KEY_SERVER_BASED_LICENSING)).setChecked(prefs.getBoolean(KEY_SERVER_BASED_LICENSING, false));
                        findPreference(KEY_SERVER_BASED_LICENSING).setEnabled(false);
                    }
                }
            }
            
            // Any exception from here on, such as a stored value that does not parse as a number,
            // is caught below and leaves the remaining summaries unset.
            // The device id the license key is derived from; null where the system keeps it.
            Preference imeiSummary = findPreference(KEY_IMEI);
            imeiSummary.setSummary(AppUtils.getDeviceId());

            // Show the install time if it is known.
            long startTime = Long.parseLong(prefs.getString(KEY_INSTALL,"-1"));
            // A missing install value defaults to "-1", so a summary is only set for a stored
            // positive time, read as milliseconds since the epoch.
            if (startTime > 0) {                    
                DateFormat df = android.text.format.DateFormat.getMediumDateFormat(this);
                Preference start = findPreference(KEY_INSTALL);
                start.setSummary(df.format(new Date(startTime)));
            }
            
            // Read the license key from the preferences.
            String licenseKey = prefs.getString(KEY_LICENSE_KEY,"");
            Logger.info(LOG_TAG, "licenseKey: "+licenseKey);

            boolean isActivationNeeded = false;
            // With no SipServiceWrapper instance the check is skipped and isActivationNeeded stays
            // false, so registered then depends only on the stored key.
            if (SipServiceWrapper.getInstance() != null){

                isActivationNeeded = SipServiceWrapper.getInstance().isActivationNeeded2();
                Logger.info(LOG_TAG, "isActivationNeeded: "+isActivationNeeded);
            }
            // For example, activation not needed and a stored key "ABC" give true. An empty or
            // absent key, which defaults to "", gives false whatever the service reports.
            registered = (isActivationNeeded==false && licenseKey!=null && !licenseKey.equals(""));
            Logger.info(LOG_TAG, "mRegistered: "+registered);

            // The flag is read through SettingsStore under "LicensingSettings", the same string
            // getPrefsName returns. When it or registered is set, expiry shows as already
            // activated, and the key itself is shown unless AppUtils.isAmcPlus().
            if (registered || SettingsStore.getBooleanValue(SipService.getContext(),"LicensingSettings","server_based_licensing") )
            {
                findPreference(KEY_EXPIRE).setSummary(R.string.already_activated);
                if (!AppUtils.isAmcPlus()) {
                    Preference licensePref = findPreference(KEY_LICENSE_KEY);
                    licensePref.setSummary(licenseKey);
                }
            } else
            {			

                // Remaining valid time stored in the preferences.
                long validTime = Long.parseLong(prefs.getString(KEY_EXPIRE,"-1"));

                // We need an expiry timestamp.
                if (validTime>0) {                    
                    // The stored value is a remaining duration, not a date, so the shown expiry is
                    // now plus that many milliseconds. For example, 86400000 shows tomorrow's
                    // date, recomputed on each visit.
                    long expire = validTime + System.currentTimeMillis();   
                    DateFormat df = android.text.format.DateFormat.getMediumDateFormat(this);
                    Preference expr = findPreference(KEY_EXPIRE);
                    expr.setSummary(df.format(new Date(expire)));
                } else {
                    // Zero, a negative value or the "-1" default all show the literal text
                    // "Expired".
                    Preference expr = findPreference(KEY_EXPIRE);
                    expr.setSummary("Expired");
                }
            }

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    @Override
    protected final boolean hasChanges(){
        
        // Only resyncs the checkbox with the stored server-based flag. It reports no pending
        // changes and returns false in every case.
        CheckBoxPreference serverBasedLicensingCb = (CheckBoxPreference) findPreference(KEY_SERVER_BASED_LICENSING);
        serverBasedLicensingCb.setChecked(prefs.getBoolean(KEY_SERVER_BASED_LICENSING, false));
        
        return false;
    }

    @Override
    protected final int getPreferencesResource() {
        return R.xml.licensing_settings;
    }

    @Override
    protected final String getPrefsName() {
        return LOG_TAG;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A non-null snapshot means an ActivationDialog was open in the instance torn down by a
        // configuration change. A new dialog is built with the same listener, and its state is
        // restored before refresh.
        ActivationSnapshot snapshot = (ActivationSnapshot)getLastNonConfigurationInstance();
        if (snapshot != null) {
            activationController= new ActivationDialog(this, activationListener);
            Logger.debug(LOG_TAG, "preference is onCreate4");
            activationController.restoreState(snapshot);
            activationController.refresh();          
        }
        Logger.debug(LOG_TAG, "preference is onCreate5");
    }

    @Override
    protected void onDestroy() {
        // Closes any open activation dialog before the activity goes away. For a configuration
        // change, its state has already been captured in onRetainNonConfigurationInstance.
        if (activationController!= null) {
            activationController.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean valueChanged = false;
        
        // The screen is marked dirty first and cleared again for any other key. The server-based
        // flag is the only value this screen saves, and the other keys return false.
        setDirty(true);

        Logger.debug(LOG_TAG, "preference is changed");
        Logger.debug(LOG_TAG, preference.getKey());

        if (preference.getKey().equals(KEY_SERVER_BASED_LICENSING)) {
            Boolean value = (Boolean) newValue;    
            Logger.debug(LOG_TAG, "server_based_licensing preference is changed to "+value);
            saveBoolean(KEY_SERVER_BASED_LICENSING, value);

            // Here hasChanges just syncs the checkbox with the value just saved. The base class
            // result is what gets returned.
            hasChanges();
            valueChanged = super.onPreferenceChange(preference, newValue);
        }  else {
            setDirty(false);
        }
        
        return valueChanged;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean clickHandled = false;
        
        // A tap on the license key is always reported as handled, but the key-entry dialog opens
        // only while registered is false. Its listener is attached after construction.
        if (preference.getKey().equals(KEY_LICENSE_KEY)) {
            if (!registered) {
                activationController = new ActivationDialog(this, null);
                activationController.setListener(activationListener);
                activationController.startKeyEntry();
            }
            clickHandled = true;
        }
        
        return clickHandled;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        Object retainObject = null;

        // Null when no dialog was ever created. onCreate then finds no snapshot and skips the
        // restore.
        if (activationController != null) {
            ActivationSnapshot snapshot = activationController.saveState();
            retainObject = snapshot;
        }
        
        return retainObject;
    }
}
