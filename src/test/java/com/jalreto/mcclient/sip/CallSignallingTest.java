package com.jalreto.mcclient.sip;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.Harness;
import com.jalreto.pbx.PbxCall;
import com.jalreto.pbx.PbxStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Call signalling between the client and the PBX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallSignallingTest extends SipJobTest {

	@Before
	public void setUp() throws Exception {
		super.setUp();
		harness.useWifi();
	}

	private boolean awaitCall(String state) {
		return harness.pump(() -> state.equals(service.callController.getState()), 20000);
	}

	private boolean awaitPbx(PbxCall call, String state) {
		return harness.pump(() -> call.state().startsWith(state), 20000);
	}

	/** Places a call as the dialer does and waits until the PBX has it. */
	private PbxCall dial(String number) {
		service.makeCall(number);
		assertTrue(harness.pump(() -> !harness.pbx.calls().isEmpty(), 20000));
		return harness.pbx.calls().get(0);
	}

	/** The text of the alert (or toast, without a main screen) shown last. */
	private static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			return String.valueOf(shadowOf(dialog).getMessage());
		}
		return ShadowToast.getTextOfLatestToast();
	}

	/** An outgoing call is answered; the user hangs up with BYE. */
	@Test
	public void outgoingCallAnsweredAndHungUp() throws Exception {
		startRegistered();
		PbxCall call = dial("2000");
		assertEquals("2000", call.number);
		assertTrue(awaitPbx(call, "answered"));
		assertTrue(awaitCall(CallController.STATE_IN_PROGRESS));
		assertTrue(awaitShown(10));
		assertNotNull(awaitReceived("ACK"));

		service.getBinder().hangupCall();
		assertTrue(awaitPbx(call, "ended"));
		assertTrue(awaitCall(CallController.STATE_IDLE));
		assertTrue(awaitShown(8));
	}

	/** A call refused with 486 ends with the alert. */
	@Test
	public void refusedCallShowsAlert() throws Exception {
		harness.pbx.callAnswers.put("2001", 486);
		startRegistered();
		PbxCall call = dial("2001");
		assertTrue(awaitPbx(call, "rejected 486"));
		assertTrue(awaitShown(7));
		assertTrue(awaitCall(CallController.STATE_IDLE));
		assertTrue(harness.pump(() -> String.valueOf(shownMessage()).contains("busy"), 5000));
	}

	/** An incoming call rings (100/180), is answered with 200 + SDP; the peer hangs up. */
	@Test
	public void incomingCallAnsweredAndPeerHangsUp() throws Exception {
		startRegistered();
		PbxCall call = harness.pbx.call(Harness.USER, "3000", "Alice", null);
		assertTrue(awaitPbx(call, "ringing"));
		assertTrue(awaitCall(CallController.STATE_INCOMING));
		assertTrue(awaitShown(6));

		service.getBinder().answerIncomingCall();
		assertTrue(awaitPbx(call, "answered"));
		assertTrue(awaitCall(CallController.STATE_IN_PROGRESS));
		PbxStandIn.Received ok = awaitReceived("200 INVITE");
		assertTrue(ok.body.contains("m=audio"));

		PbxCall second = harness.pbx.call(Harness.USER, "3001", "Bob", null);
		assertTrue(awaitPbx(second, "rejected 486"));

		call.hangUp();
		assertTrue(awaitCall(CallController.STATE_IDLE));
		assertTrue(awaitShown(8));
		assertNotNull(awaitReceived("200 BYE"));
	}

	/** The user declines an incoming call. */
	@Test
	public void incomingCallDeclined() throws Exception {
		startRegistered();
		PbxCall call = harness.pbx.call(Harness.USER, "3000", "Alice", null);
		assertTrue(awaitCall(CallController.STATE_INCOMING));
		service.getBinder().hangupCall();
		assertTrue(awaitPbx(call, "rejected 603"));
		assertTrue(awaitCall(CallController.STATE_IDLE));
	}

	/** The caller gives up: CANCEL is answered (200, 487) and the call closes. */
	@Test
	public void incomingCallCancelled() throws Exception {
		startRegistered();
		PbxCall call = harness.pbx.call(Harness.USER, "3000", "Alice", null);
		assertTrue(awaitCall(CallController.STATE_INCOMING));
		call.cancel();
		assertTrue(awaitPbx(call, "cancelled"));
		assertNotNull(awaitReceived("487 INVITE"));
		assertTrue(awaitCall(CallController.STATE_IDLE));
		assertTrue(awaitShown(9));
	}

	/** Dial-pad keys in a VoIP call go out as INFO application/dtmf-relay. */
	@Test
	public void dtmfInVoipCall() throws Exception {
		startRegistered();
		PbxCall call = dial("2000");
		assertTrue(awaitCall(CallController.STATE_IN_PROGRESS));
		service.getBinder().sendCommand("5");
		PbxStandIn.Received info = awaitReceived("INFO");
		assertNotNull(info);
		assertTrue(info.header("Content-Type").contains("dtmf-relay"));
		assertTrue(harness.pump(() -> harness.pbx.dtmf().contains("5"), 5000));
		service.getBinder().hangupCall();
		assertTrue(awaitPbx(call, "ended"));
	}

	/** Dial-pad keys in a GSM call go to the PBX as INFO "FDial:DTMF". */
	@Test
	public void dtmfInGsmCall() throws Exception {
		startRegistered();
		TelephonyManager telephony = (TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		service.getBinder().sendCommand("7");
		PbxStandIn.Received info = awaitReceived("INFO");
		assertNotNull(info);
		assertTrue(info.body.contains("FDial:DTMF"));
		assertTrue(harness.pbx.dtmf().contains("7"));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
	}

	/** A PBX of protocol version 602 or newer (REGISTER answer's User-Agent) gets them as NOTIFY. */
	@Test
	public void dtmfInGsmCallAsNotifyToNewServer() throws Exception {
		harness.pbx.registerHeaders.put("User-Agent", "ComdasysB2BUA 610");
		startRegistered();
		TelephonyManager telephony = (TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		service.getBinder().sendCommand("8");
		PbxStandIn.Received notify = awaitReceived("NOTIFY");
		assertNotNull(notify);
		assertTrue(notify.body.contains("FDial:DTMF"));
		assertTrue(harness.pbx.dtmf().contains("8"));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
	}
}
