/*
 * Main activity of the client. onCreate counts the installed client packages and stops there if
 * more than one is found. Otherwise it records itself in the static instance fields, builds the
 * status map and the navigation drawer, and binds the SIP service through SipServiceWrapper. When
 * the service is bound, onServiceBound shows the EULA and privacy dialogs if needed, then
 * runStartupChecks covers Wi-Fi sleep, OTA download, service start, SIM switch, DND and battery
 * optimization. Other classes reach the activity through getInstance/getCurrentInstance. UI
 * updates are posted as numbered messages to uiHandler. Exit runs closeApplication and then
 * stopSipService.
 */
package com.jalreto.mcclient.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalreto.core.feature.dnd.DndStatusData;
import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.contacts.ContactCard;
import com.jalreto.mcclient.contacts.ContactsFragment;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.contacts.DialerFragment;
import com.jalreto.mcclient.gui.aastra.AastraSettingsScreen;
import com.jalreto.mcclient.gui.aastra.ProvisioningSmsProcessor;
import com.jalreto.mcclient.gui.aastra.FactoryResetDialog;
import com.jalreto.mcclient.gui.aastra.SettingsReceivedDialog;
import com.jalreto.mcclient.gui.call.CallCard;
import com.jalreto.mcclient.gui.features.FeaturesMenuFragment;
import com.jalreto.mcclient.gui.presence.RecentMessagesFragment;
import com.jalreto.mcclient.gui.settings.FMCNumberSettings;
import com.jalreto.mcclient.gui.settings.SettingsScreen;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.calllog.CallHistoryFragment;
import com.jalreto.mcclient.service.CallActionListener;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.FmcCallBroadcastReceiver;
import com.jalreto.mcclient.service.SdCardHandler;
import com.jalreto.mcclient.service.ServiceInitializer;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.ui.InCallIntents;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.mcclient.widget.WidgetStatusService;
import com.jalreto.util.AppUtils;
import com.jalreto.util.FeatureManager;
import com.jalreto.util.LogLevel;
import com.jalreto.util.RootDetector;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MCClient
      extends
            SherlockFragmentActivity
   implements
            ServiceReadyListener
{
	/**
	 * Dialog id passed to showDialog in onCreate when several clients are installed;
	 * onCreateDialog builds the matching dialog for it.
	 */
	private static final int DIALOG_MORE_CLIENTS = 0;

	private static final String TAG = "MCClient";

	public static final String FEATURE_WITH_NUMBER = "FeatureWithNumber";
	public static final String VOICE_MAIL_REMOVE = "VoiceMailRemove";
	public static final String VOICEMAIL = "Voicemail";
	public static final String SIM_SWITCH = "SIM Switch";
	public static final String HANDOVER = "Handover";

	public static final int DEFAULT_TAB_INDEX = 0;
	/**
	 * Intent extra naming the drawer tag to open. onCreate falls back to TAB_DIAL when it is
	 * missing or empty, while onNewIntent keeps the current tab in that case.
	 */
	public static final String EXTRA_TAB_NAME = "com.jalreto.mcclient.gui.MCClient.EXTRA_TAB_NAME";
	/**
	 * When this extra is true in a new intent, onNewIntent finishes this activity and starts it
	 * again.
	 */
	public static final String EXTRA_RESTART = "com.jalreto.mcclient.gui.MCClient.EXTRA_RESTART";

	/**
	 * Tags that identify drawer items in NavigationDrawerAdapter. The three *_TOGGLE tags are
	 * switch items, not fragment pages.
	 */
	public static final String TAB_DIAL = "dial";
	public static final String TAB_CONTACTS = "contacts";
	public static final String TAB_HISTORY = "history";
	public static final String TAB_FEATURES = "features";
	public static final String TAB_FAVORITES = "favorites";
	public static final String TAB_PRESENCE = "presence";
	public static final String TAB_BLUSTAR_WEB = "blustar_web";
	public static final String TAB_DUAL_MODE_TOGGLE = "dual_mode_toggle";
	public static final String TAB_VOIP_OVER_3G_TOGGLE = "voip_over_3g_toggle";
	public static final String TAB_DND_TOGGLE = "dnd_toggle";


	/**
	 * Keys of the status map.
	 */
	public static long lcrStatusKey = 0x7a;
	/**
	 * The map is raw and its keys are autoboxed longs, so a reader must look them up as Long:
	 * get(3L) finds the updated flag, but get(3) boxes to Integer and returns null.
	 */
	public static long statusUpdatedKey = 3;
	public static long registeredKey = 1;
	/**
	 * When true, runStartupChecks only logs a detected SIM switch and shows no dialog.
	 */
	public static boolean noSimSwitchDialogOnStart = false;

	/**
	 * Set in onCreate only on the single-client path. It is cleared in onDestroy when
	 * instanceCount drops to zero, or by clearInstance. getInstance throws while it is null;
	 * getCurrentInstance returns the null.
	 */
	private static MCClient instance = null;

	/**
	 * Menu item ids. onCreateOptionsMenu adds them, onOptionsItemSelected dispatches on them, and
	 * onPrepareOptionsMenu looks up the status ids again to refresh them.
	 */
	private static final int MENU_SETTINGS = 2;
	private static final int MENU_EXIT = 3;
	private static final int MENU_FACTORY_RESET = 6;
	private static final int MENU_CONNECT = 8;
	private static final int MENU_REGISTRATION_STATUS = 9;
	private static final int MENU_DND_STATUS = 10;
	private static final int MENU_CALL_FORWARDING_STATUS = 11;
	private static final int MENU_VOICE_MESSAGE_STATUS = 12;
	/**
	 * Counts live activities so that a late onDestroy does not clear a newer instance. For
	 * example, a new activity is created (count 2) before the old one is destroyed (count 1), so
	 * instance still points at the new one.
	 */
	private static int instanceCount = 0;
	/**
	 * onActivityResult opens ContactCard only for this request code and only when the result is
	 * RESULT_OK.
	 */
	private static final int REQUEST_CODE_CONTACT = 1002;
	/**
	 * Application context, set in onCreate and set back to null by stopSipService, so
	 * getAppContext returns null once the service has been stopped.
	 */
	private static Context appContext = null;

	/**
	 * When set, the next runStartupChecks runs ProvisioningSmsProcessor once on the received SMS
	 * and then clears the flag.
	 */
	public static boolean aastraSmsPending = false;
	/**
	 * onResume calls placeCall on the wrapper only while this is false and no call is active.
	 */
	public static boolean connectAttempted = false;
	public static boolean numberEntryMode = false;
	public static String numberEntryTitle = "";
	public static boolean dialogShown = false;
	public static boolean restartRequested = false;
	/**
	 * Set in onCreate when more than one client package is installed. onResume and onStart then
	 * skip their work, because statusValues and tabManager were never set up.
	 */
	public static boolean multipleClientsDetected = false;

	public static String clientLabel = "";
	public static String clientBrand = "";
	public static boolean ready = true;
	/**
	 * Volatile because it is read from other code. It becomes true at the end of the first full
	 * onCreate and decides whether VIEW intents go to handleIntent or handleStartupIntent.
	 */
	public static volatile boolean mcclientStarted = false;

	private SuspendableViewPager viewPager;

	NavigationDrawerAdapter tabManager;

	SipServiceWrapper sipServiceManager;

	/**
	 * Holds Long keys mapped to Boolean values (see the key fields above). Created in onCreate, so
	 * it stays null on the multiple-clients path.
	 */
	Map statusValues;

	/**
	 * Registered with the service by closeApplication before it unregisters, and removed again in
	 * stopSipService. It is reset to null so it is never removed twice.
	 */
	private CallActionListener exitListener;

	/**
	 * Tracks whether the presence page is currently in the drawer, so updatePresenceTab adds or
	 * removes it only on a real change.
	 */
	private boolean presenceTabAdded = false;

	DrawerItem dndToggleTab;
	/**
	 * Ensures the limited-functionality popup appears at most once for this activity instance.
	 */
	boolean limitedPopupShown = false;

	/**
	 * Non-null only when AppUtils.isStatusMenuEnabled() was true in onCreate. It supplies the
	 * visibility, icons and texts of the status menu items and is unregistered from Notifier in
	 * onDestroy.
	 */
	private MCClientNotifierListener menuStatus = null;

	/**
	 * Current activation dialog. Its state is handed over across configuration changes by
	 * onRetainCustomNonConfigurationInstance and restoreActivationState, and the dialog is
	 * dismissed in onDestroy.
	 */
	ActivationDialog activationTask = null;

	/**
	 * The three listeners below are the callbacks restoreActivationState chooses from when it
	 * rebuilds a dialog from a snapshot.
	 */
	final ActivationListener defaultActivationListener = new DefaultActivationListener(this);

	final ActivationListener smsActivationListener = new SmsActivationListener(this);

	private final ActivationListener activateLaterListener = new ActivateLaterListener(this);

	/**
	 * Receives the messages built by sendRefreshMessage (what 5), sendDndMessage (what 6) and
	 * sendRegistrationMessage (what 7). UiHandler decides what each one does.
	 */
	final Handler uiHandler = new UiHandler(this);

	/**
	 * Passed to SipServiceWrapper in onCreate to receive service callbacks.
	 */
	private final CallActionListener sipServiceListener = new SipServiceStateListener(this);

	/**
	 * Counts installed packages that appear in AppUtils.getClientPackageNames(). For example, this
	 * app plus one other listed client gives 2.
	 */
	private int countInstalledClients() {
		int ret = 0;

		List<String> myClientList = AppUtils.getClientPackageNames();

		List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);

		for (int j = 0; j < installedPackages.size(); j++) {
			PackageInfo pInfo = installedPackages.get(j);

			// Packages whose versionName is null are never counted, even when their name is in the
			// list.
			if (pInfo.versionName != null) {
				if (myClientList.contains(pInfo.packageName)) {
					ret++;
				}
			}
		}

		return ret;
	}

	/**
	 * Offers the crash log only if Logger reports one. Both buttons share one listener, which gets
	 * the clicked button from the dialog callback. Any exception is logged so the check itself
	 * cannot abort onCreate.
	 */
	private void checkCrashLog() {
		try {
			if (Logger.hasCrashLog()) {
				DialogInterface.OnClickListener cl = new CrashLogDialogListener(this, this);

				new AlertDialog.Builder(this).setMessage(getString(R.string.crash_dialog_header))
				      .setPositiveButton(getString(R.string.wifi_dialog_yes), cl)
				      .setNegativeButton(getString(R.string.wifi_dialog_no), cl).show();
			}
		}
		catch (Exception e) {
			AppUtils.logException(TAG, "checkCrashLog() - an ironic crash occurred:", e);
		}
	}

	/**
	 * Throws instead of returning null, so callers that may run before onCreate or after onDestroy
	 * should use getCurrentInstance.
	 */
	public static MCClient getInstance() {
		if (instance == null) {
			throw new NullPointerException("MCClient activity is not created yet or already has been destroyed");
		}

		return instance;
	}

	/**
	 * Replaces any previous activationTask with a new dialog bound to the given callback and opens
	 * it in its expired state.
	 */
	void startActivation(final ActivationListener callback) {
		activationTask = new ActivationDialog(this, callback);

		activationTask.showExpired();
	}

	/**
	 * Maps service state codes to the DND switch. The first group of codes always sends false. The
	 * second group sends true only when a data connection for DND is possible. Other codes change
	 * nothing.
	 */
	final void handleSipState(final int state) {
		AppUtils.log(TAG, "onStateChanged(): state = " + state, LogLevel.DEBUG);

		switch (state) {
			case 0:
			case 3:
			case 5:
			case 16:
				sendDndMessage(false);

				break;

			case 2:
			case 14:
				if (AppUtils.canMakeDataConnection("DND")) {
					sendDndMessage(true);
				}

				break;

			default:
				break;
		}
	}

	public static MCClient getCurrentInstance() {
		return instance;
	}

	/**
	 * Does not touch views itself. It posts a what-6 message carrying a Boolean, and UiHandler
	 * applies it when the message is handled.
	 */
	final void sendDndMessage(final boolean value) {
		final Message msg = new Message();

		msg.what = 6;
		msg.obj = value;
		uiHandler.sendMessage(msg);
	}

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * Resets the counter together with the reference, so the next onCreate starts counting again
	 * at 1.
	 */
	public static void clearInstance() {
		instance = null;
		instanceCount = 0;
	}

	/**
	 * Rebuilds the activation dialog from the snapshot kept across a configuration change. Without
	 * a snapshot nothing is shown.
	 */
	private void restoreActivationState() {
		ActivationSnapshot prevActivationTask = null;

		try {
			// A failed cast or lookup is logged and treated the same as having no snapshot.
			prevActivationTask = (ActivationSnapshot) getLastCustomNonConfigurationInstance();
		}
		catch (final Exception e) {
			AppUtils.logException(TAG, e);
		}

		if (prevActivationTask != null) {
			ActivationListener al;

			try {
				// An ACTIVATE_NOW_OR_LATER state gets the activate-later callback. Any other state
				// gets the SMS callback when the snapshot has SMS activation, and the default
				// callback otherwise.
				switch (prevActivationTask.getDialogState()) {
					case ACTIVATE_NOW_OR_LATER:
						al = activateLaterListener;
						break;

					default:
						if (prevActivationTask.hasSmsActivation()) {
							al = smsActivationListener;
						}
						else {
							al = defaultActivationListener;
						}

						break;
				}
			}
			catch (final Exception e) {
				// If reading the snapshot state throws, the default callback is used so the dialog
				// can still be restored.
				al = defaultActivationListener;
				AppUtils.logException(TAG, e);
			}

			activationTask = new ActivationDialog(this, al);

			// The state must be restored before refresh, so the dialog redraws with the saved
			// values.
			activationTask.restoreState(prevActivationTask);
			activationTask.refresh();
		}
	}

	/**
	 * Registered counts as true only when the service is registered and the IMS WLAN number is
	 * non-empty. For example, a registered service with an empty number stores false. Any
	 * exception, such as a null map or a service error, is logged and the remaining keys are left
	 * unchanged.
	 */
	final void updateStatusValues() {
		try {
			// Obtain set of status variables to update.
			boolean isRegistered = sipServiceManager.isRegistered();
			String imsWlanNum = ClientSettings.getImsWlanNumber();
			statusValues.put(registeredKey,
				isRegistered && (imsWlanNum != null) && (imsWlanNum.length() > 0));
			updateStatusFlag();
			// The LCR key is derived from whether a voicemail number is configured: true for a
			// non-empty number, false for null or empty.
			statusValues.put(lcrStatusKey, !AppUtils.isEmpty(ClientSettings.getVoiceMailNumber()));
		}
		catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	// Moves files from the old location (path separator suffix) into the files directory.
	private void cleanupInternalMemory() {
		// The old location is the files directory path joined to the name with File.pathSeparator
		// (":" on Android), for example .../files:config.xml, which moves to .../files/config.xml.
		final String newPath = getFilesDir().getAbsolutePath() + File.separator;
		final String oldPath = getFilesDir().getAbsolutePath() + File.pathSeparator;
		final String[] fileNames = new String[] { "feature_c.txt", "config.xml", "lcr.dat", "AutostartFile" };

		for (int i = 0; i < fileNames.length; i++) {
			String fileName = fileNames[i];
			File oldFile = new File(oldPath + fileName);

			if (oldFile.exists()) {
				File newFile = new File(newPath + fileName);

				// When both copies exist the new one is kept and the old one is deleted. The
				// boolean results of delete and renameTo are not checked, so an old file that
				// stays in place is handled again on the next start.
				if (newFile.exists()) {
					AppUtils.log(TAG, "cleanupInternalMemory(): file already exists in new location, delete " + oldFile.getPath(),
						LogLevel.DEBUG);
					oldFile.delete();
				}
				else {
					AppUtils.log(TAG, "cleanupInternalMemory(): move " + oldFile.getPath() + " to " + newFile.getPath(), LogLevel.DEBUG);
					oldFile.renameTo(newFile);
				}
			}
		}
	}

	/**
	 * Shows a one-button notice only when the "IgnoreAndroidBatteryOptimizationsRequested"
	 * preference is still false and AppUtils reports the exemption is needed. The preferences
	 * object goes to the button listener. Exceptions are logged and no dialog is shown.
	 */
	private void showBatteryOptimizationDialog() {
		try {
			SharedPreferences prefs = getSharedPreferences("SharedPrefsMcClient", MODE_PRIVATE);

			if (!prefs.getBoolean("IgnoreAndroidBatteryOptimizationsRequested", false)) {
				if (AppUtils.needsBatteryOptimizationExemption(this)) {
					Resources r = this.getResources();

					String message = r.getString(R.string.ignore_battery_optimizations_needed_toast,
						r.getString(R.string.app_name));
					AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

					alertbox.setMessage(message).setCancelable(true)
					      .setNegativeButton(R.string.dialog_ok, new BatteryOptimizationDialogListener(this, prefs));
					AlertDialog alert = alertbox.create();

					alert.setOwnerActivity(this);
					alert.show();
				}
			}
		}
		catch (Exception e) {
			AppUtils.logException(TAG, "Exception when trying to configure battery optimization: ", e);
		}
	}

	/**
	 * Builds the drawer. Five fragment pages come first in a fixed order. Presence follows only
	 * with IM enabled and not presence-without-IM, and the web page only when its URL is set. Then
	 * come the settings switches and the DND switch, and finally the page requested by
	 * EXTRA_TAB_NAME or the dialer is selected.
	 */
	private void setupTabs() {
		try {
			ListView navListView = (ListView) findViewById(R.id.main_drawer);
			DrawerLayout navDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);

			viewPager = (SuspendableViewPager) findViewById(R.id.pager);
			viewPager.setPageMargin(10);
			tabManager = new NavigationDrawerAdapter(this, viewPager, navDrawerLayout, navListView);
			tabManager.addItem(new DrawerItem(TAB_DIAL, DialerFragment.class, R.string.tab_dialer, R.drawable.ic_ab_dial));

			tabManager.addItem(new DrawerItem(TAB_CONTACTS, ContactsFragment.class, R.string.tab_contacts,
				R.drawable.ic_ab_contacts));

			tabManager.addItem(new DrawerItem(TAB_HISTORY, CallHistoryFragment.class, R.string.tab_history,
				R.drawable.ic_ab_history));

			tabManager.addItem(new DrawerItem(TAB_FEATURES, FeaturesMenuFragment.class, R.string.tab_features,
				R.drawable.tab_bar_features));

			tabManager.addItem(new DrawerItem(TAB_FAVORITES, FavoritesFragment.class, R.string.favorites,
				R.drawable.ic_ab_features));

			if (ClientSettings.isImEnabled() && !ClientSettings.isPresenceWithoutIm()) {
				tabManager.addItem(new DrawerItem(TAB_PRESENCE, RecentMessagesFragment.class, R.string.chat,
					R.drawable.ic_ab_presence));
				presenceTabAdded = true;
			}

			if (AppUtils.isNotEmpty(ClientSettings.getBlustarWebUrl())) {
				tabManager.addItem(new DrawerItem(TAB_BLUSTAR_WEB, BlustarWebFragment.class, R.string.blustar_web,
					R.drawable.ic_ab_blustar_web));
			}

			// Build and bind CheckBox-Item for Dualmode
			if (!AppUtils.isLimitedFunctionality() && (tabManager != null)) {
				// If the dual-mode setting cannot be read, the switch starts checked.
				boolean isDualmode;

				try {
					isDualmode = ClientSettings.isDualMode(this);
				}
				catch (Exception e) {
					AppUtils.logException(TAG, e);
					isDualmode = true;
				}

				boolean isVoipOver3g = false;
				SharedPreferences prefs = getSharedPreferences("SharedPrefsMcClient", MODE_PRIVATE);

				// The VoIP-over-3G switch starts from the "VoIPover3GEnabled" preference, false
				// when unset.
				isVoipOver3g = prefs.getBoolean("VoIPover3GEnabled", false);
				DrawerItem voipOver3gToggle = new DrawerItem(TAB_VOIP_OVER_3G_TOGGLE, R.string.voip_over_3g, isVoipOver3g,
					new VoipOver3GPrefListener(this, prefs));

				// The dual-mode listener is given the 3G item and the preferences so it can act on
				// the 3G setting when dual mode is switched.
				DrawerItem dualModeToggle = new DrawerItem(TAB_DUAL_MODE_TOGGLE, R.string.sip_or_gsm_SIP, isDualmode,
					new Voip3GToggleListener(this, prefs, voipOver3gToggle));

				dualModeToggle.setHeaderText(getString(R.string.menu_settings));
				tabManager.bindSwitchItem(dualModeToggle);

				// The 3G switch is shown only while dual mode is on and ClientSettings allows VoIP
				// over 3G.
				if ((isDualmode != false) && ClientSettings.isVoipOver3gAllowed()) {
					tabManager.bindSwitchItem(voipOver3gToggle);
				}
			}

			// DND CheckBox-Item
			if (tabManager != null) {
				DndStatusData dnd = new DndStatusData();
				boolean status = dnd.isActivated();

				// The DND item is created and stored even when FeatureManager has DND disabled and
				// it is never bound. Its initial state comes from a fresh DndStatusData.
				dndToggleTab = new DrawerItem(TAB_DND_TOGGLE, R.string.dnd, status, new ToggleTaskListener(this, dnd));

				if (FeatureManager.getDndEnabled()) {
					tabManager.bindSwitchItem(dndToggleTab);
				}

				Logger.debug(TAG, "Util.canMakeDataConnection(DND): " + AppUtils.canMakeDataConnection("DND"));
				Logger.debug(TAG, "DNDStatusData.isActivatedByServer(): " + DndStatusData.isActivatedByServer());

				// The switch is enabled only when a data connection for DND is possible; otherwise
				// it stays visible but disabled.
				if (AppUtils.canMakeDataConnection("DND")) {
					tabManager.setSwitchEnabled(TAB_DND_TOGGLE, true);
				}
				else {
					tabManager.setSwitchEnabled(TAB_DND_TOGGLE, false);
				}
			}

			Intent i = getIntent();
			String newTab = i.getStringExtra(EXTRA_TAB_NAME);

			// DefaultTabFeature
			Logger.debug(TAG, "EXTRA_TAB_NAME: " + newTab);

			if (!AppUtils.isEmpty(newTab)) {
				tabManager.selectItem(newTab);
			}
			// End of Default Tab Feature
			else {
				tabManager.selectItem(TAB_DIAL);
			}
		}
		catch (Exception error) {
			AppUtils.logException(TAG, error);
		}
	}

	/**
	 * Rebuilds the dual-mode and VoIP-over-3G switches from the current settings, with the same
	 * fallbacks as setupTabs: dual mode defaults to true on error and 3G to false when unset.
	 */
	private void updateVoipTabs() {
		// Build and bind CheckBox-Item for Dualmode
		if (tabManager != null) {
			boolean isDualmode;

			try {
				isDualmode = ClientSettings.isDualMode(this);
			}
			catch (Exception e) {
				AppUtils.logException(TAG, e);
				isDualmode = true;
			}

			boolean isVoipOver3g = false;
			SharedPreferences prefs = getSharedPreferences("SharedPrefsMcClient", MODE_PRIVATE);

			isVoipOver3g = prefs.getBoolean("VoIPover3GEnabled", false);

			DrawerItem voipOver3gToggle = new DrawerItem(TAB_VOIP_OVER_3G_TOGGLE, R.string.voip_over_3g, isVoipOver3g,
				new VoipOver3GPrefListener(this, prefs));

			DrawerItem dualModeToggle = new DrawerItem(TAB_DUAL_MODE_TOGGLE, R.string.sip_or_gsm_SIP, isDualmode,
				new Voip3GToggleListener(this, prefs, voipOver3gToggle));

			dualModeToggle.setHeaderText(getString(R.string.menu_settings));
			tabManager.bindSwitchItem(dualModeToggle);

			if (isDualmode && ClientSettings.isVoipOver3gAllowed()) {
				tabManager.bindSwitchItem(voipOver3gToggle);
			}
		}
	}

	/**
	 * Recreates the DND switch from a fresh DndStatusData so its checked state matches the current
	 * status. dndToggleTab always points at the newest item.
	 */
	final void updateDndTab() {
		// DND CheckBox-Item
		if (tabManager != null) {
			DndStatusData dnd = new DndStatusData();
			boolean status = dnd.isActivated();

			dndToggleTab = new DrawerItem(TAB_DND_TOGGLE, R.string.dnd, status, new ToggleTaskListener(this, dnd));

			if (FeatureManager.getDndEnabled()) {
				tabManager.bindSwitchItem(dndToggleTab);
			}

			Logger.debug(TAG, "Util.canMakeDataConnection(DND): " + AppUtils.canMakeDataConnection("DND"));
			Logger.debug(TAG, "DNDStatusData.isActivatedByServer(): " + DndStatusData.isActivatedByServer());

			if (AppUtils.canMakeDataConnection("DND")) {
				tabManager.setSwitchEnabled(TAB_DND_TOGGLE, true);
			}
			else {
				tabManager.setSwitchEnabled(TAB_DND_TOGGLE, false);
			}
		}
	}

	/**
	 * Adds the presence page when IM is enabled, it is not yet present and presence-without-IM is
	 * off. It removes the page when IM is off while the page is present, or whenever
	 * presence-without-IM is on. For example, IM turned on in settings adds the page on the next
	 * onResume.
	 */
	private void updatePresenceTab() {
		if (ClientSettings.isImEnabled() && !presenceTabAdded && !ClientSettings.isPresenceWithoutIm()) {
			tabManager.addItem(new DrawerItem(TAB_PRESENCE, RecentMessagesFragment.class, R.string.chat,
				R.drawable.ic_ab_presence));
			presenceTabAdded = true;
		}
		else if ((!ClientSettings.isImEnabled() && presenceTabAdded) || ClientSettings.isPresenceWithoutIm()) {
			tabManager.removeItemByTag(TAB_PRESENCE);
			presenceTabAdded = false;
		}
	}

	/**
	 * Sets the updated key to true on every call, even when no other value changed.
	 */
	final void updateStatusFlag() {
		AppUtils.trace();

		try {
			// Mark that the status has been updated, even if nothing has
			// changed.
			statusValues.put(statusUpdatedKey, true);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Called from onServiceBound once the service is available. Each group of steps has its own
	 * try block, so a failure in one does not skip the DND message, pending SMS, status refresh,
	 * OTA retry or battery check that follow.
	 */
	final void runStartupChecks() {
		AppUtils.trace();

		try {
			// update the tab if needed.
			updatePresenceTab();

			// Settings.System.getInt without a default throws SettingNotFoundException when the
			// setting is missing. That case is logged as a warning and the checks continue.
			if (android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.WIFI_SLEEP_POLICY) != android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER) {
				AlertDialog wifiDialog = new AlertDialog.Builder(this).create();

				wifiDialog.setTitle(getString(R.string.wifi_dialog_title));
				wifiDialog.setMessage(getString(R.string.wifi_dialog_content));
				wifiDialog.setButton(getString(R.string.wifi_dialog_yes), new WifiSleepYesListener(this));

				wifiDialog.setButton2(getString(R.string.wifi_dialog_no), new WifiSleepNoListener(this));
				wifiDialog.show();
			}
		}
		catch (Settings.SettingNotFoundException e) {
			AppUtils.log(TAG,
				"Device does not support the WIFI_SLEEP_POLICY system setting, cannot check if it is set to WIFI_SLEEP_POLICY_NEVER",
				LogLevel.WARNING);
		}

		try {
			// OTA handling runs only for a brand that is not excluded and only when server-based
			// licensing is off in "LicensingSettings".
			if (!AppUtils.isBrandExcluded(clientBrand)
			      && !(SettingsStore.getBooleanValue(SipService.getContext(),
			         "LicensingSettings", "server_based_licensing"))) {
				// With an MBI configuration, the download starts whenever OTA is allowed, and the
				// pending flag is cleared.
				if (sipServiceManager.getService().isMbiConfiguration() == true) {
					if (AppUtils.isOtaAllowed()) {
						AppUtils.startOtaDownload(getInstance(), true);
						SipService.otaDownloadPending = false;
					}
					else {
						if (!SettingsStore.getBooleanValue(SipService.getContext(),
						      "LicensingSettings", "server_based_licensing")) {
						}
					}
				}
				else {
					if (AppUtils.isOtaAllowed()) {
						try {
							// Otherwise a download happens only if one is pending and no checked
							// calling number exists. It is skipped when the redirect server is
							// used, but the pending flag is cleared in both cases.
							if (SipService.otaDownloadPending && AppUtils.isEmpty(ClientSettings.getCallingNumberChecked())) {
								if (ClientSettings.isAastraRedirectServerUsed() == false) {
									AppUtils.startOtaDownload(getInstance(), true);
								}

								SipService.otaDownloadPending = false;
							}
						}
						catch (Exception e) {
							AppUtils.logException(TAG, e);
						}
					}
				}
			}

			// Wrapped separately so a failure to start the service does not prevent the SIM switch
			// check.
			try {
				ensureSipRegistered();
			}
			catch (Exception e) {
				AppUtils.logException(TAG, e);
			}

			if (sipServiceManager.getService().isSimSwitched()) {

				AppUtils.trace();

				if (MCClient.noSimSwitchDialogOnStart) {
					Logger.verbose(TAG, "do not pop up a window because: noSimSwitchDialogOnStart");
				}
				else {
					// pop up SIM switch dialog
					Logger.verbose(TAG, "pop up Sim Traveling Dialog: " + "MCClient.BRAND" + MCClient.clientBrand + "LCR HOST: "
					      + ClientSettings.getAastraCbServerHost());
					SimSwitchDialog dialog = new SimSwitchDialog(this, sipServiceManager.getService());

					// With HTTPS the new number is sent to the PBX; otherwise the SIM switch
					// number is called over GSM.
					if (AppUtils.canMakeDataConnection("SIM Switch via HTTPS")) {
						dialog.showSimSwitchedDialog();
					}
					else {
						dialog.showSimSwitchViaGsmDialog();
					}
				}
			}
			else {
				Logger.verbose(TAG, "SIM not switched");
			}

			statusValues.put(lcrStatusKey, !AppUtils.isEmpty(ClientSettings.getVoiceMailNumber()));
			updateStatusFlag();
		}
		catch (RemoteException ex2) {
			Logger.logException(ex2);
		}

		SipService.getInstance();

		// Main Screen Button DND status Update()
		if (SipService.isDndActive()) {
			sendDndMessage(true);
		}
		else {
			sendDndMessage(false);
		}

		if (aastraSmsPending) {
			Logger.verbose(TAG, "AastraSMSProcessor is successful? " + new ProvisioningSmsProcessor(this).processReceivedSms());
			aastraSmsPending = false;
		}

		AppUtils.trace();

		try {
			// Obtain set of status variables to update.
			updateStatusValues();
		}
		catch (final Exception e) {
			AppUtils.logException(TAG, e);
		}

		// A download still pending at this point starts when licensing is inactive or
		// server-based, and the flag is cleared so it is not started twice.
		if (SipService.otaDownloadPending && (!AppUtils.isLicensingActive() || AppUtils.isServerBasedLicensing())) {
			Logger.info(TAG, "OTA Download on MCCLIENT onBind ");

			AppUtils.startOtaDownload(getInstance(), true);
			SipService.otaDownloadPending = false;
		}

		if (!AppUtils.skipBatteryOptimizationCheck()) {
			showBatteryOptimizationDialog();
		}
	}

	/**
	 * Starts the bound service when isRunning reports false; a running service is left alone. A
	 * RemoteException is only logged.
	 */
	final void ensureSipRegistered() {
		try {
			if (!sipServiceManager.getService().isRunning()) {
				sipServiceManager.getService().start();
			}
		}
		catch (RemoteException ex2) {
			Logger.logException(ex2);
		}
	}

	/**
	 * The brand-specific settings screen opens only when clientBrand equals "AMC" exactly; any
	 * other value opens SettingsScreen.
	 */
	private void openSettings() {
		Intent i = new Intent();

		try {
			Logger.debug(TAG, "Client name dected ::" + clientBrand);

			if (clientBrand.equals("AMC")) {
				i.setClass(this, AastraSettingsScreen.class);
			}
			else {
				i.setClass(this, SettingsScreen.class);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		startActivity(i);
	}

	/**
	 * Only asks for confirmation. The listeners on the two buttons decide what happens next.
	 */
	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(R.string.menu_exit_dialog);
		builder.setPositiveButton(R.string.dialog_ok, new ExitConfirmListener(this));
		builder.setNegativeButton(R.string.dialog_cancel, new ExitCancelListener(this));
		builder.create().show();
	}

	/**
	 * Reached from the factory-reset menu item; opens the restart dialog of FactoryResetDialog.
	 */
	private void showAastraSettings() {
		new FactoryResetDialog(this).showRestartDialog();
	}

	/**
	 * Handles the connect menu item by asking the wrapper to register again.
	 */
	private void registerFromConnect() {
		Logger.info(TAG, "Try to register from the connect button... ");
		sipServiceManager.reregister();
	}

	/**
	 * Removes the exit listener before shutdown so it gets no further callbacks. The finally block
	 * clears the field even when the service call throws. The wrapper is then stopped and
	 * disconnected and appContext is cleared, in that order, whether or not the service was
	 * reachable.
	 */
	final void stopSipService() {
		try {
			if (sipServiceManager.getService() != null) {
				if (exitListener != null) {
					sipServiceManager.getService().removeUiListener(exitListener);
				}

				sipServiceManager.getService().shutdown();
			}
		}
		catch (RemoteException re) {
			Log.e(TAG, "RemoteException catched: ", re);
		}
		finally {
			exitListener = null;
		}

		sipServiceManager.stopSipService();
		sipServiceManager.disconnect();
		appContext = null;
		Log.i(TAG, "stopSipService() finished");
	}

	/**
	 * Posts a what-7 message with the Boolean, to be handled by UiHandler.
	 */
	public final void sendRegistrationMessage(boolean register) {
		final Message msg = new Message();

		msg.what = 7;
		msg.obj = register;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Called by SipServiceWrapper through ServiceReadyListener. If show() returns false for the
	 * EULA, the privacy dialog is tried next. runStartupChecks runs directly only when neither
	 * dialog is displayed; when one is displayed, its accept listener holds this activity.
	 */
	@Override
	public final void onServiceBound() {
		Log.d(TAG, "MCClient on Bind called......");
		if (AppUtils.isEulaRequired()) {
			EulaAcceptListener eal = new EulaAcceptListener(this);
			DisclaimerDialog eulaDialog = new DisclaimerDialog(this, eal, "com.jalreto.mcclient.eula_already_shown",
			      "file:///android_asset/eula/it/eula.htm");

			if (!eulaDialog.show()) {
				PrivacyAcceptListener pal = new PrivacyAcceptListener(this);
				DisclaimerDialog privacyDialog = new DisclaimerDialog(this, pal, "com.jalreto.mcclient.privacy_already_shown",
				      "file:///android_asset/eula/it/privacy.htm");

				if (!privacyDialog.show()) {
					runStartupChecks();
				}
			}
		}
		else {
			runStartupChecks();
		}
	}

	/**
	 * Flags FeatureManager for reload and refresh, cleans up the SD card handler and finishes the
	 * activity first. If the service reports a registration mode other than 0, it registers a new
	 * ExitListener and then unregisters. Otherwise it stops the service straight away.
	 */
	public final void closeApplication() {
		Log.i(TAG, "closeApplication()");
		FeatureManager.reloadPending = true;
		FeatureManager.refreshPending = true;

		try {
			SdCardHandler.cleanup();

			Log.i(TAG, "mExitListener == null? " + (exitListener == null));

			Log.i(TAG, "Now finishing Activity.");
			finish();

			if ((sipServiceManager.getService() != null) && (sipServiceManager.getService().getRegistrationMode() != 0)) {
				// Any earlier exit listener is removed first, so at most one stays registered with
				// the service.
				if (exitListener != null) {
					sipServiceManager.getService().removeUiListener(exitListener);
					exitListener = null;
				}

				exitListener = new ExitListener(this);

				SipService.getInstance();

				SipService.notifyCallState(20, "Quitting...");
				SipService.getInstance().prepareExit();
				Log.i(TAG, "register mExitListener");

				// The listener is added before unregister is called, so it is already registered
				// when the service reports on the unregistration.
				sipServiceManager.getService().addUiListener(exitListener);
				sipServiceManager.getService().unregister();
			}
			else {
				Log.d(TAG, "sipservice already unregistered, stopService called");
				stopSipService();
			}
		}
		catch (RemoteException re) {
			Log.e(TAG, "RemoteException catched: ", re);
		}
	}

	/**
	 * Returns the live map, not a copy, so callers see and share later changes. It is null when
	 * onCreate took the multiple-clients path.
	 */
	public final Map getStatusMap() {
		return statusValues;
	}

	public final NavigationDrawerAdapter getTabManager() {
		return tabManager;
	}

	public final void exitApplication() {
		closeApplication();
	}

	/**
	 * Posts a what-5 message with no payload.
	 */
	public final void sendRefreshMessage() {
		final Message msg = new Message();

		msg.what = 5;
		uiHandler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(
		final int requestCode,
		final int resultCode,
		final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result with REQUEST_CODE_CONTACT opens ContactCard; any other result
		// is ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case REQUEST_CODE_CONTACT:
					Intent intent = new Intent(this, ContactCard.class);

					startActivity(intent);
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// With the drawer open, Back only closes it. Otherwise the normal back handling applies.
		if (((tabManager != null)) && (tabManager.isDrawerOpen())) {
			tabManager.closeDrawer();
		}
		else {
			super.onBackPressed();
		}

	}

	/**
	 * Called when the activity is first created.
	 */
	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same counting rule as countInstalledClients. Two or more matching packages, for example
		// this app plus one other listed client, skip all setup below and only show the blocking
		// dialog.
		boolean moreClientsFound = false;

		{
			List<String> myClientList = AppUtils.getClientPackageNames();

			int numInstalledClients = 0;
			List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);

			for (int j = 0; j < installedPackages.size(); j++) {
				PackageInfo pInfo = installedPackages.get(j);

				if (pInfo.versionName != null) {
					if (myClientList.contains(pInfo.packageName)) {
						numInstalledClients++;
					}
				}
			}

			moreClientsFound = (numInstalledClients > 1);
		}

		if (moreClientsFound) {
			multipleClientsDetected = true;
			showDialog(DIALOG_MORE_CLIENTS);
		}
		else {
			try {
				AppUtils.log(TAG, "Checking for firmware tampering...", LogLevel.DEBUG);

				// The rooted-device warning is shown at most once per installation, guarded by the
				// "FirmwareTamperingWarningShown" preference. It is committed right after being
				// shown.
				if (RootDetector.isRooted()) {
					AppUtils.log(TAG, "Device detected to be rooted, is likely running a custom ROM! Mod version = "
					      + RootDetector.getModVersion(), LogLevel.WARNING);

					SharedPreferences prefs = getSharedPreferences("SharedPrefsMcClient", MODE_PRIVATE);

					if (!prefs.getBoolean("FirmwareTamperingWarningShown", false)) {
						AppUtils.showFirmwareTamperingWarning(this, uiHandler);

						SharedPreferences.Editor prefEditor = prefs.edit();

						prefEditor.putBoolean("FirmwareTamperingWarningShown", true);
						prefEditor.commit();
					}
				}
				else {
					AppUtils.log(TAG, "No firmware tampering detected.", LogLevel.DEBUG);
				}
			}
			catch (Exception e) {
				AppUtils.logException(TAG, "Exception when trying to detect firmware tampering: ", e);
			}

			// The static references are set before anything below, so code reached from the
			// following calls can already use getInstance and getAppContext.
			appContext = this.getApplicationContext();
			instance = this;
			++instanceCount;

			cleanupInternalMemory();

			AppUtils.init(this);

			// Get any error logs
			checkCrashLog();

			// setTheme must run before setContentView, because views take their theme when the
			// layout is inflated.
			setTheme(AppUtils.getThemeResId());

			setContentView(R.layout.main);
			if (AppUtils.isLightTheme()) {
				findViewById (R.id.main_content_frame).setBackgroundResource(R.drawable.app_background_holo_light);
			}
			/*
			 * Set up a list of status variables to track.
			 */
			statusValues = new HashMap(5);
			statusValues.put(registeredKey, false);
			statusValues.put(lcrStatusKey, !AppUtils
			      .isEmpty(ClientSettings.getVoiceMailNumber()));
			statusValues.put(statusUpdatedKey, false);

			// Default FMC Number Settings Launch Screen
			if (getIntent().getBooleanExtra("com.jalreto.mcclient.service.ENTERPRISE_NUMBER_SETTINGS ", false)) {
				Intent i = new Intent(this, FMCNumberSettings.class);
				startActivity(i);
			}

			// The wrapper gets this activity both as Context and as ServiceReadyListener, which
			// leads to onServiceBound once binding completes.
			sipServiceManager = new SipServiceWrapper(this, sipServiceListener, this);

			ServiceInitializer.getInstance();

			/**
			 * Enable Crash Handler (once per process: a second one would chain to the first)
			 */
			if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
				Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
			}

			Logger.debug(TAG, "In MCClient.. going to check the condition");

			// Settings delivered by SMS take priority. Only without them is a retained activation
			// dialog restored.
			if (getIntent().getBooleanExtra("com.jalreto.mcclient.service.ENTERPRISE_AASTRA_SETTINGS", false)) {
				Logger.debug(TAG, "Aastra Settings received....Launch Aastra Dialog.....");
				SettingsReceivedDialog d = new SettingsReceivedDialog(this);

				d.handleReceivedSettings();
			}
			else {
				Logger.info(TAG, "No SMS received launch the Activation dialog");
				restoreActivationState();
			}

			try {
				ListView navListView = (ListView) findViewById(R.id.main_drawer);
				DrawerLayout navDrawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
				viewPager = (SuspendableViewPager) findViewById(R.id.pager);
				viewPager.setPageMargin(10);
				// Builds the drawer in the same order and under the same conditions as setupTabs.
				// A failure anywhere in this block is logged, which can leave the drawer partly
				// filled.
				tabManager = new NavigationDrawerAdapter(this, viewPager, navDrawerLayout, navListView);
				tabManager.addItem(new DrawerItem(TAB_DIAL, DialerFragment.class, R.string.tab_dialer, R.drawable.ic_ab_dial));

				tabManager.addItem(new DrawerItem(TAB_CONTACTS, ContactsFragment.class, R.string.tab_contacts,
					R.drawable.ic_ab_contacts));

				tabManager.addItem(new DrawerItem(TAB_HISTORY, CallHistoryFragment.class, R.string.tab_history,
					R.drawable.ic_ab_history));

				tabManager.addItem(new DrawerItem(TAB_FEATURES, FeaturesMenuFragment.class, R.string.tab_features,
					R.drawable.tab_bar_features));

				tabManager.addItem(new DrawerItem(TAB_FAVORITES, FavoritesFragment.class, R.string.favorites,
					R.drawable.ic_ab_features));

				if (ClientSettings.isImEnabled() && !ClientSettings.isPresenceWithoutIm()) {
					tabManager.addItem(new DrawerItem(TAB_PRESENCE, RecentMessagesFragment.class, R.string.chat,
						R.drawable.ic_ab_presence));
					presenceTabAdded = true;
				}

				if (AppUtils.isNotEmpty(ClientSettings.getBlustarWebUrl())) {
					tabManager.addItem(new DrawerItem(TAB_BLUSTAR_WEB, BlustarWebFragment.class, R.string.blustar_web,
						R.drawable.ic_ab_blustar_web));
				}

				// Build and bind CheckBox-Item for Dualmode
				if (!AppUtils.isLimitedFunctionality() && (tabManager != null)) {
					boolean isDualmode;

					try {
						isDualmode = ClientSettings.isDualMode(this);
					}
					catch (Exception e) {
						AppUtils.logException(TAG, e);
						isDualmode = true;
					}

					boolean isVoipOver3g = false;
					SharedPreferences prefs = getSharedPreferences("SharedPrefsMcClient", MODE_PRIVATE);

					isVoipOver3g = prefs.getBoolean("VoIPover3GEnabled", false);
					DrawerItem voipOver3gToggle = new DrawerItem(TAB_VOIP_OVER_3G_TOGGLE, R.string.voip_over_3g, isVoipOver3g,
						new VoipOver3GPrefListener(this, prefs));

					DrawerItem dualModeToggle = new DrawerItem(TAB_DUAL_MODE_TOGGLE, R.string.sip_or_gsm_SIP, isDualmode,
						new Voip3GToggleListener(this, prefs, voipOver3gToggle));

					dualModeToggle.setHeaderText(getString(R.string.menu_settings));
					tabManager.bindSwitchItem(dualModeToggle);

					if ((isDualmode != false) && ClientSettings.isVoipOver3gAllowed()) {
						tabManager.bindSwitchItem(voipOver3gToggle);
					}
				}

				// DND CheckBox-Item
				if (tabManager != null) {
					DndStatusData dnd = new DndStatusData();
					boolean status = dnd.isActivated();

					dndToggleTab = new DrawerItem(TAB_DND_TOGGLE, R.string.dnd, status, new ToggleTaskListener(this, dnd));

					if (FeatureManager.getDndEnabled()) {
						tabManager.bindSwitchItem(dndToggleTab);
					}

					Logger.debug(TAG, "Util.canMakeDataConnection(DND): " + AppUtils.canMakeDataConnection("DND"));
					Logger.debug(TAG, "DNDStatusData.isActivatedByServer(): " + DndStatusData.isActivatedByServer());

					if (AppUtils.canMakeDataConnection("DND")) {
						tabManager.setSwitchEnabled(TAB_DND_TOGGLE, true);
					}
					else {
						tabManager.setSwitchEnabled(TAB_DND_TOGGLE, false);
					}
				}

				Intent i = getIntent();
				String newTab = i.getStringExtra(EXTRA_TAB_NAME);

				// DefaultTabFeature
				Logger.debug(TAG, "EXTRA_TAB_NAME: " + newTab);

				// Opens the page named by EXTRA_TAB_NAME, or the dialer when the extra is missing
				// or empty.
				if (!AppUtils.isEmpty(newTab)) {
					tabManager.selectItem(newTab);
				}
				// End of Default Tab Feature
				else {
					tabManager.selectItem(TAB_DIAL);
				}
			}
			catch (Exception error) {
				AppUtils.logException(TAG, error);
			}

			// The Notifier listener is removed again in onDestroy.
			if (AppUtils.isStatusMenuEnabled()) {
				menuStatus = new MCClientNotifierListener(this);
				Notifier.addListener(menuStatus);
			}

			// The action is compared case-insensitively. Before the first full start, the intent
			// goes to handleStartupIntent instead of handleIntent.
			if (Intent.ACTION_VIEW.equalsIgnoreCase(getIntent().getAction())) {
				if (mcclientStarted) {
					FmcCallBroadcastReceiver.handleIntent(getIntent());
				}
				else {
					FmcCallBroadcastReceiver.handleStartupIntent(getIntent());
				}
			}

			try {
				Thread.sleep(500 * 1);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Set only after the whole single-client setup, so later VIEW intents take the
			// handleIntent path.
			mcclientStarted = true;

		}
	}

	/**
	 * Builds only the multiple-clients dialog. It cannot be cancelled, so the user must press OK;
	 * any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case DIALOG_MORE_CLIENTS:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setMessage(R.string.more_clients_alert_msg).setCancelable(false)
				      .setNeutralButton(R.string.dialog_ok, new MoreClientsOkListener(this));
				dialog = builder.create();
				break;

			default:
				break;
		}

		return dialog;
	}

	/**
	 * Status icons (group 4) are added only when menuStatus exists, with their initial visibility
	 * taken from it. The AMC brand (case-insensitive) gets factory reset and every other brand
	 * gets connect. Settings and exit are always added. The third argument to add sets each item's
	 * position.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (menuStatus != null) {
			// add already returns the item; findItem then looks up that same item by id.
			MenuItem menuItem = menu.add(4, MENU_DND_STATUS, 2, "DND status");

			menuItem = menu.findItem(MENU_DND_STATUS);
			menuItem.setIcon(R.drawable.do_not_disturb);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItem.setVisible(menuStatus.dndEnabled);

			menuItem = menu.add(4, MENU_CALL_FORWARDING_STATUS, 3, "Call forwarding status");

			menuItem = menu.findItem(MENU_CALL_FORWARDING_STATUS);
			menuItem.setIcon(R.drawable.call_forward);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItem.setVisible(menuStatus.callForwardingEnabled);

			menuItem = menu.add(4, MENU_VOICE_MESSAGE_STATUS, 4, "Voice message status");

			menuItem = menu.findItem(MENU_VOICE_MESSAGE_STATUS);
			menuItem.setIcon(R.drawable.stat_notify_voicemail);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menuItem.setVisible(menuStatus.voiceMessagesWaiting);

			menuItem = menu.add(4, MENU_REGISTRATION_STATUS, 5, "Registration status");

			menuItem = menu.findItem(MENU_REGISTRATION_STATUS);
			menuItem.setIcon(R.drawable.ap_ready_gprs);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setVisible(menuStatus.registered);
		}

		// We need to check if it is AMC or not here so that the respective options menu can be shown
		if (!clientBrand.equalsIgnoreCase("AMC")) {
			menu.add(2, MENU_CONNECT, 9, R.string.menu_connect);

			MenuItem itemMenuConnect = menu.findItem(MENU_CONNECT);

			itemMenuConnect.setIcon(android.R.drawable.ic_menu_add);
		}
		else {
			menu.add(2, MENU_FACTORY_RESET, 7,
			      "        " + getResources().getString(R.string.menu_factory_reset) + "        ");

			MenuItem itemFactoryReset = menu.findItem(MENU_FACTORY_RESET);

			itemFactoryReset.setIcon(android.R.drawable.ic_menu_revert);
		}

		menu.add(3, MENU_SETTINGS, 6, R.string.menu_settings);

		MenuItem itemMenuSettings = menu.findItem(MENU_SETTINGS);

		itemMenuSettings.setIcon(android.R.drawable.ic_menu_preferences);

		menu.add(3, MENU_EXIT, 11, R.string.menu_exit);

		MenuItem itemMenuExit = menu.findItem(MENU_EXIT);

		itemMenuExit.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return true;
	}

	@Override
	public void onDestroy() {
		Logger.verbose(TAG, "onDestroy.");

		if (sipServiceManager != null) {
			sipServiceManager.disconnect();
		}

		if (menuStatus != null) {
			Notifier.removeListener(menuStatus);
			menuStatus = null;
		}

		if (--instanceCount == 0) {
			instance = null;
		}

		if (activationTask != null) {
			// Dismissed here so a dialog owned by the destroyed activity is not left showing.
			activationTask.dismiss();
		}

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logger.debug(TAG, "MCClient onNewIntent called......");

		// getIntent() here still returns the previous intent, because setIntent runs only in the
		// else branch.
		if (intent.getBooleanExtra(MCClient.EXTRA_RESTART, false)) {
			finish();
			startActivity(getIntent());
		}
		else {
			setIntent(intent);

			// An empty tab name leaves the current page selected.
			String newTab = intent.getStringExtra(EXTRA_TAB_NAME);

			if (!AppUtils.isEmpty(newTab)) {
				Logger.debug(TAG, "Switch to tab: " + newTab);
				tabManager.selectItem(newTab);
			}

			Logger.debug(TAG, "getIntent().getAction(): " + getIntent().getAction());
			Logger.info(TAG, "Uri:" + getIntent().getData());

			if (Intent.ACTION_VIEW.equalsIgnoreCase(getIntent().getAction())) {
				Logger.debug(TAG, "isMcclientAlreadyStarted: " + mcclientStarted);
				if (mcclientStarted) {
					FmcCallBroadcastReceiver.handleIntent(getIntent());
				}
				else {
					FmcCallBroadcastReceiver.handleStartupIntent(getIntent());
				}
			}
		}
	}

	/**
	 * The drawer's home button is handled first. Items handled here return true, except voice mail
	 * and unknown ids, which return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;

		if (!tabManager.handleHomeItem(item)) {
			switch (item.getItemId()) {
				case MENU_SETTINGS:
					openSettings();
					break;

				case MENU_EXIT:
					showExitDialog();
					break;

				case MENU_FACTORY_RESET:
					showAastraSettings();
					break;

				case MENU_CONNECT:
					registerFromConnect();
					break;

				case MENU_VOICE_MESSAGE_STATUS:
					Logger.debug(TAG, "onOptionsItemSelected(): Calling voice mail...");

					// Voice mail is started by sending a PendingIntent for SipService with the
					// VOICE_MAIL extra.
					Intent intent = new Intent(this, SipService.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("com.jalreto.mcclient.service.VOICE_MAIL", true);

					// The request code is Math.round(Math.random() * 100), between 0 and 100. With
					// FLAG_UPDATE_CURRENT, an existing PendingIntent with the same code and intent
					// only gets its extras updated.
					PendingIntent operation = PendingIntent
					      .getService(getApplicationContext(), (int) Math.round(Math.random() * 100), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					try {
						operation.send();
					}
					catch (PendingIntent.CanceledException e) {
						AppUtils.logException(TAG, "onOptionsItemSelected(): Exception trying to invoke voice mail: ", e);
					}

					retval = false;
					break;

				default:
					retval = false;
					break;
			}
		}

		return retval;
	}

	/**
	 * Syncs the drawer toggle after the activity state has been restored, so its indicator matches
	 * the drawer.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (tabManager != null) {
			tabManager.syncDrawerToggle();
		}
	}

	/**
	 * Runs each time the menu is shown and refreshes visibility, icon and titles from menuStatus.
	 * findItem can return null when the status items were not added, which the checks cover.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menuStatus != null) {
			MenuItem menuItem = menu.findItem(MENU_REGISTRATION_STATUS);

			if (menuItem != null) {
				menuItem.setVisible(menuStatus.registered);

				if (menuItem.isVisible()) {
					menuItem.setIcon(menuStatus.registrationStatus);
					menuItem.setTitle(menuStatus.registrationStatusText);
				}
			}

			menuItem = menu.findItem(MENU_DND_STATUS);

			if (menuItem != null) {
				menuItem.setVisible(menuStatus.dndEnabled);

				if (menuItem.isVisible()) {
					menuItem.setTitle(menuStatus.dndText);
				}
			}

			menuItem = menu.findItem(MENU_CALL_FORWARDING_STATUS);

			if (menuItem != null) {
				menuItem.setVisible(menuStatus.callForwardingEnabled);

				if (menuItem.isVisible()) {
					menuItem.setTitle(menuStatus.callForwardingText);
				}
			}

			menuItem = menu.findItem(MENU_VOICE_MESSAGE_STATUS);

			if (menuItem != null) {
				menuItem.setVisible(menuStatus.voiceMessagesWaiting);

				if (menuItem.isVisible()) {
					menuItem.setTitle(menuStatus.voiceMessagesText);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Called when MCClient gets focus and the activity resumes.
	 */
	@Override
	protected void onResume() {
		Logger.debug(TAG, "MCClient on Resume called......");

		super.onResume();

		if (!multipleClientsDetected) {
			if (tabManager != null) {
				// update tab if needed
				updatePresenceTab();

				boolean isDualmode;

				try {
					isDualmode = ClientSettings.isDualMode(this);
				}
				catch (Exception e) {
					AppUtils.logException(TAG, e);
					isDualmode = true;
				}

				tabManager.setSwitchChecked(TAB_DUAL_MODE_TOGGLE, isDualmode);

			}

			Intent i = new Intent(MCClient.this.getApplicationContext(), WidgetStatusService.class);

			i.putExtra("sendUpdate", true);
			startService(i);

			try {
				Logger
				      .debug(
				         TAG,
				         "MCClient on Resume called......SipService.getInstance().isInCall():"
				               + SipService.getInstance().isInCall() + " SipService.isDirectCall: "
				               + SipService.externalGsmCall + " CallCard.mCallCardPaused: "
				               + CallCard.paused + " CallCard.mCallCardDestroyedDuringCall: "
				               + CallCard.sipConnectedAtDestroy);

				// The call screen reopens only during an in-app SIP call, not an external GSM
				// call, and only when the call card was paused or destroyed while connected. Any
				// exception here is swallowed.
				if (SipService.getInstance().isInCall() && !SipService.externalGsmCall
				      && (CallCard.paused || CallCard.sipConnectedAtDestroy)) {
					Logger.debug(TAG, "relaunching the call card...");

					Intent callCardIntent = InCallIntents
					      .newCallCardIntent(this);

					startActivity(callCardIntent);
				}
			}
			catch (Exception e) {}

			// Contacts reload only when the handler is ready and not already loading.
			if (!ContactsHandler.isLoading() && ContactsHandler.isReady()) {
				ContactsHandler.reloadContacts();
			}

			if (sipServiceManager != null) {
				if (!sipServiceManager.isCallActive() && !connectAttempted) {
					sipServiceManager.placeCall("", false, -1);
				}
			}

			// Refreshes the LCR key from the voicemail number in case settings changed while
			// paused.
			statusValues.put(lcrStatusKey, !AppUtils
			      .isEmpty(ClientSettings.getVoiceMailNumber()));
			updateStatusFlag();

			// The popup needs limited functionality, the intent extra and no earlier popup. The
			// extra is then removed, so later resumes with the same intent do not show it again.
			if (AppUtils.isLimitedFunctionality() && getIntent()
			      .getBooleanExtra("com.jalreto.mcclient.service.LIMITED_FUNCTIONALITY_POPUP", false) && !limitedPopupShown) {

				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
				alertbox.setMessage(R.string.limited_functionality_popup).setCancelable(true)
				      .setNegativeButton(R.string.dialog_ok, new LimitedPopupOkListener(this));

				alertbox.setOnCancelListener(new LimitedPopupCancelListener(this));
				alertbox.setTitle(R.string.limited_functionality);
				alertbox.setIcon(R.drawable.stat_sys_functionality);

				AlertDialog alert = alertbox.create();
				limitedPopupShown = true;

				alert.show();
				getIntent().removeExtra("com.jalreto.mcclient.service.LIMITED_FUNCTIONALITY_POPUP");
			}
		}
	}

	/**
	 * Hands the activation dialog snapshot to the next instance; restoreActivationState reads it
	 * back in onCreate. Returns null when no dialog exists.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return (activationTask != null) ? activationTask.saveState() : null;
	}

	/**
	 * Activity state save. Saves the selected tab.
	 */
	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		if (tabManager != null) {
			// Stores the tag of the current drawer page under the key "tab".
			out.putString("tab", tabManager.getCurrentTag());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// When WidgetStatusService has features pending, the flag is cleared and the activity
		// finishes at once with RESULT_OK.
		if (!multipleClientsDetected) {
			if (WidgetStatusService.getFeaturesPending()) {
				WidgetStatusService.setFeaturesPending(false);
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
