/*
 * Tests of the phone's own GSM calls alongside VoIP calls, driven by setting the call state on
 * Robolectric's shadow TelephonyManager. setUp registers the client over WiFi before each test.
 * The tests check the hold and resume DTMF codes the PBX receives, the activity intents the client
 * starts (call screen, ACTION_CALL), the rows in the call history database, and SipService's
 * static handover flags.
 */
package com.jalreto.mcclient.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.calllog.CallHistoryRegistry;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.sip.SipUtil;
import com.jalreto.pbx.PbxCall;
import com.jalreto.util.FeatureManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone's own (GSM) calls next to VoIP calls: call waiting, enterprise calls, handover. */
@RunWith(RobolectricTestRunner.class)
public class GsmCallTest {
	private Harness harness;
	private SipService service;
	/**
	 * setCallState on this shadow changes the phone's reported call state and tells the registered
	 * listeners about it, which is how each test simulates GSM calls.
	 */
	private ShadowTelephonyManager phone;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		phone = shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE));
		harness.useWifi();
		service = harness.startService();
		service.getBinder().start();
		assertTrue(harness.awaitRegistered(20000));
		assertTrue(harness.pump(SipService::isRegistered, 10000));
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/**
	 * Places a VoIP call to 2000, waits until it is in progress, and returns the PBX's first call,
	 * which assumes no earlier call exists in this test.
	 */
	private PbxCall voipCall() {
		service.makeCall("2000");
		assertTrue(harness.pump(SipUtil::isCallInProgress, 15000));
		return harness.pbx.calls().get(0);
	}

	/** The next activity started with that action, waiting for it. */
	private Intent awaitStarted(String action) {
		Intent[] found = new Intent[1];
		harness.pump(() -> {
			Intent next;
			// The loop stops as soon as a match is found, so intents started after it stay queued
			// for a later call.
			while (found[0] == null && (next = shadowOf(harness.app).getNextStartedActivity()) != null) {
				if (action.equals(next.getAction())) {
					found[0] = next;
				}
			}
			return found[0] != null;
		}, 15000);
		return found[0];
	}

	/** A GSM call during a VoIP call holds it (**41) and its end resumes it (**42). */
	@Test
	public void gsmCallHoldsAndResumesTheVoipCall() {
		voipCall();
		// A ringing GSM call during the VoIP call puts the VoIP call on hold, seen at the PBX as
		// the DTMF code **41.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "01701234");
		assertTrue(harness.pump(() -> harness.pbx.dtmf().contains("**41"), 10000));
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "01701234");
		// OFFHOOK followed by IDLE is the GSM call being answered and then ended, and that end
		// triggers **42.
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		assertTrue(harness.pump(() -> harness.pbx.dtmf().contains("**42"), 10000));
	}

	/** A GSM call from the PBX's MTC number is an enterprise call: call screen, then history. */
	@Test
	public void enterpriseGsmCallGetsCallScreenAndHistory() {
		SettingsStore.putString(harness.app, "FMCNumberSettings", "mtc_number", "0711999");
		// The ringing number equals the stored MTC number, which is what makes this GSM call an
		// enterprise call.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "0711999");
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0711999");
		Intent screen = awaitStarted("com.jalreto.mcclient.service.IN_CALL");
		assertEquals("0711999", screen.getStringExtra("com.jalreto.mcclient.service.PHONE_NUMBER"));
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		assertTrue(harness.pump(() -> {
			// Counts the history rows for the number on each poll and closes the cursor each time;
			// exactly one row must appear after the call goes idle.
			Cursor c = CallHistoryRegistry.getInstance(harness.app).getReadableDatabase()
					.query("calls", null, "number = ?", new String[] { "0711999" }, null, null, null);
			boolean logged = c.getCount() == 1;
			c.close();
			return logged;
		}, 10000));
	}

	/** A manual handover (the Handover feature's code through the service) continues the VoIP call over GSM (IMS-WLAN number); the GSM leg ends it. */
	@Test
	public void manualHandoverCallsTheImsWlanNumber() {
		// The IMS-WLAN number is the GSM target of the handover; without it there is no number to
		// call.
		SettingsStore.putString(harness.app, "FMCNumberSettings", "ims_wlan", "0711777");
		voipCall();
		// The Handover feature's key code is sent through the service's DTMF path, with 0 as the
		// second argument.
		service.sendDtmf(FeatureManager.FDIAL_FEATURE_KEY, 0);
		assertEquals("tel:0711777", awaitStarted(Intent.ACTION_CALL).getData().toString());
		assertTrue(SipService.isSip2GsmHandoverActive());
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0711777");
		// The GSM leg is answered and then ends, and that end clears the SIP-to-GSM handover flag.
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		assertTrue(harness.pump(() -> !SipService.isSip2GsmHandoverActive(), 10000));
	}

	/** In a GSM call the handover back asks the PBX (msg 38), answers its call at once, then the GSM leg ends. */
	@Test
	public void handoverBackToVoipAnswersThePbxCall() throws Exception {
		// A GSM call is under way with no VoIP call, which is the case the handover back starts
		// from.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0301234");
		service.sendDtmf(FeatureManager.FDIAL_FEATURE_KEY, 0);
		// The request to the PBX is recognised only by a body containing "WLAN", in any message
		// received.
		assertTrue(harness.pump(() -> harness.pbx.received().stream().anyMatch(r -> r.body != null && r.body.contains("WLAN")), 10000));
		harness.pump(() -> false, 500);
		// The PBX calls the user from the IMS-WLAN number; the test never answers it, so the
		// client must answer it on its own.
		PbxCall back = harness.pbx.call(Harness.USER, "0711777", "Handover", null);
		assertTrue(harness.pump(() -> "answered".equals(back.state()) && SipUtil.isCallInProgress(), 10000));
		assertTrue(SipService.isGsm2SipHandoverActive());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "");
		// After the GSM leg ends, the handover flag is cleared while the VoIP call stays in
		// progress.
		assertTrue(harness.pump(() -> !SipService.isGsm2SipHandoverActive() && SipUtil.isCallInProgress(), 10000));
	}
}
