/*
 * Base for preference screens backed by one named SharedPreferences file. onCreate loads the
 * subclass's preference XML, runs the subclass's initScreen, and only then opens the preferences
 * file and editor. Subclasses look up preferences through the find helpers. Each helper compares
 * the setting's restriction level with the current access level: it wires this activity as the
 * change and click listener or removes the preference from the screen. Pressing back asks the SIP
 * service to re-register when the subclass reports that it is needed.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.jalreto.mcclient.gui.SipServiceWrapper;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

/**
 * Base class that facilitates access to shared preferences.
 */
public abstract class BaseSettingActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	// local logger
	private final String TAG = "BaseSettingActivity";

	/**
	 * prefs and prefsEditor stay null until initPreferences runs, and onCreate calls that after
	 * initScreen, so initScreen cannot use them.
	 */
	public SharedPreferences prefs;

    public SharedPreferences.Editor prefsEditor;
	
	

	private BaseSettingActivity getSelf() { return this; }

	private static boolean isTestMode() { return false; }

	protected abstract void initScreen();
	
	private void attachScreenListeners(String prefScreen) {
	    PreferenceScreen screen = (PreferenceScreen) findPreference(prefScreen);
	    screen.setOnPreferenceChangeListener(this);
	    screen.setOnPreferenceClickListener(this);		
	}

	protected boolean dirty = false;

	protected final void setDirty(Boolean b) {
		dirty = b;
	}

	/**
	 * Each save commits at once, writing to storage synchronously before returning, so values
	 * persist even if the activity is then killed.
	 */
	public final void saveBoolean(String key, Boolean value) {
		prefsEditor.putBoolean(key, value);
		prefsEditor.commit();
	}

	public final void saveString(String key, String value) {
		prefsEditor.putString(key, value);
		prefsEditor.commit();
	}
	
	protected final ListPreference findListPreference(String key) {
      ListPreference p = (ListPreference) findPreference(key);

      // A preference stays only when its restriction is at most the current access level. For
      // example, restriction 2 with access 1 removes it from the screen, and the removed object is
      // still returned.
      int restriction = SettingsAccess.getSettingRestriction(this, key);
      int access = SettingsAccess.getAccessLevel(this);
      if (restriction <= access) {
          p.setOnPreferenceChangeListener(this);
          p.setOnPreferenceClickListener(this);
      } else {
          this.getPreferenceScreen().removePreference(p);
      }
      return p;
	}

    protected void initPreferences() {
       	Logger.info("BaseSettingActivity", "::::initPreferences::::");
        String sharedPref = this.getPrefsName();
       	Logger.info("BaseSettingActivity", "getSharedPrefXMLName: "+sharedPref);
        // The file name comes from the subclass, and MODE_PRIVATE limits it to this app.
        this.prefs = this.getSharedPreferences(this.getPrefsName(), Context.MODE_PRIVATE);   
    	// One editor is kept and reused by every saveBoolean and saveString call.
    	this.prefsEditor = this.prefs.edit();    	
    }

    protected final EditTextPreference findEditPreference(String key) {
    	EditTextPreference p = (EditTextPreference) findPreference(key);
    	// Only this helper checks for a missing key: it returns null without touching the access
    	// levels. The other find helpers expect the key to exist.
    	if (p!=null) {
    		int restriction = SettingsAccess.getSettingRestriction(this, key);
    		int access = SettingsAccess.getAccessLevel(this);
    		if (restriction <= access) {
    			p.setOnPreferenceChangeListener(this);
    			p.setOnPreferenceClickListener(this);
    		} else {
        	    this.getPreferenceScreen().removePreference(p);
    		}
    	}
    	return p;
    }

	protected abstract boolean hasChanges();

    protected final CheckBoxPreference findCheckBoxPreference(String key) {
       CheckBoxPreference p = (CheckBoxPreference) findPreference(key);
       int restriction = SettingsAccess.getSettingRestriction(this, key);
       int access = SettingsAccess.getAccessLevel(this);
       if (restriction <= access) {
           p.setOnPreferenceChangeListener(this);
           p.setOnPreferenceClickListener(this);
       } else {
           this.getPreferenceScreen().removePreference(p);
       }
       return p;
    }


	protected abstract int getPreferencesResource();

    protected boolean isReinitializeNeeded() { return false; }
    
    protected final Preference findGenericPreference(String key) {
       Preference p = findPreference(key);
       if (SettingsAccess.getSettingRestriction(this, key) <= SettingsAccess.getAccessLevel(this)) {
           p.setOnPreferenceChangeListener(this);
           p.setOnPreferenceClickListener(this);
       } else {
           this.getPreferenceScreen().removePreference(p);
       }
       return p;
    }

	protected abstract String getPrefsName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // A failure to load the XML is logged, and setup continues with initScreen and
        // initPreferences anyway.
        try {
            // Load a preferences resource based on our argument
            addPreferencesFromResource(getPreferencesResource());	
        } catch (Exception e) {
             AppUtils.logException(TAG, e);
        }

		// needed for inherited classes
		initScreen();
		initPreferences();		
     }
 
     @Override

     public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

			Logger.info(TAG, "KeyEvent.KEYCODE_BACK; save config;");
            SipServiceWrapper service;
            try {
                service = SipServiceWrapper.getInstance();

                // A failure to get the service or to re-register is logged, so the back key is
                // still passed on to the superclass and the screen closes.
                boolean needReinitializeServer = isReinitializeNeeded();
                if(needReinitializeServer){
			    	Logger.info(TAG, "isReinitializeServerNeeded()");
                    service.reregister();
                }
            } catch (Exception e) {
            	AppUtils.logException(TAG, e);
            }

        }

        return super.onKeyDown(keyCode, event);
     }
 
	/**
	 * React to changes in the preferences. This holds true for all preference
	 * elements.
	 */
	 @Override
	 public boolean onPreferenceChange(Preference preference, Object newValue) {
		Logger.verbose(TAG, "onPreferenceChange");
		// Returning true lets every new value be stored. Subclasses override this to veto or
		// react.
		return true;
	 }
 
     @Override
     public boolean onPreferenceClick(Preference preference) {
		Logger.verbose(TAG, "onPreferenceClick");
        // Returning false leaves the click to the default preference handling, such as opening an
        // edit dialog.
        return false;
     }
	

    @Override
    protected void onStop() {
    	super.onStop();
		Logger.verbose(TAG, "onStop(): "+this.prefs.toString());
    }

	
}
