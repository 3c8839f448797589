/*
 * Tests for calls the user starts outside the client's own screens: an ordered NEW_OUTGOING_CALL
 * broadcast from the native dialer, a tel: VIEW intent opened with MCClient, and headset
 * MEDIA_BUTTON broadcasts. Each test brings the service to a registered state through
 * startRegistered. It then checks what the harness's PBX sees, such as the INVITE request line,
 * the DTMF digits received, or the state of a call the PBX placed.
 */
package com.jalreto.mcclient.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.pbx.PbxCall;
import com.jalreto.pbx.PbxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Calls the user starts outside the client (native dialer, tel: link, headset key) go through it. */
@RunWith(RobolectricTestRunner.class)
public class DialerHandlerTest {
	private Harness harness;
	/**
	 * Set by startRegistered; every test calls it before using the service.
	 */
	private SipService service;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/**
	 * Starts the service, starts the SIP stack through its binder, then waits for both the
	 * harness's registration signal and SipService's own static flag, so the client's side is also
	 * ready before a test dials.
	 */
	private void startRegistered() throws Exception {
		service = harness.startService();
		service.getBinder().start();
		assertTrue(harness.awaitRegistered(20000));
		assertTrue(harness.pump(SipService::isRegistered, 10000));
	}

	/** Dial mode "always through the client" (set before the first start): the native call is cancelled and placed by the client (VoIP). */
	@Test
	public void nativeOutgoingCallIsPlacedByTheClient() throws Exception {
		// Stored before the first start, as the test's description requires, so the service reads
		// this dial mode when it starts.
		SettingsStore.setDialMode(harness.app, 0);
		harness.useWifi();
		startRegistered();
		// The "unset" marker tells "final receiver not yet run" apart from a null result, which is
		// the outcome the test expects.
		String[] result = { "unset" };
		Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "030 1234");
		// An ordered broadcast with "0301234" as its initial result data, the number with its
		// space removed; the anonymous receiver runs last and reads whatever result data the
		// client's receiver left.
		harness.app.sendOrderedBroadcast(outgoing, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				result[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, "0301234", null);
		assertTrue(harness.pump(() -> !"unset".equals(result[0]), 10000));
		// Null result data means the native call was cancelled, so only the client places it.
		assertNull(result[0]);
		PbxStandIn.Received invite = harness.pbx.await("INVITE", 15000);
		// The INVITE's request URI starts with the same digits that were passed as result data.
		assertTrue(invite.head.startsWith("INVITE sip:0301234@"));
	}

	/** A tel: link opened with the client starts it and calls the number. */
	@Test
	public void telLinkIsCalledByTheClient() throws Exception {
		harness.useWifi();
		startRegistered();
		// setup() runs the activity through its lifecycle, so MCClient handles the VIEW intent
		// just as it would for a tapped link.
		Robolectric.buildActivity(MCClient.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0301234"))).setup();
		PbxStandIn.Received invite = harness.pbx.await("INVITE", 15000);
		assertTrue(invite.head.startsWith("INVITE sip:0301234@"));

		// a second link during that call: the number goes to the PBX as a consultation on it, once
		assertTrue(harness.pump(() -> "answered".equals(harness.pbx.calls().get(0).state()), 10000));
		Robolectric.buildActivity(MCClient.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:0305555"))).setup();
		assertTrue(harness.pump(() -> harness.pbx.dtmf().contains("**210305555"), 10000));
		// The exact DTMF string, "**21" followed by the number, shows the consultation was sent
		// exactly once with nothing else.
		assertEquals("**210305555", harness.pbx.dtmf());
	}

	/** The headset key answers a ringing VoIP call, and hangs it up when pressed again. */
	@Test
	public void headsetKeyAnswersAndHangsUp() throws Exception {
		harness.useWifi();
		startRegistered();
		// The PBX calls the client's user from 2000, and its call is the only one in its list.
		harness.pbx.call(Harness.USER, "2000", "Peer", null);
		PbxCall call = harness.pbx.calls().get(0);
		assertTrue(harness.pump(() -> "ringing".equals(call.state()), 10000));
		Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		harness.app.sendOrderedBroadcast(key, null);
		assertTrue(harness.pump(() -> "answered".equals(call.state()), 10000));
		harness.app.sendOrderedBroadcast(key, null);
		assertTrue(harness.pump(() -> "ended".equals(call.state()), 10000));
	}
}
