/*
 * Checks the call-type chooser that a long press on Dial opens. choose types 5551234, opens the
 * dialog, asserts the wanted label is offered and picks it. cellularCall reports the number of any
 * cellular call started as a result. One test runs registered and covers direct, anonymous and
 * copy. The other runs unregistered on Wi-Fi, with the PBX's web side reachable, and covers
 * callback and call-through.
 */
package com.jalreto.mcclient.contacts;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A long press on Dial offers the call types; the chosen one places the call. */
@RunWith(RobolectricTestRunner.class)
public class CallTypeChooserTest {
	private Harness harness;
	private MCClient main;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		// Both settings are written before any main screen launches, so every test sees the
		// call-through number and the anonymous prefix.
		SettingsStore.putString(harness.app, "FMCNumberSettings", "call_through_number", "0800111");
		SettingsStore.putString(harness.app, "MiscSettings", "anonymous_call_prefix", "*31#");
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** Types 5551234, long-presses Dial and picks the row; returns the rows offered. */
	private List<CharSequence> choose(String label) {
		for (int key : new int[] { R.id.five, R.id.five, R.id.five, R.id.one, R.id.two, R.id.three, R.id.four }) {
			main.findViewById(key).performClick();
		}
		main.findViewById(R.id.dialButton).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> rows = Arrays.asList(shadowOf(dialog).getItems());
		// On failure, the message lists the rows actually offered.
		assertTrue(label + " in " + rows, rows.contains(label));
		shadowOf(dialog).clickOnItem(rows.indexOf(label));
		return rows;
	}

	/** The number of the next cellular call the client started (ACTION_CALL), null if none. */
	private String cellularCall() {
		// The pump lets the chosen action run first. The loop then drains started activities,
		// skipping any that aren't ACTION_CALL, and returns the data URI's part after its scheme.
		harness.pump(() -> true, 0);
		for (Intent i; (i = shadowOf(harness.app).getNextStartedActivity()) != null;) {
			if (Intent.ACTION_CALL.equals(i.getAction())) {
				return i.getData().getSchemeSpecificPart();
			}
		}
		return null;
	}

	@Test
	public void registeredOffersDirectAnonymousAndCopy() throws Exception {
		main = harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));

		assertEquals(List.of("Automatic", "Direct mobile call", "Anonymous call", "Copy to clipboard"),
				choose("Direct mobile call"));
		// A direct mobile call bypasses the PBX and starts a cellular call to the bare digits.
		assertEquals("5551234", cellularCall());

		choose("Anonymous call");
		assertTrue(harness.pump(() -> !harness.pbx.calls().isEmpty(), 15000));
		// An anonymous call goes through the PBX with the prefix prepended: "*31#" + "5551234".
		assertEquals("*31#5551234", harness.pbx.calls().get(0).number);

		choose("Copy to clipboard");
		ClipboardManager clipboard = (ClipboardManager) harness.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("5551234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void unregisteredOnWifiOffersCallbackAndCallThrough() throws Exception {
		// Port 1 keeps SIP registration from succeeding while web requests still reach the PBX, so
		// callback and call-through are offered.
		SettingsStore.setSipPort(harness.app, "1"); // the PBX's SIP side unreachable, its web side up
		harness.useWifi();
		main = harness.launchMain();

		choose("Callback");
		assertTrue(harness.pump(() -> !harness.pbx.received("/client_contact.cgi").isEmpty(), 15000));
		// The request must carry the callback action, the harness account and the dialled target.
		assertTrue(harness.pbx.received("/client_contact.cgi").get(0).what.contains("action=initiate_callback&user=1001&target=5551234"));
		// the PBX calls the mobile back; the user takes the call, which ends
		TelephonyManager phone = (TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing, off-hook, then idle plays the whole callback leg, so it has ended before the
		// next choice.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0800555");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

		choose("Call-through");
		// Call-through dials the access number, then the target after a comma.
		assertEquals("0800111,5551234", cellularCall());
	}
}
