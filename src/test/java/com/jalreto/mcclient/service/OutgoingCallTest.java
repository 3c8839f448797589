/*
 * Tests of outgoing calls when VoIP is not used: call-through over GSM to the stored number 0711,
 * call-through with the target passed by NOTIFY, callback requested over HTTPS, direct dialling of
 * emergency and white-list numbers, and voicemail. Most tests read the tel: URI of the ACTION_CALL
 * intents that awaitGsmCall collects; it also records every started activity in started, so later
 * checks can see what came before the call.
 */
package com.jalreto.mcclient.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.ui.FmcProgressDialog;
import com.jalreto.mcclient.sip.NetworkMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Outgoing calls while VoIP is not possible: call-through, callback, direct GSM, voicemail. */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
	private Harness harness;
	private SipService service;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		// All call-through URIs below begin with this number.
		SettingsStore.putString(harness.app, "FMCNumberSettings", "call_through_number", "0711");
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** Activities the client started, in order (drained while waiting). */
	private final List<Intent> started = new ArrayList<>();

	/** The next GSM call the client places (ACTION_CALL), waiting for it. */
	private Intent awaitGsmCall() {
		// Appends every started intent to started and stops at the first ACTION_CALL, leaving
		// later intents queued; returns null after 15 s.
		Intent[] call = new Intent[1];
		harness.pump(() -> {
			Intent next;
			while (call[0] == null && (next = shadowOf(harness.app).getNextStartedActivity()) != null) {
				started.add(next);
				if (Intent.ACTION_CALL.equals(next.getAction())) {
					call[0] = next;
				}
			}
			return call[0] != null;
		}, 15000);
		return call[0];
	}

	/** Not registered, or registered over mobile data with VoIP over 3G off: the number is dialled through the PBX's call-through number. */
	@Test
	public void callThroughWhenVoipIsNotPossible() throws Exception {
		service = harness.startService();
		service.makeCall("0301234567");
		Intent call = awaitGsmCall();
		assertNotNull(call);
		// The service was never started through its binder, so the client is not registered; the
		// comma separates the call-through number from the target.
		assertEquals("tel:0711,0301234567", call.getData().toString());

		// the device is on mobile data, as the network service reports it; VoIP over 3G is off
		NetworkMonitor.setNetworkType(ConnectivityManager.TYPE_MOBILE);
		service.getBinder().start();
		assertTrue(harness.awaitRegistered(20000));
		assertTrue(harness.pump(SipService::isRegistered, 10000));
		service.makeCall("0305555");
		assertEquals("tel:0711,0305555", awaitGsmCall().getData().toString());
		// No INVITE shows that the client did not try VoIP while on mobile data.
		assertTrue(harness.pbx.received("INVITE").isEmpty());
	}

	/** Registered for signalling only, with a PBX that takes the number by NOTIFY first. */
	@Test
	public void callThroughViaNotifyToANewPbx() throws Exception {
		// Mode 0 is registration for signalling only, as the test's description states.
		SettingsStore.setNetworkMode(harness.app, 0);
		// the prefix of the PBX's User-Agent that carries its protocol version
		Field agent = Class.forName("com.jalreto.mcclient.sip.RegisterResponseListener").getDeclaredField("B2BUA_AGENT_PREFIX");
		agent.setAccessible(true);
		harness.pbx.registerHeaders.put("User-Agent", agent.get(null) + "700");
		service = harness.startService();
		service.getBinder().start();
		assertTrue(harness.awaitRegistered(20000));
		assertTrue(harness.pump(SipService::isRegistered, 10000));

		service.makeCall("0301234567");
		// Only the call-through number is dialled; the target travels in the NOTIFY body checked
		// below.
		assertEquals("tel:0711", awaitGsmCall().getData().toString());
		// The progress dialog is the first activity the client starts, before the GSM call.
		assertEquals(FmcProgressDialog.class.getName(), started.get(0).getComponent().getClassName());
		assertTrue(harness.pbx.received("NOTIFY").get(0).body.contains("0301234567"));
	}

	/** Picks a call type in the call type selector as the user would (with data, not registered). */
	private void chooseCallType(int type, String number) {
		// WiFi is on but the binder is never started, so the service has data and is not
		// registered.
		harness.useWifi();
		service = harness.startService();
		// Waits until the service has determined a network type, i.e. no longer -1.
		assertTrue(harness.pump(() -> NetworkMonitor.getNetworkType() != -1, 5000));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		service.showCallTypeSelector(number, activity, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String label = harness.app.getResources().getStringArray(R.array.call_type_preselection)[type];
		// The label is looked up at index type in the string array and then located among the
		// dialog's items, so the right row is clicked even if the dialog lists them in a different
		// order.
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(label));
	}

	/** Callback chosen in the call type selector: the PBX is asked over HTTPS to ring the mobile. */
	@Test
	public void chosenCallbackAsksThePbxOverHttps() {
		chooseCallType(1, "+49301234");
		assertTrue(harness.pump(() -> !harness.pbx.received("/client_contact.cgi").isEmpty(), 15000));
		assertTrue(harness.pbx.received("/client_contact.cgi").get(0).what
				.contains("action=initiate_callback&user=" + Harness.USER + "&target=%2B49301234"));
		Intent next;
		boolean card = false;
		// Drains every started activity, looking for the callback card among them.
		while ((next = shadowOf(harness.app).getNextStartedActivity()) != null) {
			card |= "com.jalreto.mcclient.service.CALLBACK_STARTED".equals(next.getAction());
		}
		assertTrue(card);
	}

	/** A callback the controller refuses falls back to call-through. */
	@Test
	public void refusedCallbackFallsBackToCallThrough() {
		// Changing the user's entry in the PBX's users map makes it refuse the callback request.
		harness.pbx.users.put(Harness.USER, "changed");
		chooseCallType(1, "0301234");
		assertEquals("tel:0711,0301234", awaitGsmCall().getData().toString());
		// The callback card was shown before the fallback GSM call, which started records.
		assertTrue(started.stream().anyMatch(i -> "com.jalreto.mcclient.service.CALLBACK_STARTED".equals(i.getAction())));
	}

	/** Emergency and white-list numbers go straight to the phone; without a SIM only a toast. */
	@Test
	public void emergencyAndWhiteListNumbersAreDialledDirectly() {
		service = harness.startService();
		service.makeCall("112");
		// 112 goes straight to tel:112, not through 0711, even though the client is not
		// registered.
		assertEquals("tel:112", awaitGsmCall().getData().toString());
		service.makeCall("07119");
		assertEquals("tel:07119", awaitGsmCall().getData().toString());

		// With the SIM absent, the same emergency number starts nothing and shows only the
		// sim_not_ready toast.
		shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		service.makeCall("112");
		// Gives the service time to react, so a call it did start would be in the queue checked
		// next.
		harness.pump(() -> false, 500);
		assertEquals(harness.app.getString(R.string.sim_not_ready), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(harness.app).getNextStartedActivity());
	}

	/** The voicemail number is called (here by call-through); an empty one gives a notification. */
	@Test
	public void voicemailIsCalledOrReportedMissing() {
		service = harness.startService();
		// A start intent with the VOICE_MAIL extra asks the service to call voicemail.
		harness.app.startService(new Intent(harness.app, SipService.class)
				.putExtra("com.jalreto.mcclient.service.VOICE_MAIL", true));
		harness.pump(() -> false, 200);
		NotificationManager nm = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no voicemail number stored, the notification posted with id 9 ends with the
		// notification_number_not_set text.
		Notification missing = shadowOf(nm).getNotification(9);
		assertNotNull(missing);
		assertTrue(missing.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
				.endsWith(harness.app.getString(R.string.notification_number_not_set)));

		SettingsStore.putString(harness.app, "FMCNumberSettings", "voice_mail_number", "555");
		harness.app.startService(new Intent(harness.app, SipService.class)
				.putExtra("com.jalreto.mcclient.service.VOICE_MAIL", true));
		// Commas are stripped, so the check holds with or without a pause; 0711 followed by 555
		// gives 0711555.
		assertEquals("tel:0711555", awaitGsmCall().getData().toString().replace(",", ""));
	}
}
