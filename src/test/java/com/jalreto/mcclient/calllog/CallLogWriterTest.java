/*
 * Checks what an ended call leaves behind in two places: the app's own history, read through
 * CallHistoryRegistry, and the system call log, read through the content resolver. Some tests
 * drive whole calls through the PBX or the simulated phone state; one feeds CallInfo objects
 * straight to CallLogWriter. The helpers entry, history and systemCallLog turn both stores into
 * plain strings. Expected lists can then be compared exactly, newest entry first.
 */
package com.jalreto.mcclient.calllog;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.pbx.PbxCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What an ended call leaves in the app's own history and in the system call log. */
@RunWith(RobolectricTestRunner.class)
public class CallLogWriterTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** type, number, name and (to ten seconds) duration of a history entry */
	private static String entry(CallLogEntry e) {
		// Duration is rounded down to tens of seconds so small clock drift between writing and
		// reading doesn't matter. For example, 61 s gives 61/10 = 6, printed as "60s". A duration
		// of 0, as on a missed call, adds nothing.
		return e.callType + " " + e.number + " " + e.name + (e.duration > 0 ? " " + e.duration / 10 + "0s" : "");
	}

	private List<String> history() {
		List<String> entries = new ArrayList<>();
		// getEntries yields plain Objects, hence the cast to CallLogEntry.
		for (Object e : CallHistoryRegistry.getInstance(harness.app).getEntries(0)) {
			entries.add(entry((CallLogEntry) e));
		}
		return entries;
	}

	/** A call the PBX offers and cancels before it is answered is a missed call, with its notification. */
	@Test
	public void unansweredCallIsMissed() throws Exception {
		harness.useWifi();
		harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		// The PBX offers a call from 3001 named Carl Clark to the harness user. It has to reach
		// ringing on the client before cancel, so the client sees an offer that was never
		// answered.
		PbxCall call = harness.pbx.call(Harness.USER, "3001", "Carl Clark", null);
		assertTrue(harness.pump(() -> "ringing".equals(call.state()), 15000));
		call.cancel();

		CallHistoryRegistry registry = CallHistoryRegistry.getInstance(harness.app);
		assertTrue(harness.pump(() -> registry.getMissedCallCount() == 1, 15000));
		// The missed entry carries no duration suffix, because it was never answered.
		assertEquals(List.of(Calls.MISSED_TYPE + " 3001 Carl Clark"), history());
		NotificationManager nm = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean told = false;
		// Every posted notification is scanned, because others may be showing as well.
		// String.valueOf turns a missing text into "null" rather than failing.
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			told |= "Carl Clark".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		}
		assertTrue(told);
	}

	/** Answered calls keep their direction and duration; voicemail and unlogged calls stay out; no number is "unknown". */
	@Test
	public void answeredCallsLoggedWithDurationVoicemailSkipped() {
		// Only the service runs here, with no main screen, since CallLogWriter is called directly.
		harness.startService();
		// With the voicemail number set to 8000, the call to 8000 written below is expected to
		// leave no entry.
		SettingsStore.putString(harness.app, "FMCNumberSettings", "voice_mail_number", "8000");
		// The outgoing call starts 61 seconds ago and the incoming one 60. Both durations land in
		// the 60 to 69 second range and print as "60s".
		long minuteAgo = System.currentTimeMillis() - 61000;
		CallLogWriter writer = new CallLogWriter(harness.app);
		CallInfo outgoing = new CallInfo(null, new Date(minuteAgo), "5551234", "Bob Baker", true);
		outgoing.ringing = false;
		writer.updateCallLog(outgoing);
		CallInfo incoming = new CallInfo(null, new Date(minuteAgo + 1000), "5552000", null, false);
		incoming.ringing = false;
		writer.updateCallLog(incoming);
		// With an empty number and COMPLETED_ELSEWHERE, the call is expected to be logged as
		// incoming, with both number and name reading the unknownName string.
		CallInfo elsewhere = new CallInfo(null, null, "", null, false);
		elsewhere.logType = CallLogType.COMPLETED_ELSEWHERE;
		writer.updateCallLog(elsewhere);
		writer.updateCallLog(new CallInfo("8000"));
		CallInfo unlogged = new CallInfo("5553000");
		unlogged.logType = CallLogType.NO_CALL_LOG;
		writer.updateCallLog(unlogged);

		String unknown = harness.app.getString(R.string.unknownName);
		// The expected order is the reverse of writing order. The voicemail call and the
		// NO_CALL_LOG call are absent, and the incoming call with no name shows its number as the
		// name.
		assertEquals(List.of(Calls.INCOMING_TYPE + " " + unknown + " " + unknown,
				Calls.INCOMING_TYPE + " 5552000 5552000 60s",
				Calls.OUTGOING_TYPE + " 5551234 Bob Baker 60s"), history());
		// Neither the answered calls nor the completed-elsewhere one counts as missed.
		assertEquals(0, CallHistoryRegistry.getInstance(harness.app).getMissedCallCount());
	}

	private void addSystemCall(String number, int type, long date) {
		ContentValues call = new ContentValues();
		call.put(Calls.NUMBER, number);
		call.put(Calls.TYPE, type);
		call.put(Calls.DATE, date);
		// A fixed 42-second duration lets systemCallLog rows be compared as plain strings.
		call.put(Calls.DURATION, 42);
		harness.app.getContentResolver().insert(Calls.CONTENT_URI, call);
	}

	private List<String> systemCallLog() {
		List<String> calls = new ArrayList<>();
		try (Cursor c = harness.app.getContentResolver().query(Calls.CONTENT_URI, new String[] { Calls.TYPE, Calls.NUMBER, Calls.DURATION },
				null, null, Calls.DATE + " DESC")) {
			while (c.moveToNext()) {
				calls.add(c.getInt(0) + " " + c.getString(1) + " " + c.getInt(2) + "s");
			}
		}
		return calls;
	}

	/** When a call-through leg ends, the system call log names the number dialled and loses the helper numbers. */
	@Test
	public void callThroughLegCleansSystemCallLog() throws Exception {
		// Call-through and MTC numbers are set first. SIP port 1 keeps the client unregistered, so
		// the chooser offers the cellular call types.
		SettingsStore.putString(harness.app, "FMCNumberSettings", "call_through_number", "0800111");
		SettingsStore.putString(harness.app, "FMCNumberSettings", "mtc_number", "0800555");
		SettingsStore.setSipPort(harness.app, "1"); // the PBX's SIP side unreachable: calls go over the cellular network
		harness.useWifi();
		MCClient main = harness.launchMain();
		long now = System.currentTimeMillis();
		// Seeds the log with two rows from the MTC number and one ordinary outgoing call, all
		// older than the call-through leg below.
		addSystemCall("0800555", Calls.INCOMING_TYPE, now - 600000);
		addSystemCall("0800555", Calls.MISSED_TYPE, now - 500000);
		addSystemCall("5559999", Calls.OUTGOING_TYPE, now - 400000);

		for (int key : new int[] { R.id.five, R.id.five, R.id.five, R.id.one, R.id.two, R.id.three, R.id.four }) {
			main.findViewById(key).performClick();
		}
		main.findViewById(R.id.dialButton).performLongClick();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser row is picked by its label, so the order of the offered rows doesn't matter.
		shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems()).indexOf("Call-through"));
		harness.pump(() -> true, 0);

		// the phone dials the call-through number, logs the call and hangs up
		TelephonyManager phone = (TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE);
		// The phone goes off-hook, the system row for the dialled string is inserted, then the
		// phone goes idle. This mirrors what a cellular call-through leg leaves behind.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		harness.pump(() -> true, 0);
		addSystemCall("0800111,5551234", Calls.OUTGOING_TYPE, System.currentTimeMillis());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

		// After the leg ends, the "0800111,5551234" row is expected to read 5551234 and the
		// incoming 0800555 row to be gone. The missed 0800555 row and the 5559999 call stay.
		List<String> expected = List.of(Calls.OUTGOING_TYPE + " 5551234 42s", Calls.OUTGOING_TYPE + " 5559999 42s",
				Calls.MISSED_TYPE + " 0800555 42s");
		assertTrue(harness.pump(() -> systemCallLog().equals(expected), 15000));

		// a callback to 4455: the PBX rings the mobile; the leg is logged as the call to 4455
		for (int key : new int[] { R.id.four, R.id.four, R.id.five, R.id.five }) {
			main.findViewById(key).performClick();
		}
		main.findViewById(R.id.dialButton).performLongClick();
		chooser = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(chooser).clickOnItem(Arrays.asList(shadowOf(chooser).getItems()).indexOf("Callback"));
		// The callback request reaching client_contact.cgi shows the client asked the PBX to ring
		// the mobile.
		assertTrue(harness.pump(() -> !harness.pbx.received("/client_contact.cgi").isEmpty(), 15000));
		// The return call rings from 0800999, a number set nowhere in this test. Its incoming row
		// is still expected to be replaced by an outgoing row for 4455.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0800999");
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0800999");
		harness.pump(() -> true, 0);
		addSystemCall("0800999", Calls.INCOMING_TYPE, System.currentTimeMillis());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		List<String> withCallback = new ArrayList<>(expected);
		// Index 0, because the callback row is the newest.
		withCallback.add(0, Calls.OUTGOING_TYPE + " 4455 42s");
		assertTrue(harness.pump(() -> systemCallLog().equals(withCallback), 15000));
	}
}
