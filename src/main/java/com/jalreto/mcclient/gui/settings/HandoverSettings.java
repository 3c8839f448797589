/*
 * Shows and edits the Wi-Fi handover settings: an auto-handover checkbox, a weak and a strong
 * Wi-Fi threshold, and an alpha value. The thresholds are typed as positive numbers, saved negated
 * and shown with the sign flipped back, so the user only works with magnitudes. onPreferenceChange
 * checks and stores each edit, and hasChanges then redraws the checkbox and summaries from
 * ClientSettings. An options-menu item broadcasts a network-state request, waits briefly and shows
 * the reported state in a toast with localized labels.
 */
package com.jalreto.mcclient.gui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.sip.NetworkMonitor;
import com.jalreto.util.AppUtils;

public class HandoverSettings extends BaseSettingActivity {

  // The user-facing key names must match those in preferences xml.
  public static final String TAG = "HandoverSettings";
  public static final String KEY_WEAK_WIFI = "weak_wifi";
  public static final String KEY_STRONG_WIFI = "strong_wifi";
  public static final String KEY_AUTO_HANDOVER = "auto_handover";
  public static final String KEY_ALPHA = "alpha";
  public static final String KEY_SERVER_RECOMMEND_HANDOVER = "server_recommend_handover";

  /**
   * Item id for the single options-menu entry, matched in onOptionsItemSelected.
   */
  private static final int MENU_RSSI_VALUE = 1;

  private CheckBoxPreference autoHandoverPref;
  private CheckBoxPreference serverRecommendHandoverPref;
  private EditTextPreference weakWifiPref;
  private EditTextPreference strongWifiPref;
  private EditTextPreference alphaPref;

  // Helper functions
  private void getSelf() {
    Intent intent = new Intent();
    // This broadcast asks for the network state; the answer is read afterwards from
    // NetworkMonitor, not taken from this intent.
    intent.setAction("com.jalreto.mcclient.service.REQUEST_NETWORK_STATE");
    sendBroadcast(intent);
    // Give the service a moment to answer the network state request
    try{
      Thread.sleep(300);
    }catch(InterruptedException e){
      e.printStackTrace();
    }
    // Read once after the wait, with no retry if the text is still empty.
    String msg = NetworkMonitor.getNetworkStateInfo();
    if(AppUtils.isNotEmpty(msg)){
      // The raw labels are swapped for localized ones, so text containing RSSI gets the
      // measured_value string in its place. Empty text skips this step and is passed to the toast
      // as it is.
      msg = msg.replace("RSSI", getString(R.string.measured_value))
      .replace("Processed Value", getString(R.string.filtered_value));

    }
    AppUtils.showToast(this, msg);
  }

  // Overrides from BaseSettingActivity
  @Override
  protected final void initScreen() {
    autoHandoverPref = findCheckBoxPreference(KEY_AUTO_HANDOVER);
    weakWifiPref = findEditPreference(KEY_WEAK_WIFI);
    strongWifiPref = findEditPreference(KEY_STRONG_WIFI);
    alphaPref = findEditPreference(KEY_ALPHA);
  }

  /**
   * Loads the current values into the settings summaries.
   */
  @Override
  protected final void initPreferences() {
    super.initPreferences();
    hasChanges();
  }

  /**
   * Sets the summary text for the current values and the state of the auto handover checkbox.
   */
  @Override
  protected final boolean hasChanges() {
    autoHandoverPref.setChecked(ClientSettings.isAutoHandover());
    // The thresholds are saved as -|x| by onPreferenceChange, so multiplying by -1 turns a stored
    // -70.0 back into 70.0 for display.
    weakWifiPref.setSummary(String.valueOf(ClientSettings.getWeakWifiThreshold() * -1));
    strongWifiPref.setSummary(String.valueOf(ClientSettings.getStrongWifiThreshold() * -1));
    alphaPref.setSummary(String.valueOf(ClientSettings.getHandoverAlpha()));
    return false;
  }

  // Overrides from BaseSettingActivity
  @Override
  protected final int getPreferencesResource() {
    return R.xml.handover_settings;
  }

  /**
   * Returns the name of the settings file.
   */
  @Override
  protected final String getPrefsName() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Logger.info(TAG, "preference is onCreate");
    super.onCreate(savedInstanceState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    menu.add(0, MENU_RSSI_VALUE, 0, R.string.menu_rssi_value);
    menu.findItem(MENU_RSSI_VALUE);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The menu is cleared and rebuilt every time it is about to show, so the RSSI item appears
    // once instead of being added again on each opening.
    menu.clear();
    onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case MENU_RSSI_VALUE:
      getSelf();
      return true;
    }
    // Any other item id is reported as not handled.
    return false;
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

    if (preference.getKey().equals(KEY_AUTO_HANDOVER)) {
      // A CheckBoxPreference supplies its new state as a Boolean.
      Boolean data = (Boolean)newValue;
      Logger.info(TAG, KEY_AUTO_HANDOVER + " preference is changed to " + data);
      saveBoolean(KEY_AUTO_HANDOVER, data);
    } else if (preference.getKey().equals(KEY_WEAK_WIFI)) {
      String data = (String)newValue;
      // Empty input only shows a toast and nothing is saved, but the method still refreshes the
      // summaries and returns the base class result.
      if(AppUtils.isEmpty(data)){
        AppUtils.showToast(this, R.string.handover_settings_invalid_input);
      } else {
        double dvalue = 0;
        try {
          // The sign is dropped here and put back when saving, so input of 70 or -70 both become
          // 70.0 and are saved as "-70.0".
          dvalue = Math.abs(Double.valueOf(data).doubleValue());
        } catch (NumberFormatException ex) {
          // An unparsable value is stored as 0
        }
        saveString(KEY_WEAK_WIFI, String.valueOf(-dvalue) );
        AppUtils.trace();
      }
    } else if (preference.getKey().equals(KEY_STRONG_WIFI)) {
      String data = (String)newValue;
      if(AppUtils.isEmpty(data)) {
        AppUtils.showToast(this, R.string.handover_settings_invalid_input);
      } else {
        double dvalue = 0;
        try {
          dvalue = Math.abs(Double.valueOf(data).doubleValue());
        } catch (NumberFormatException ex) {
          // Unlike the weak threshold, a parse failure here is logged; in both cases dvalue stays
          // 0 and "-0.0" is saved.
          AppUtils.logException(TAG, ex);
        }
        saveString(KEY_STRONG_WIFI, String.valueOf(-dvalue));
        AppUtils.trace();
      }
    } else if (preference.getKey().equals(KEY_ALPHA)) {
      String data = (String)newValue;
      // Only the exact strings "0" and "0.0" count as zero; any other non-empty text is saved as
      // typed, without being parsed.
      if(AppUtils.isEmpty(data) || "0.0".equals(data) || "0".equals(data)){
        AppUtils.showToast(this, R.string.handover_settings_invalid_input);
      } else {
        saveString(KEY_ALPHA, data);
        AppUtils.trace();
      }
    } else {
      // Unknown keys clear the dirty flag, and returning false rejects the change.
      setDirty(false);
      return false;
    }

    hasChanges();
    return super.onPreferenceChange(preference, newValue);
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    // The edit box is preloaded with the same sign-flipped value the summary shows, so editing
    // starts from the positive magnitude.
    if (preference.getKey().equals(KEY_WEAK_WIFI)) {
      ((EditTextPreference)preference).getEditText().setText(String.valueOf(ClientSettings.getWeakWifiThreshold() * -1));
    } else if (preference.getKey().equals(KEY_STRONG_WIFI)) {
      ((EditTextPreference)preference).getEditText().setText(String.valueOf(ClientSettings.getStrongWifiThreshold() * -1));
    } else if (preference.getKey().equals(KEY_ALPHA)) {
      ((EditTextPreference)preference).getEditText().setText(String.valueOf(ClientSettings.getHandoverAlpha()));
    } else
      return false;
    return true;
  }

}
