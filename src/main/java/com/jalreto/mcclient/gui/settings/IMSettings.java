package com.jalreto.mcclient.gui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.KeyEvent;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.ContactChangeNotifier;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.events.PresenceListener;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.events.PresenceMapper;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

/**
 * Settings screen for IM and presence; it listens for presence changes to keep the status summary
 * current.
 */
public class IMSettings extends BaseSettingActivity implements PresenceListener {
	public static final String TAG = "IMSettings";

	// The user-facing key names must match those in preferences xml.
	public static final String KEY_IM_ENABLED = "settings_im";
	public static final String KEY_IM_HOST = "im_host";
	public static final String KEY_LAST_IM_STATUS = "last_im_status";

	public static final String KEY_PRESENCE_NO_IM = "settings_presence_no_im";
	public static final String KEY_PRESENCE_USES_BSS = "settings_presence_uses_bss";
	public static final String KEY_PRESENCE_SIMPLE_NAME = "settings_presence_simple_name";

	// The user-facing key names must match those in preferences xml.
	public static final String KEY_STATUS = "status";

	// The user-facing key names must match those in preferences xml.
	public static final String KEY_IM_SETTINGS = "im_settings";

	private CheckBoxPreference imEnabledPref;
	private EditTextPreference imHostPref;
	/**
	 * Package-visible, unlike the other preferences.
	 */
	Preference statusPref;
	private PreferenceScreen contactsScreen;
	private final boolean presenceFlag = false;

	// Helper functions
	private void getSelf() {
		int presResList = R.array.presence_states;
		// The list of presence states depends on the build variant checks in AppUtils.
		if(AppUtils.isTelecomItalia()) {
			presResList = R.array.presence_telecom_italia_states;
		} else if(AppUtils.isAmc()) {
			presResList = R.array.presence_amc_states;
		}
		// Bring up the menu to alter the status
		String[] stateStrings = getResources().getStringArray(presResList);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.change_presence_state);
		alert.setAdapter(new PresenceListAdapter(this, this, stateStrings),
				new PresenceStateClickListener(this, stateStrings));
		AlertDialog alertDialog = alert.create();
		alertDialog.setOwnerActivity(this);
		alertDialog.show();
	}

	// Overrides from BaseSettingActivity
	@Override
	protected final void initScreen() {
		imEnabledPref = findCheckBoxPreference(KEY_IM_ENABLED);
		imHostPref = findEditPreference(KEY_IM_HOST);
		statusPref = findGenericPreference(KEY_STATUS);
		contactsScreen = (PreferenceScreen) findGenericPreference(("contacts"));
		// The contacts screen is removed from the IM category unless the Telecom Italia check in
		// AppUtils passes, so contactsScreen is only shown in that case.
		if( !AppUtils.isTelecomItalia()) {
			PreferenceCategory moduleCategory = (PreferenceCategory) findPreference(KEY_IM_SETTINGS);
			moduleCategory.removePreference(this.contactsScreen);
		}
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
	 * Sets the summary text for the current values and the state of the IM checkbox.
	 */
	@Override
	protected final boolean hasChanges() {
		boolean enabled = ClientSettings.isImEnabledIn(this);
		imEnabledPref.setChecked(enabled);
    // While IM is disabled the host field is locked and the stored host is cleared, so each
    // refresh with IM off writes an empty host.
    if(!enabled) {
      imHostPref.setEnabled(false);
      imHostPref.setSummary(getString(R.string.settings_disable));
      saveString(KEY_IM_HOST, "");
    } else {
      imHostPref.setEnabled(true);
      imHostPref.setSummary(ClientSettings.getImHost());
    }
		// The status summary reflects the live presence state, not a stored setting.
		statusPref.setSummary(PresenceMapper.getStateText(this, PresenceManager.getInstance((Context) this).getPublishedState()));

		return false;
	}

	// Overrides from BaseSettingActivity
	@Override
	protected final int getPreferencesResource() {
		return R.xml.im_settings;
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
		// Listen for Presence Events.
		PresenceManager.addListener(this);
	}

	/**
	 * Updates the settings on the UI thread when the presence state changes.
	 */
	@Override
	public final void onPresenceChanged(final int state) {
		// Presence events may come from other threads, and preferences must only be touched on the
		// UI thread.
		runOnUiThread(new PresenceStateUpdater(this, state));
	}

	@Override
	public final void onUserChanged(String category) {
		// Empty method
	}

	@Override
	protected void onDestroy() {
		// Removes the listener added in onCreate.
		PresenceManager.removeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Leaving the screen with IM on but no host turns IM off and tells the user why.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Detect if IM host is not set while IM is enabled
			if (ClientSettings.isImEnabledIn(this) && AppUtils.isEmpty(ClientSettings.getImHost())) {
				// If IM host not set, turn IM off
				saveBoolean(KEY_IM_ENABLED, false);
				AppUtils.showLongToast(this.getResources().getString(R.string.im_host_not_set));
			}
		}
		return super.onKeyDown(keyCode, event);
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
		if (preference.getKey().equals(KEY_IM_ENABLED)) {
			Boolean data = (Boolean)newValue;
			saveBoolean(KEY_IM_ENABLED, data);
			// A change to IM or its host flags the contacts for refresh and notifies listeners,
			// since contact data may depend on IM.
			ContactsHandler.setReady(true);
			ContactChangeNotifier.notifyChanged();
			// Only toggling IM refreshes presence; a host change does not.
			PresenceManager.getInstance(getApplicationContext()).restart();
		} else if (preference.getKey().equals(KEY_IM_HOST)) {
			String data = (String)newValue;
			saveString(KEY_IM_HOST, data);
			ContactsHandler.setReady(true);
			ContactChangeNotifier.notifyChanged();
		} else {
			setDirty(false);
			return false;
		}

		hasChanges();
		return super.onPreferenceChange(preference, newValue);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Logger.debug(TAG, "clicked" + preference.getKey());
		// Initialize the input type
		if (preference.getKey().equals(KEY_IM_HOST)) {
			((EditTextPreference)preference).getEditText().setText(prefs.getString(KEY_IM_HOST, ""));
			((EditTextPreference)preference).getEditText().setInputType(InputType.TYPE_CLASS_TEXT);
		} else if (preference.getKey().equals(KEY_STATUS)) {
			int presResList = R.array.presence_states;
			if(AppUtils.isTelecomItalia()) {
				presResList = R.array.presence_telecom_italia_states;
			} else if(AppUtils.isAmc()) {
				presResList = R.array.presence_amc_states;
			}
			// Bring up the menu to alter the status
			String[] stateStrings = getResources().getStringArray(presResList);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.change_presence_state);
			alert.setAdapter(new PresenceListAdapter(this, this, stateStrings),
					new PresenceStateClickListener(this, stateStrings));
			AlertDialog alertDialog = alert.create();
			alertDialog.setOwnerActivity(this);
			alertDialog.show();
    } else if (preference.getKey().equals("contacts")) {
      // This entry only exists when it was not removed in initScreen.
      Intent intent = new Intent(this, PresenceContactsActivity.class);
      startActivity(intent);
		} else
			return false;
		return true;
	}
}
