/*
 * Checks the main screen as it is launched. The tests cover its drawer, foreground registration,
 * the start-up checks that block it (another brand installed, a rooted build), the first-start
 * Wi-Fi and battery dialogs, the EULA and privacy dialogs of a brand that shows them, the
 * crash-log offer, and the Exit menu. Most tests find a dialog by its formatted message through
 * dialogSaying, press a button, and pump once so the dialog's handler runs. Static fields of
 * MCClient, such as clientBrand and multipleClientsDetected, outlive a test, so they are reset in
 * tearDown or in finally blocks.
 */
package com.jalreto.mcclient.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.contacts.DialerFragment;
import com.jalreto.mcclient.service.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen as the user opens it, its start-up checks and dialogs, its Exit menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
		// read again from the label by the next start
		MCClient.clientBrand = "";
	}

	/**
	 * Builds every row with a fresh view (convertView is null) and reads its text1, so each row
	 * layout must contain android.R.id.text1.
	 */
	static List<String> drawerRows(MCClient client) {
		ListView list = (ListView) client.findViewById(R.id.main_drawer);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView text = (TextView) row.findViewById(android.R.id.text1);
			rows.add(String.valueOf(text.getText()));
		}
		return rows;
	}

	/** The shown dialog with this message (its resource and format arguments), or null. */
	static AlertDialog dialogSaying(Context context, int messageRes, Object... args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Integer) {
				args[i] = context.getString((Integer) args[i]);
			}
		}
		String message = context.getString(messageRes, args);
		AlertDialog found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
				found = (AlertDialog) d;
			}
		}
		return found;
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// A zero-wait pump after the click lets the button's handler run before the caller
		// asserts.
		harness.pump(() -> true, 0);
	}

	@Test
	public void launcherShowsDrawerPagesAndRegistersInForeground() {
		MCClient client = harness.launchMain();
		assertTrue(harness.awaitRegistered(60000));

		List<String> rows = drawerRows(client);
		assertEquals("Dialer", rows.get(0));
		assertEquals("Contacts", rows.get(1));
		assertEquals("History", rows.get(2));
		assertEquals("Features", rows.get(3));
		assertEquals("Favorites", rows.get(4));
		// The drawer's section header reads "SETTINGS" in capitals, and its position is not
		// checked.
		assertTrue(rows.contains("SETTINGS"));
		assertTrue(rows.contains("Dual mode (Wi-Fi and mobile)"));
		assertEquals(MCClient.TAB_DIAL, client.getTabManager().getCurrentTag());
		assertTrue(client.getTabManager().getItem(0) instanceof DialerFragment);

		assertNotNull(client.sipServiceManager.getService());
		// The service must have gone to the foreground with a notification for registration to
		// count as in the foreground.
		Notification foreground = shadowOf(harness.service.get()).getLastForegroundNotification();
		assertNotNull(foreground);
	}

	@Test
	public void anotherClientBrandInstalledBlocksTheStart() {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.jalreto.amc";
		other.versionName = "2.0";
		// The other package is installed before launch, because the check runs when the screen
		// starts.
		shadowOf(harness.app.getPackageManager()).installPackage(other);
		try {
			MCClient client = harness.launchMain();
			AlertDialog dialog = dialogSaying(client, R.string.more_clients_alert_msg);
			assertNotNull(dialog);
			// A null sipServiceManager shows that the blocked start never reached the service.
			assertNull(client.sipServiceManager);
			click(dialog, DialogInterface.BUTTON_NEUTRAL);
			assertTrue(client.isFinishing());
		}
		finally {
			// The static flag is reset even if an assertion fails, so later tests in the same JVM
			// start unblocked.
			MCClient.multipleClientsDetected = false;
		}
	}

	@Test
	public void rootedPhoneGetsTheTamperingAlertOnce() {
		// The build tags are set to "test-keys" before launch.
		ShadowBuild.setTags("test-keys");
		MCClient client = harness.launchMain();
		harness.pump(() -> true, 0);
		AlertDialog alert = dialogSaying(client, R.string.firmware_tampering_detected);
		assertNotNull(alert);
		alert.dismiss();
		// The first screen is destroyed completely, and harness.main is then cleared, before a
		// second MCClient is built.
		harness.main.pause().stop().destroy();

		harness.main = null;
		MCClient again = org.robolectric.Robolectric.buildActivity(MCClient.class).setup().get();
		harness.pump(() -> true, 0);
		// The second start shows no tampering alert, so the alert is shown only once.
		assertNull(dialogSaying(again, R.string.firmware_tampering_detected));
	}

	@Test
	public void wifiSleepAndBatteryDialogsAtFirstStart() {
		// With the default sleep policy, the first start asks about Wi-Fi sleep.
		Settings.System.putInt(harness.app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
				Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
		MCClient client = harness.launchMain();
		harness.pump(() -> dialogSaying(client, R.string.wifi_dialog_content) != null, 5000);

		click(dialogSaying(client, R.string.wifi_dialog_content), DialogInterface.BUTTON_POSITIVE);
		// -1 is the fallback if the setting is missing, so the assertion shows that OK stored
		// WIFI_SLEEP_POLICY_NEVER.
		assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER,
				Settings.System.getInt(harness.app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, -1));

		AlertDialog batteryDialog = dialogSaying(client, R.string.ignore_battery_optimizations_needed_toast, R.string.app_name);
		assertNotNull(batteryDialog);
		// Even the negative button starts the system request for battery optimizations, and it
		// records that the request was made.
		click(batteryDialog, DialogInterface.BUTTON_NEGATIVE);
		Intent request = shadowOf(harness.app).getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
		assertTrue(client.getSharedPreferences("SharedPrefsMcClient", Context.MODE_PRIVATE)
				.getBoolean("IgnoreAndroidBatteryOptimizationsRequested", false));
	}

	@Test
	public void exitUnregistersStopsTheServiceAndCloses() {
		MCClient client = harness.launchMain();
		assertTrue(harness.awaitRegistered(60000));

		// Menu item 3 is Exit. It asks for confirmation before anything happens.
		assertTrue(shadowOf(client).clickMenuItem(3));
		AlertDialog confirm = dialogSaying(client, R.string.menu_exit_dialog);
		assertNotNull(confirm);
		click(confirm, DialogInterface.BUTTON_POSITIVE);

		assertTrue(client.isFinishing());
		// The PBX drops the user's contact once the un-REGISTER with Expires "0" arrives.
		assertTrue(harness.pump(() -> harness.pbx.contact(Harness.USER) == null, 30000));
		assertEquals("0", harness.pbx.received("REGISTER").get(harness.pbx.received("REGISTER").size() - 1).header("Expires"));
		List<String> stopped = new ArrayList<String>();
		assertTrue(harness.pump(() -> {
			// Each pump drains the stopped-services queue into stopped. The condition holds once
			// SipService appears there.
			for (Intent i; (i = shadowOf(harness.app).getNextStoppedService()) != null;) {
				stopped.add(i.getComponent().getClassName());
			}
			return stopped.contains(SipService.class.getName());
		}, 30000));
		// The app context is cleared on exit, so it reads as null.
		assertNull(MCClient.getAppContext());
	}
	@Test
	public void thisBrandStartsWithoutEulaAndPrivacyDialogs() {
		MCClient client = harness.launchMain();
		// This waits for the service to bind, which happens after the start-up checks.
		harness.pump(() -> client.sipServiceManager.getService() != null, 30000);
		String title = client.getString(R.string.eula_title);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(title.equals(String.valueOf(shadowOf(d).getTitle())));
		}
		// The start-up checks ran: the battery question of the first start is up.
		assertNotNull(dialogSaying(client, R.string.ignore_battery_optimizations_needed_toast, R.string.app_name));
	}

	/** The EULA or privacy dialog shown, after checking that its page is the given one and the app's assets hold it. */
	private static AlertDialog disclaimerShowing(MCClient client, String url) throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(client.getString(R.string.eula_title), String.valueOf(shadowOf(dialog).getTitle()));
		WebView page = (WebView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		client.getAssets().open(url.substring("file:///android_asset/".length())).close();
		return dialog;
	}

	@Test
	public void eulaAcceptedLeadsToPrivacyWhoseDeclineQuits() throws Exception {
		// a brand that shows the EULA and the privacy statement (and labels the dialer in its own font)
		MCClient.clientBrand = "telecomitalia";
		MCClient client = harness.launchMain();
		assertTrue(harness.pump(() -> client.sipServiceManager.getService() != null, 30000));
		SharedPreferences prefs = client.getSharedPreferences("SharedPrefsMcClient", Context.MODE_PRIVATE);

		click(disclaimerShowing(client, DisclaimerDialog.EULA_URL), DialogInterface.BUTTON_POSITIVE);
		// Accepting the EULA records that it was shown, and then the privacy dialog follows.
		assertTrue(prefs.getBoolean(DisclaimerDialog.EULA_SHOWN_KEY, false));

		AlertDialog privacy = disclaimerShowing(client, DisclaimerDialog.PRIVACY_URL);
		click(privacy, DialogInterface.BUTTON_NEGATIVE);
		// Declining privacy stores nothing, then closes the screen and un-registers from the PBX.
		assertFalse(prefs.getBoolean(DisclaimerDialog.PRIVACY_SHOWN_KEY, false));
		assertTrue(client.isFinishing());
		assertTrue(harness.pump(() -> harness.pbx.contact(Harness.USER) == null, 30000));
	}

	@Test
	public void crashLogOfferedAtTheNextStartAndMailed() throws Exception {
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Throwable[] passedOn = new Throwable[1];
		// The capturing handler is installed before launch. passedOn[0] shows that the crash still
		// reaches it after the app's own handling.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
		try {
			harness.launchMain();
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("crash under test");
			});
			crashing.start();
			// join makes sure the crash has been handled before its message is read.
			crashing.join();
			assertEquals("crash under test", passedOn[0].getMessage());
			harness.main.pause().stop().destroy();

			// A new MCClient is built after the first one is destroyed, as the next start would
			// be.
			MCClient again = org.robolectric.Robolectric.buildActivity(MCClient.class).setup().get();
			AlertDialog offer = dialogSaying(again, R.string.crash_dialog_header);
			assertNotNull(offer);
			click(offer, DialogInterface.BUTTON_POSITIVE);
			Intent chooser = shadowOf(harness.app).getNextStartedActivity();
			// Skips the other started intents up to the chooser that wraps the mail.
			while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
				chooser = shadowOf(harness.app).getNextStartedActivity();
			}
			Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_SEND, send.getAction());
			assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("crash under test"));
			// The crash log is gone once it has been offered and mailed.
			assertFalse(com.jalreto.mcclient.service.Logger.hasCrashLog());
		}
		finally {
			// The earlier default handler is restored even if the test fails.
			Thread.setDefaultUncaughtExceptionHandler(previous);
		}
	}

	@Test
	public void sendTraceAndBatteryMenusOfTheSettings() {
		// Only the service is created, with no main screen, for the settings screens below.
		harness.createService();
		com.jalreto.mcclient.gui.settings.MiscSettings misc = org.robolectric.Robolectric
				.buildActivity(com.jalreto.mcclient.gui.settings.MiscSettings.class).setup().get();
		// The MiscSettings menu item Menu.FIRST sends a trace through a chooser whose inner intent
		// is ACTION_SEND.
		assertTrue(shadowOf(misc).clickMenuItem(android.view.Menu.FIRST));
		Intent chooser = shadowOf(harness.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		com.jalreto.mcclient.gui.settings.SettingsScreen settings = org.robolectric.Robolectric
				.buildActivity(com.jalreto.mcclient.gui.settings.SettingsScreen.class).setup().get();
		// Item 3 asks for the battery exemption while the app is not yet exempt.
		assertTrue(shadowOf(settings).clickMenuItem(3));
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
				shadowOf(harness.app).getNextStartedActivity().getAction());
		shadowOf((PowerManager) harness.app.getSystemService(Context.POWER_SERVICE))
				.setIgnoringBatteryOptimizations(harness.app.getPackageName(), true);
		// Once the app is exempt, the same item only shows a toast and starts no request.
		assertTrue(shadowOf(settings).clickMenuItem(3));
		harness.pump(() -> true, 0);
		assertEquals(settings.getString(R.string.battery_optimizations_ignored_already_toast),
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
