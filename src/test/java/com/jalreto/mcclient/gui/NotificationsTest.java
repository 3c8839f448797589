/*
 * Drives the main screen through a Harness that runs the app against a PBX the test controls, then
 * reads the posted notifications back from the shadowed NotificationManager and checks their text,
 * icons and content intents. Each test builds a fresh Harness in setUp and stops it in tearDown,
 * so registration, settings and network state do not carry from one test to the next. Most checks
 * poll with harness.pump until a condition holds or a timeout passes, because registration, PBX
 * events and broadcasts reach the client asynchronously. The menu helper rebuilds the options menu
 * as the action bar would, and tap sends a notification's content intent and returns what was
 * delivered.
 */
package com.jalreto.mcclient.gui;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalreto.RadioManager.Service.NetworkManagerService;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.settings.FMCNumberSettings;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.pbx.PbxCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The status-bar notifications the user sees and where they lead. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * Recreated for every test in setUp; it gives access to the app, the PBX and the main activity
	 * controller the tests drive.
	 */
	private Harness harness;
	/**
	 * Looked up once per test; its shadow keeps every posted notification by id, which is where
	 * shown reads from.
	 */
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		notifications = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/**
	 * Returns null while no notification with that id is posted, so the polls check for null
	 * before reading the notification's text or icon.
	 */
	private Notification shown(int id) {
		return shadowOf(notifications).getNotification(id);
	}

	/**
	 * String.valueOf turns a missing text into the string "null" instead of throwing, so a missing
	 * text makes a comparison fail rather than crash the poll.
	 */
	private static String text(Notification n) {
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** The options menu as the action bar shows it. */
	private static RoboMenu menu(MCClient client) {
		// Both panel calls are needed: the create call fills the menu, and the prepare call runs
		// the activity's prepare step, so item visibility and titles match the client's current
		// state, which the tests assert on.
		RoboMenu menu = new RoboMenu(client);
		client.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		client.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Taps a notification: its content intent is sent and Android delivers it. */
	private Intent tap(Notification n) throws Exception {
		// The PendingIntent is sent as Android would on a tap, and the pump afterwards lets the
		// delivery run before the saved intent is read back.
		n.contentIntent.send();
		harness.pump(() -> true, 0);
		// The saved intent is returned so callers can check the tab name or popup flag it carries.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void statusNotificationAndActionBarIconFollowTheRegistration() throws Exception {
		MCClient client = harness.launchMain();
		// The registration wait alone is not enough: the status notification may be posted later,
		// so its text is polled separately for up to ten seconds.
		assertTrue(harness.awaitRegistered(60000));
		assertTrue(harness.pump(() -> shown(Notifier.NOTIFICATION_STATUS) != null
				&& client.getString(R.string.sip_registered).equals(text(shown(Notifier.NOTIFICATION_STATUS))), 10000));
		assertEquals(R.drawable.ap_ready, shown(Notifier.NOTIFICATION_STATUS).getSmallIcon().getResId());
		// The menu item with id 9, held here as status, must be visible and titled like the
		// notification.
		android.view.MenuItem status = menu(client).findItem(9);
		assertTrue(status.isVisible());
		assertEquals(client.getString(R.string.sip_registered), String.valueOf(status.getTitle()));

		// The PBX no longer takes the password: Connect re-registers and fails.
		harness.pbx.users.put(Harness.USER, "changed");
		assertTrue(Harness.selectMenuItem(client, 8));
		// The icon changing to ap_fail marks the failed registration; the text is read only after
		// that, so both checks see the same update.
		assertTrue(harness.pump(() -> shown(Notifier.NOTIFICATION_STATUS).getSmallIcon().getResId() == R.drawable.ap_fail, 30000));
		assertEquals(client.getString(R.string.sip_unregistered), text(shown(Notifier.NOTIFICATION_STATUS)));
	}

	@Test
	public void missedCallNotifiedUntilTheHistoryIsShown() throws Exception {
		harness.useWifi();
		MCClient client = harness.launchMain();
		assertTrue(harness.awaitRegistered(60000));
		// With the scripted answers cleared, the call is left ringing until the test cancels it.
		harness.pbx.callAnswers.clear();
		PbxCall call = harness.pbx.call(Harness.USER, "2001", "Bob Baker", null);
		assertTrue(harness.pump(() -> "ringing".equals(call.state()), 30000));
		// The cancel comes only after the PBX sees the call ringing, so the client has received it
		// and records it as missed.
		call.cancel();
		assertTrue(harness.pump(() -> shown(Notifier.NOTIFICATION_MISSED_CALL) != null, 30000));
		Notification missed = shown(Notifier.NOTIFICATION_MISSED_CALL);
		assertEquals(client.getString(R.string.missed_call), String.valueOf(missed.extras.getCharSequence(Notification.EXTRA_TITLE)));
		// Either the name or the number is accepted, so the check holds whichever one the
		// notification shows.
		assertTrue(text(missed).contains("Bob Baker") || text(missed).contains("2001"));
		// The content intent is inspected without sending it: the intent it holds must open the
		// history tab.
		assertEquals(MCClient.TAB_HISTORY, shadowOf(missed.contentIntent).getSavedIntent().getStringExtra(MCClient.EXTRA_TAB_NAME));

		// Selecting the history tab is what must clear the notification; the poll gives the cancel
		// up to ten seconds.
		client.getTabManager().selectItem(MCClient.TAB_HISTORY);
		assertTrue(harness.pump(() -> shown(Notifier.NOTIFICATION_MISSED_CALL) == null, 10000));
	}

	@Test
	public void voicemailWaitingNotifiedWithCountAndTapCallsVoicemail() throws Exception {
		// The voicemail number is stored before launch; the tap at the end must call exactly this
		// number.
		SettingsStore.putString(harness.app, "FMCNumberSettings", "voice_mail_number", "800");
		harness.useWifi();
		MCClient client = harness.launchMain();
		assertTrue(harness.awaitRegistered(60000));
		// The counts 2 and 1 passed to the PBX are expected in the notification text as "2/1".
		harness.pbx.notifyVoicemail(Harness.USER, 2, 1);
		assertTrue(harness.pump(() -> shown(Notifier.NOTIFICATION_VOICEMAIL) != null, 30000));
		assertTrue(text(shown(Notifier.NOTIFICATION_VOICEMAIL)).contains("2/1"));
		// An extra pump lets pending work finish before the menu is rebuilt; menu item 12 must
		// then be visible.
		harness.pump(() -> true, 0);
		assertTrue(menu(client).findItem(12).isVisible());

		// Success is measured at the PBX: after the tap, the first call it sees must be to 800.
		tap(shown(Notifier.NOTIFICATION_VOICEMAIL));
		assertTrue(harness.pump(() -> !harness.pbx.calls().isEmpty(), 30000));
		assertEquals("800", harness.pbx.calls().get(0).number);
	}

	@Test
	public void forwardingAndDndReportedAtRegistrationShowOngoingNotifications() throws Exception {
		// Both headers are set before launch, so they are in place when the client first
		// registers.
		harness.pbx.registerHeaders.put("X-HPMC-CFW-Status", "on");
		harness.pbx.registerHeaders.put("X-Jalreto-DnD-active", "on");
		MCClient client = harness.launchMain();
		assertTrue(harness.awaitRegistered(60000));
		// The two ongoing notifications are awaited together; menu items 10 and 11 must then be
		// visible.
		assertTrue(harness.pump(() -> shown(Notifier.NOTIFICATION_FORWARDING) != null && shown(Notifier.NOTIFICATION_DND) != null, 10000));
		RoboMenu menu = menu(client);
		assertTrue(menu.findItem(10).isVisible());
		assertTrue(menu.findItem(11).isVisible());
		// Tapping the DND notification must deliver an intent that opens the features tab.
		assertEquals(MCClient.TAB_FEATURES, tap(shown(Notifier.NOTIFICATION_DND)).getStringExtra(MCClient.EXTRA_TAB_NAME));
	}

	/**
	 * Sets the shadow ConnectivityManager's state and only then broadcasts CONNECTIVITY_ACTION, so
	 * any receiver that queries the manager reads the new state. With wifi false, no network is
	 * active and both Wi-Fi and mobile read DISCONNECTED; with wifi true, Wi-Fi is the active,
	 * connected network and mobile stays DISCONNECTED.
	 */
	private void network(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(wifi ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// A null active network is how Android reports having no connection at all.
		shadowOf(cm).setActiveNetworkInfo(wifi ? info : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// EXTRA_NO_CONNECTIVITY is true exactly when Wi-Fi is being taken away.
		intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !wifi);
		harness.app.sendBroadcast(intent);
	}

	@Test
	public void noNetworkShowsLimitedFunctionalityUntilANetworkReturns() throws Exception {
		harness.useWifi();
		MCClient client = harness.launchMain();
		assertTrue(harness.awaitRegistered(60000));
		// Waits until the harness has seen a network, so that the loss below is a change; this
		// wait's result is not asserted.
		harness.pump(() -> harness.network != null, 10000);

		network(false);
		assertTrue(harness.pump(() -> shown(Notifier.NOTIFICATION_LIMITED) != null, 20000));
		Notification limited = shown(Notifier.NOTIFICATION_LIMITED);
		assertEquals(client.getString(R.string.limited_functionality), text(limited));
		// The tap's intent must open the dial tab and carry the limited-functionality popup flag.
		Intent opened = tap(limited);
		assertEquals(MCClient.TAB_DIAL, opened.getStringExtra(MCClient.EXTRA_TAB_NAME));
		assertTrue(opened.getBooleanExtra("com.jalreto.mcclient.service.LIMITED_FUNCTIONALITY_POPUP", false));
		// The tap reaches the running screen (singleTop), which shows the popup while still offline.
		harness.main.newIntent(opened).pause().resume();
		// The pump lets the resumed activity show its dialog before the latest dialog is read.
		harness.pump(() -> true, 0);
		AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(client.getString(R.string.limited_functionality), String.valueOf(shadowOf(popup).getTitle()));

		// Restoring Wi-Fi must remove the notification within twenty seconds.
		network(true);
		assertTrue(harness.pump(() -> shown(Notifier.NOTIFICATION_LIMITED) == null, 20000));
	}

	@Test
	public void voicemailWithoutNumberAsksForItInTheFmcNumberSettings() throws Exception {
		MCClient client = harness.launchMain();
		assertTrue(harness.awaitRegistered(60000));
		// Voicemail asked for (as the voicemail icon, notification and widget button ask the service).
		harness.app.startService(new Intent(harness.app, SipService.class).putExtra("com.jalreto.mcclient.service.VOICE_MAIL", true));
		// With no voicemail number stored, the request must post a notification with id 9 whose
		// text ends with the not-set message.
		assertTrue(harness.pump(() -> shown(9) != null, 10000));
		Notification notSet = shown(9);
		assertTrue(text(notSet).endsWith(client.getString(R.string.notification_number_not_set)));

		// Later status notifications leave its tap working.
		assertTrue(Harness.selectMenuItem(client, 8));
		// Waits for further REGISTER requests and a registered service, so the status notification
		// has been posted again before the earlier notification is tapped.
		assertTrue(harness.pump(() -> harness.pbx.received("REGISTER").size() > 3 && SipService.isRegistered(), 30000));
		// The notification captured before the re-registration is tapped, not a fresh lookup, so
		// the check shows its tap still works.
		Intent opened = tap(notSet);
		// The delivered intent is given to a newly built MCClient, which must go on to start the
		// FMC number settings.
		MCClient fromNotification = Robolectric.buildActivity(MCClient.class, opened).setup().get();
		harness.pump(() -> true, 0);
		Intent settings = shadowOf(fromNotification).getNextStartedActivity();
		// Started activities are taken in order until the settings screen turns up; null means it
		// was never started, and the assertion then fails.
		while (settings != null && !FMCNumberSettings.class.getName().equals(settings.getComponent().getClassName())) {
			settings = shadowOf(fromNotification).getNextStartedActivity();
		}
		assertNotNull(settings);
	}
}
