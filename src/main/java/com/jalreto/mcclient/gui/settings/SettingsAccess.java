package com.jalreto.mcclient.gui.settings;

import android.content.Context;
import android.content.res.Resources;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.VersionInfo;
import com.jalreto.mcclient.gui.aastra.AastraSettingsScreen;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

/**
 * Keeps the temporary settings access level and per-setting restrictions in static state for the
 * whole process.
 */
public final class SettingsAccess {
	
	private static final String TAG = "SettingsAccess";
	
	/**
	 * Access level values:
	 * 
	 * 0 - No access granted
	 * 1 - Limited access, granted by enterAccessLevel
	 * 2 - Full access (manual builds)
	 */
	private static int accessLevel = 0; 
	
	/**
	 * Time the access level was granted, the time it was last checked
	 * and the time it expires.
	 */
	private static long levelSetTime = 0;
	private static long lastCheckTime = 0;
	private static long expiryTime = 0;
	
	/**
	 * Stores arrays of the setting keys which are hidden or removed.
	 * removedSettings are removed from view and take precedence over hiddenSettings.
	 */
	private static String[] hiddenSettings = null;
	private static String[] removedSettings = null;
		
	/**
	 * Builds labelled "Manual Build" always get full access, level 2.
	 */
	private static final boolean manualBuild = VersionInfo.getVersionLabel().equals("Manual Build");

	private SettingsAccess() {
		// No one should be able to create this object.
	}
	
	/**
	 * Get the access level which determines which settings are 
	 * visible within the app.
	 * @return The current access level.
	 */
	protected static int getAccessLevel(Context context) {
		if (manualBuild) {
			return 2;
		}
		/**
		 * If access has been granted, check whether it has expired.
		 */
		if (accessLevel != 0) {
			long currentTimeMillis = System.currentTimeMillis();
			/**
			 * If the clock has been set back or the expiry time has passed,
			 * reset the access level and the config.
			 */
			if ( currentTimeMillis < levelSetTime || 
				 currentTimeMillis < lastCheckTime ||
				 currentTimeMillis > (expiryTime)) {
				accessLevel = 0;
				resetConfig(context);
			}
			// Updated on every check so a later backwards clock change shows up as now earlier
			// than lastCheckTime.
			lastCheckTime = currentTimeMillis;
		}
		return accessLevel;
	}
	
	/**
	 * Returns 2 for removed, 1 for hidden, 0 for unrestricted. Both arrays load once and stay
	 * cached until reset(); a removed entry wins over a hidden one.
	 */
	protected static int getSettingRestriction(Context context, String setting) {
		// Check to see if the setting has been removed
		try {
			if (removedSettings == null) {
				removedSettings = context.getResources().getStringArray(R.array.removed_settings);
			}
			if (removedSettings != null && removedSettings.length > 0) {
				for (String removedSetting : removedSettings) {
					if (removedSetting.equals(setting)) {
						return 2;
					}
				}
			}
		} catch (Resources.NotFoundException e) {
			Logger.warn(TAG, "array removed_settings not found - " + e.toString());
		}
		
		// Check to see if the setting is hidden
		try {
			if (hiddenSettings == null) {
				hiddenSettings = context.getResources().getStringArray(R.array.hidden_settings);
			}
			if (hiddenSettings != null && hiddenSettings.length > 0) {
				for (String hiddenSetting : hiddenSettings) {
					if (hiddenSetting.equals(setting)) {
						return 1;
					}
				}
			}
		} catch (Resources.NotFoundException e) {
			Logger.warn(TAG, "array hidden_settings not found - " + e.toString());
		}
		
		// Default: setting is not restricted
		return 0;
	}
	
	/**
	 * Reset the access level and the restrictions on settings.
	 */
	public static void reset() {
		accessLevel = 0;
		levelSetTime = 0;
		lastCheckTime = 0;
		expiryTime = 0;
		hiddenSettings = null;
		removedSettings = null;
	}
	
	/**
	 * Grant limited access for one day, back up the config files and exit the settings.
	 */
	protected static void enterAccessLevel(Context context) {	
		accessLevel = 1;
		levelSetTime = System.currentTimeMillis();
		// 24 * 60 * 60 * 1000 = 86,400,000 ms; this fits in int, and is widened when added to the
		// long.
		expiryTime = levelSetTime + (24 * 60 * 60 * 1000); // 24 hours
		// Configs are backed up and flagged for reset on restart, so changes made with raised
		// access are undone later.
		SettingsStore.setResetConfigOnRestart(context, true);
		SettingsStore.backupConfigFiles();
		Logger.info(TAG, "Set access level to " + accessLevel + ". Exiting settings...");

		// Exit the settings
		try {
			// Closes any open settings screens so they reopen with the new access level.
			if (AboutInfo.getInstance() != null)
				AboutInfo.getInstance().finish();
			if (SettingsScreen.getSelf() != null)
				SettingsScreen.getSelf().finish();
			if (AastraSettingsScreen.getSelf() != null)
				AastraSettingsScreen.getSelf().finish();
		} catch (Exception e) {
			AppUtils.logException(TAG, e);
	    }
	}

	/**
	 * If a reset was scheduled, reset the settings data
	 * and disable the feature.
	 */
	public static void resetIfExpired(Context context) {	
		if (SettingsStore.isResetConfigOnRestart(context)) {
			resetConfig(context);				
		}
	}
	
	/**
	 * The reset flag is cleared after resetting so the next start does not reset again.
	 */
	private static void resetConfig(Context context) {
		Logger.info(TAG, "Resetting the config.");
		SettingsStore.restoreConfigFiles();
        AppUtils.resetApplication(context, false);
		SettingsStore.setResetConfigOnRestart(context, false);
	}
			
}
