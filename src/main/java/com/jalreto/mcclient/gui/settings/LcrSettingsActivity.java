/*
 * Edits the LCR settings: an enable checkbox plus a server host, a port and a download interval,
 * all three stored as strings. Each commit goes through onPreferenceChange, which saves the value
 * and then has hasChanges redraw the checkbox and summaries from ClientSettings. Turning LCR on
 * also starts an asynchronous table download through LcrTable. Clicking a text field preloads its
 * edit box with the current value.
 */
package com.jalreto.mcclient.gui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.InputType;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.LcrTable;

public class LcrSettingsActivity extends BaseSettingActivity {

  public static final String TAG = "LcrSettingsActivity";

  // The user-facing key names must match those in preferences xml.
  public static final String KEY_LCR_ENABLED = "lcr_enabled";
  public static final String KEY_LCR_SERVER_HOST = "lcr_server_host";
  public static final String KEY_LCR_SERVER_PORT = "lcr_server_port";
  public static final String KEY_LCR_DOWNLOAD_INTERVAL = "lcr_download_interval";
  public static final String KEY_LCR_DOWNLOAD_SUCCEED = "lcr_download_succeed";
  public static final String KEY_LCR_DOWNLOAD_URL = "lcr_download_url";

  private CheckBoxPreference lcrEnabledPref;
  private EditTextPreference serverHostPref;
  private EditTextPreference serverPortPref;
  private EditTextPreference downloadIntervalPref;

  // Overrides from BaseSettingActivity
  @Override
  protected final void initScreen() {
    // All four fields must be set before hasChanges runs, because it calls a method on each of
    // them.
    lcrEnabledPref = findCheckBoxPreference(KEY_LCR_ENABLED);
    serverHostPref = findEditPreference(KEY_LCR_SERVER_HOST);
    serverPortPref = findEditPreference(KEY_LCR_SERVER_PORT);
    downloadIntervalPref = findEditPreference(KEY_LCR_DOWNLOAD_INTERVAL);
  }

  /**
   * Loads the current values into the settings summaries.
   */
  @Override
  protected final void initPreferences() {
    // There is no try/catch here, so an exception while filling the summaries propagates out of
    // setup.
    super.initPreferences();
    hasChanges();
  }

  /**
   * Sets the summary text for the current values and the state of the LCR checkbox.
   */
  @Override
  protected final boolean hasChanges() {
    lcrEnabledPref.setChecked(ClientSettings.isLcrEnabled());
    serverHostPref.setSummary(ClientSettings.getLcrServerHost());
    // The port and the interval are shown exactly as the strings ClientSettings returns.
    serverPortPref.setSummary(ClientSettings.getLcrServerPort());
    downloadIntervalPref.setSummary(ClientSettings.getLcrDownloadInterval());
    return false;
  }

  // Overrides from BaseSettingActivity
  @Override
  protected final int getPreferencesResource() {
    return R.xml.lcr_settings;
  }

  /**
   * Returns the name of the settings file.
   */
  @Override
  protected final String getPrefsName() {
    // This differs from TAG, so the name given to the base class is "LcrSettings".
    return "LcrSettings";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.info(TAG, "preference is onCreate");
    super.onCreate(savedInstanceState);
  }

  /**
   * Listens for changes to field values.
   *  When a field value is updated, store it and update the summary text.
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    setDirty(true);
    Logger.info(TAG, "preference is changed");
    Logger.info(TAG, preference.getKey());

    if (preference.getKey().equals(KEY_LCR_ENABLED)) {
      Boolean data = (Boolean)newValue;
      Logger.info(TAG, KEY_LCR_ENABLED + " preference is changed to " + data);
      saveBoolean(KEY_LCR_ENABLED, data);
      // A download starts only when the new value is true, and turning LCR off starts nothing. The
      // download runs asynchronously, so this handler does not wait for it.
      if(data) {
        LcrTable.downloadLcrAsync(this, true);
      }
    } else if (preference.getKey().equals(KEY_LCR_SERVER_HOST)) {
      String data = (String)newValue;
      saveString(KEY_LCR_SERVER_HOST, data);
    } else if (preference.getKey().equals(KEY_LCR_SERVER_PORT)) {
      String data = (String)newValue;
      // The port is saved as entered, with no check that it is numeric.
      saveString(KEY_LCR_SERVER_PORT, data);
    } else if (preference.getKey().equals(KEY_LCR_DOWNLOAD_INTERVAL)) {
      String data = (String)newValue;
      saveString(KEY_LCR_DOWNLOAD_INTERVAL, data);
    } else {
      // Unknown keys undo the dirty flag and reject the change.
      setDirty(false);
      return false;
    }

    hasChanges();
    return super.onPreferenceChange(preference, newValue);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // Only the host field gets an explicit text input type; the port and the interval only receive
    // their current value.
    if (preference.getKey().equals(KEY_LCR_SERVER_HOST)) {
      ((EditTextPreference)preference).getEditText().setText(ClientSettings.getLcrServerHost());
      ((EditTextPreference)preference).getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
    } else if (preference.getKey().equals(KEY_LCR_SERVER_PORT)) {
      ((EditTextPreference)preference).getEditText().setText(ClientSettings.getLcrServerPort());
    } else if (preference.getKey().equals(KEY_LCR_DOWNLOAD_INTERVAL)) {
      ((EditTextPreference)preference).getEditText().setText(ClientSettings.getLcrDownloadInterval());
    } else if (preference instanceof CheckBoxPreference) {
      // The enable checkbox needs no preloading, so its click is only logged and reported as
      // handled.
      Logger.info(TAG, "preference instanceof CheckBoxPreference");
    } else
      return false;
    return true;
  }

}
