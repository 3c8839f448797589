/*
 * Exercises the in-call screen end to end: setUp registers the client over Wi-Fi, calls are placed
 * or answered against the PBX, and the card's views, dialogs and audio are checked as the call
 * moves through its states. Audio is observed through ShadowAudioTrack: the microphone feeds a
 * sine tone, the PBX echoes it, and the speaker listener collects what is played, so speakerPlays
 * can tell tone from silence. Cards are opened by resolving the started intent to CallCard or
 * CallReverseCard and building that activity. Feature codes are checked as DTMF strings received
 * by the PBX, and PBX call state is injected as XML built from CALL_STATE.
 */
package com.jalreto.mcclient.gui.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.media.JitterMonitor;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.pbx.PbxCall;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The in-call screen as the user sees it: the service opens it with InCallIntents, the PBX
 * stand-in is the other side of the call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallCardTest {
	/** How long a step may take on a slow machine. */
	private static final long WAIT = 30000;

	/** What the speaker plays, one chunk per write. */
	private final LinkedBlockingQueue<short[]> played = new LinkedBlockingQueue<short[]>();
	/**
	 * Decodes each written buffer as 16-bit little-endian PCM: the low byte is masked to stay
	 * unsigned and the high byte keeps its sign, so the bytes 0x10, 0xFF give -240. Halving the
	 * length drops an odd trailing byte.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, bytes, format) -> {
		short[] samples = new short[bytes.length / 2];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
		}
		played.add(samples);
	};
	/**
	 * Recreated in setUp and stopped last in tearDown.
	 */
	private Harness harness;
	/**
	 * Controller of the card opened most recently; tearDown destroys it, and a reopened card
	 * replaces it.
	 */
	private ActivityController<? extends CallCard> card;

	@Before
	public void setUp() throws Exception {
		// The listener is added before the harness starts, so no audio the client writes is
		// missed; addAudioDataListener is static, so tearDown removes it again.
		ShadowAudioTrack.addAudioDataListener(speaker);
		harness = new Harness();
		// the microphone hears a tone
		Harness.microphone(i -> (int) (4000 * Math.sin(2 * Math.PI * i / 40)));
		// The microphone tone has a period of 40 samples and an amplitude of 4000, twice the 2000
		// threshold speakerPlays looks for.
		harness.useWifi();
		harness.launchMain();
		assertTrue(harness.awaitRegistered(WAIT));
	}

	@After
	public void tearDown() throws Exception {
		// the call ends as it would with the PBX, so that no call state is left behind
		for (PbxCall call : harness.pbx.calls()) {
			// Only answered calls are hung up through the PBX; calls in other states are left as
			// they are.
			if ("answered".equals(call.state())) {
				call.hangUp();
			}
		}
		// Waits up to five seconds for the service to leave the call and release callLocked before
		// the card is destroyed; the result is not asserted.
		harness.pump(() -> !SipService.getInstance().isInCall() && !SipService.callLocked, 5000);
		// card stays null in tests that end before any card is opened.
		if (card != null) {
			card.pause().stop().destroy();
			harness.pump(() -> true, 0);
		}
		harness.stop();
		ShadowAudioTrack.removeAudioDataListener(speaker);
	}

	/**
	 * Waits until the speaker plays the tone the microphone hears (echoed by the PBX), or only
	 * silence (half a second of it: a lost packet alone does not count).
	 */
	private boolean speakerPlays(boolean tone) throws InterruptedException {
		// Polls in 100 ms steps until WAIT passes; the queue is cleared first, so only audio
		// played after the call counts.
		long end = System.currentTimeMillis() + WAIT;
		int silent = 0;
		played.clear();
		while (System.currentTimeMillis() < end) {
			harness.pump(() -> true, 0);
			short[] chunk = played.poll(100, TimeUnit.MILLISECONDS);
			if (chunk != null && chunk.length > 0) {
				int peak = 0;
				for (short sample : chunk) {
					peak = Math.max(peak, Math.abs(sample));
				}
				// Counts all-zero chunks in a row; any chunk with sound resets the count, and
				// empty chunks are skipped.
				silent = peak == 0 ? silent + 1 : 0;
				// A tone is one chunk peaking above 2000; silence needs 25 silent chunks in a row,
				// which the doc comment takes as half a second, or 20 ms per chunk.
				if (tone ? peak > 2000 : silent >= 25) {
					return true;
				}
			}
		}
		return false;
	}

	/** Opens the call card (or call reverse card) the client asked for, as Android resolves the intent. */
	private CallCard openCard() {
		// The component set by nextCardIntent decides which activity class is built.
		Intent started = nextCardIntent();
		Class<? extends CallCard> type = CallReverseCard.class.getName().equals(started.getComponent().getClassName())
				? CallReverseCard.class : CallCard.class;
		// setup takes the activity through create, start and resume to a visible state.
		card = Robolectric.buildActivity(type, started).setup();
		return card.get();
	}

	/** The next intent the client starts that Android resolves to the call card (its component set). */
	private Intent nextCardIntent() {
		// A one-element array lets the lambda record its result.
		final Intent[] started = new Intent[1];
		harness.pump(() -> {
			// Every started activity is taken on each poll; when several resolve to a card, the
			// last one wins.
			for (Intent next; (next = shadowOf(harness.app).getNextStartedActivity()) != null; ) {
				// Each intent is resolved through the package manager as Android would resolve it,
				// and unresolved intents are skipped; the class name is set on a copy so
				// buildActivity can use it.
				ResolveInfo info = harness.app.getPackageManager().resolveActivity(next, 0);
				String name = info == null ? null : info.activityInfo.name;
				if (CallCard.class.getName().equals(name) || CallReverseCard.class.getName().equals(name)) {
					started[0] = new Intent(next).setClassName(harness.app, name);
				}
			}
			return started[0] != null;
		}, WAIT);
		assertNotNull("no call card was opened", started[0]);
		return started[0];
	}

	/** Lets Android work until the PBX's side of the call is in the given state. */
	private boolean reaches(PbxCall call, String state) {
		// startsWith lets a state match any longer state string that begins with it.
		return harness.pump(() -> call.state().startsWith(state), WAIT);
	}

	/** Dials 2000, which rings until the PBX answers once the card shows DIALING: the card goes IN_CALL. */
	private PbxCall connectedCall() throws Exception {
		// The PBX answers 2000 with 180, so the call stays ringing until the test answers it;
		// DIALING is checked on the card before that happens.
		harness.pbx.callAnswers.put("2000", 180);
		SipService.getInstance().makeCall("2000");
		CallCard c = openCard();
		assertEquals(c.getString(R.string.call_card_state_dialing), stateText(c));
		// The first call at the PBX is taken as this one.
		PbxCall call = harness.pbx.calls().get(0);
		assertTrue(reaches(call, "ringing"));
		call.answer();
		// viewState is static on CallCard, so it is polled directly until the answer takes the
		// card to IN_CALL.
		assertTrue(harness.pump(() -> CallCard.viewState == CallViewState.IN_CALL, WAIT));
		return call;
	}

	/**
	 * A hidden state label reads as empty text, so it never matches a state string.
	 */
	private static String stateText(CallCard c) {
		TextView state = (TextView) c.findViewById(R.id.call_card_state);
		return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
	}

	@Test
	public void outgoingCallShowsDialingThenInCallWithAudio() throws Exception {
		PbxCall call = connectedCall();
		assertEquals("2000", call.number);
		assertTrue(harness.pump(() -> call.rtpPackets() > 10, WAIT));
		assertTrue(speakerPlays(true));
	}

	/** Opens the card for an incoming call from 3000 ("Alice", diverted from 4000) placed by the PBX. */
	private PbxCall incomingCall() throws Exception {
		PbxCall call = harness.pbx.call(Harness.USER, "3000", "Alice", "4000");
		openCard();
		assertTrue(reaches(call, "ringing"));
		return call;
	}

	/** Slides the answer (left) or decline (right) handle of the card's sliding tab to the other side. */
	private void slide(CallCard c, boolean answer) {
		// The handles are the tab's ImageView children: for answer the leftmost one is kept, for
		// decline the rightmost, by comparing each left edge with the current pick.
		ViewGroup tab = (ViewGroup) c.findViewById(R.id.call_card_sliding_tab);
		View handle = null;
		for (int i = 0; i < tab.getChildCount(); i++) {
			View child = tab.getChildAt(i);
			if (child instanceof ImageView && (handle == null || (child.getLeft() < handle.getLeft()) == answer)) {
				handle = child;
			}
		}
		// The drag starts at the handle's centre and ends one pixel inside the far edge, at the
		// right for answer and at x = 1 for decline, with down, move and up 50 ms apart.
		float y = (handle.getTop() + handle.getBottom()) / 2f;
		float from = (handle.getLeft() + handle.getRight()) / 2f;
		float to = answer ? tab.getWidth() - 1 : 1;
		long t = SystemClock.uptimeMillis();
		tab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
		tab.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
	}

	private boolean closes(CallCard c) {
		// isFinishing is polled, so a card that closes after a delay still passes within WAIT.
		return harness.pump(c::isFinishing, WAIT);
	}

	@Test
	public void rejectedCallEndsTheCardAndShowsTheReason() throws Exception {
		// The PBX answers 2000 with 486; the card must show the busy text and then close.
		harness.pbx.callAnswers.put("2000", 486);
		SipService.getInstance().makeCall("2000");
		CallCard c = openCard();
		assertTrue(harness.pump(() -> alertSaying("The subscriber is busy.") != null, WAIT));
		assertTrue(closes(c));
	}

	/** The shown alert whose message holds the text, or null. */
	private static AlertDialog alertSaying(String text) {
		// Only dialogs still showing count, so dismissed alerts with the same text never match.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
				if (message != null && message.toString().contains(text)) {
					return (AlertDialog) dialog;
				}
			}
		}
		return null;
	}

	@Test
	public void incomingCallRingsWithCallerAndDiversionUntilCancelled() throws Exception {
		// The contact is added before the call, so the card can show the address book's name.
		harness.addContact("Alice Smith", "3000", null);
		PbxCall call = incomingCall();
		CallCard c = card.get();
		// The card must open in INCOMING_CALL with the sliding tab shown.
		assertEquals(CallViewState.INCOMING_CALL, CallCard.viewState);
		assertEquals(View.VISIBLE, c.findViewById(R.id.call_card_sliding_tab_holder).getVisibility());
		// the address book's name for the number
		assertEquals("Alice Smith", ((TextView) c.findViewById(R.id.call_card_caller_name)).getText().toString());
		assertTrue(((TextView) c.findViewById(R.id.call_card_diversion_number)).getText().toString().endsWith("4000"));
		// it rings; the volume-down key silences it
		Vibrator vibrator = (Vibrator) harness.app.getSystemService(Context.VIBRATOR_SERVICE);
		// Ringing is checked through the vibrator; the volume-down key must stop it while the call
		// keeps ringing until cancelled.
		assertTrue(shadowOf(vibrator).isVibrating());
		c.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(shadowOf(vibrator).isVibrating());
		call.cancel();
		assertTrue(closes(c));
	}

	@Test
	public void slidingTheAnswerTabConnectsTheCallWithAudio() throws Exception {
		PbxCall call = incomingCall();
		CallCard c = card.get();
		// The slide must make the PBX see the call answered and take the card to IN_CALL with the
		// end button shown; RTP packets and the echoed tone show audio flows.
		slide(c, true);
		assertTrue(reaches(call, "answered"));
		assertTrue(harness.pump(() -> CallCard.viewState == CallViewState.IN_CALL, WAIT));
		assertEquals(View.VISIBLE, c.findViewById(R.id.call_card_end_btn).getVisibility());
		assertTrue(harness.pump(() -> call.rtpPackets() > 10, WAIT));
		assertTrue(speakerPlays(true));
	}

	@Test
	public void slidingTheDeclineTabRefusesTheCall() throws Exception {
		PbxCall call = incomingCall();
		CallCard c = card.get();
		// The decline slide must make the PBX see the call rejected and close the card.
		slide(c, false);
		assertTrue(reaches(call, "rejected"));
		assertTrue(closes(c));
	}

	@Test
	public void endButtonEndsOneLegByCodeOrTheCallByBye() throws Exception {
		PbxCall call = connectedCall();
		CallCard c = card.get();
		// with two calls at the PBX (one parked) the end button ends the active leg by its code
		harness.pbx.notifyFeature(Harness.USER, String.format(CALL_STATE, "InCall", call("Carol", "2000"),
				call("Dave", "2001"), ""));
		// The on-hold row appears once the report with a parked call has been applied.
		assertTrue(harness.pump(() -> c.findViewById(R.id.call_card_another_onhold_call).getVisibility() == View.VISIBLE, WAIT));
		// The PBX must receive **49, and the SIP call must stay answered.
		c.findViewById(R.id.call_card_end_btn).performClick();
		assertTrue(harness.pump(() -> harness.pbx.dtmf().contains("**49"), WAIT));
		assertEquals("answered", call.state());

		// Once the report lists no parked call, the end button must end the SIP call itself, and
		// the card must close.
		harness.pbx.notifyFeature(Harness.USER, String.format(CALL_STATE, "InCall", call("Carol", "2000"), "", ""));
		assertTrue(harness.pump(() -> c.findViewById(R.id.call_card_another_onhold_call).getVisibility() != View.VISIBLE, WAIT));
		c.findViewById(R.id.call_card_end_btn).performClick();
		assertTrue(reaches(call, "ended"));
		assertTrue(closes(c));
	}

	@Test
	public void remoteHangUpShowsEndCallThenClosesTheCard() throws Exception {
		PbxCall call = connectedCall();
		CallCard c = card.get();
		// A hang-up from the PBX must show END_CALL and its text before the card closes, and
		// afterwards the service must report no active SIP call.
		call.hangUp();
		assertTrue(harness.pump(() -> CallCard.viewState == CallViewState.END_CALL, WAIT));
		assertEquals(c.getString(R.string.call_card_state_end_call), stateText(c));
		assertTrue(closes(c));
		assertFalse(SipService.getInstance().isSipCallActive());
	}

	@Test
	public void dialpadKeysAreSentAsDtmf() throws Exception {
		connectedCall();
		CallCard c = card.get();
		// dialer is a field of the card; the two keys must reach the PBX in order as "5#".
		c.dialer.findViewById(R.id.five).performClick();
		c.dialer.findViewById(R.id.pound).performClick();
		assertTrue(harness.pump(() -> harness.pbx.dtmf().contains("5#"), WAIT));
	}

	@Test
	public void muteSpeakerMicVolumeAndProximity() throws Exception {
		SensorManager sensors = (SensorManager) harness.app.getSystemService(Context.SENSOR_SERVICE);
		// The proximity sensor is added before the card is opened.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(sensors).addSensor(proximity);
		connectedCall();
		CallCard c = card.get();
		AudioManager audio = (AudioManager) harness.app.getSystemService(Context.AUDIO_SERVICE);

		c.findViewById(R.id.call_card_mute_btn).performClick();
		assertTrue(audio.isMicrophoneMute());
		assertTrue(((ToggleButton) c.findViewById(R.id.call_card_mute_btn)).isChecked());
		// Muting must set the AudioManager's microphone mute and silence the echo; unmuting must
		// bring the tone back.
		assertTrue(speakerPlays(false));
		c.findViewById(R.id.call_card_mute_btn).performClick();
		assertFalse(audio.isMicrophoneMute());
		assertTrue(speakerPlays(true));

		// The speaker button toggles speakerphone on and off.
		c.findViewById(R.id.call_card_speaker_btn).performClick();
		assertTrue(audio.isSpeakerphoneOn());
		c.findViewById(R.id.call_card_speaker_btn).performClick();
		assertFalse(audio.isSpeakerphoneOn());

		// Menu item 3 opens a dialog whose first child is taken as the microphone volume SeekBar;
		// setting it to 7 must be stored in ClientSettings.
		Harness.selectMenuItem(c, 3);
		SeekBar micVolume = (SeekBar) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
		micVolume.setProgress(7);
		assertEquals(7, ClientSettings.getMicVolume());

		// A reading of 0 must hide the call layout and drop the window brightness to 0.01; a
		// reading of 5 must show the layout again.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {0f}).build());
		assertEquals(View.GONE, c.findViewById(R.id.call_card_layout).getVisibility());
		assertEquals(0.01f, c.getWindow().getAttributes().screenBrightness, 0.001f);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] {5f}).build());
		assertEquals(View.VISIBLE, c.findViewById(R.id.call_card_layout).getVisibility());
	}

	@Test
	public void holdButtonAndFeaturesPageSendFeatureCodes() throws Exception {
		connectedCall();
		CallCard c = card.get();
		ToggleButton hold = (ToggleButton) c.findViewById(R.id.call_card_hold_btn);
		// The first press must send **60 before any state comes back from the PBX.
		hold.performClick();
		assertTrue(harness.pump(() -> harness.pbx.dtmf().contains("**60"), WAIT));
		// the PBX reports the call held: the button shows it, and a second press retrieves the call
		harness.pbx.notifyFeature(Harness.USER, String.format(CALL_STATE, "Hold", "", call("Carol", "2000"), ""));
		assertTrue(harness.pump(hold::isChecked, WAIT));
		hold.performClick();
		assertTrue(harness.pump(() -> harness.pbx.dtmf().contains("**61"), WAIT));

		// the desk phone row sends the desk phone's number with its code
		SettingsStore.setDeskPhone(harness.app, "4711");
		// The desk phone code is **47 followed by the stored number, giving **474711; the End call
		// row must send **66.
		pickFeature(c, "Desk phone");
		assertTrue(harness.pump(() -> harness.pbx.dtmf().contains("**474711"), WAIT));
		pickFeature(c, "End call");
		assertTrue(harness.pump(() -> harness.pbx.dtmf().contains("**66"), WAIT));
	}

	/** Taps the row of the card's features page that shows that name, once the page lists it. */
	private void pickFeature(CallCard c, String name) {
		// Rows are matched on all the text inside each row view, polled until the page lists the
		// name; if several rows match, the last one is clicked.
		ListView features = (ListView) c.findViewById(R.id.call_card_incall_features_list);
		int[] row = { -1 };
		assertTrue(name, harness.pump(() -> {
			for (int i = 0; i < features.getAdapter().getCount(); i++) {
				if (textOf(features.getAdapter().getView(i, null, features)).contains(name)) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		}, WAIT));
		// The click goes to the list itself with the row's position and id, as a real tap would
		// report them.
		features.performItemClick(null, row[0], features.getAdapter().getItemId(row[0]));
	}

	/**
	 * Joins the text of every TextView under the view in child order, with no separator; other
	 * views contribute nothing.
	 */
	private static String textOf(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(textOf(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	@Test
	public void badQualityDialogHandsTheCallOverToGsm() throws Exception {
		// The WLAN handover number is stored before the call; the dialog's positive button must
		// dial it as tel:0800999.
		SettingsStore.setImsWlan(harness.app, "0800999");
		PbxCall call = connectedCall();
		CallCard c = card.get();
		// a new loss window, as at the call's start: on a loaded machine the first windows may have
		// turned poor before the card showed the call
		JitterMonitor.getInstance().setPacketInterval(20);
		// The PBX is set to drop packets with dropEvery 3 until the card shows its bad quality
		// button and alert.
		call.dropEvery = 3;
		assertTrue(harness.pump(() -> c.badQualityButton.getVisibility() == View.VISIBLE, WAIT));
		AlertDialog dialog = alertSaying(c.getString(R.string.bad_call_quality_alert));
		assertNotNull(dialog);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("tel:0800999", gsmCall(WAIT));

		// the GSM leg is up, the PBX drops the VoIP leg: the card (on top) shows the call going on over GSM
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE));
		// The off-hook state with the handover number makes the GSM leg look up; the card the
		// client opens again goes to the same controller through newIntent before the PBX ends the
		// VoIP leg.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0800999");
		card.newIntent(nextCardIntent());
		call.hangUp();
		TextView callType = (TextView) c.findViewById(R.id.call_card_call_type);
		assertTrue(harness.pump(() -> c.getString(R.string.call_after_handover_via_gsm).equals(callType.getText().toString()), WAIT));
		// The GSM call going idle must close the card.
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, "0800999");
		assertTrue(closes(c));
	}

	@Test
	public void handoverRowHandsTheCallOverToGsm() throws Exception {
		SettingsStore.setImsWlan(harness.app, "0800123456");
		// A SIM number is stored too; the handover row must dial the WLAN handover number.
		SettingsStore.putString(harness.app, "ExtraSettings", "sim", "+41790000001");
		connectedCall();
		// the PBX reports the call, so that the features page offers the handover
		harness.pbx.notifyFeature(Harness.USER, String.format(CALL_STATE, "InCall", call("Carol", "2000"), "", ""));
		pickFeature(card.get(), "Handover");
		assertEquals("tel:0800123456", gsmCall(WAIT));
	}

	/** The number of the GSM call the client asks Android to place (ACTION_CALL), or null. */
	private String gsmCall(long timeoutMs) {
		// Takes all started activities on each poll and keeps the data of the last ACTION_CALL;
		// with the short timeout used after a decline, null shows that no call was placed.
		final String[] number = new String[1];
		harness.pump(() -> {
			for (Intent next; (next = shadowOf(harness.app).getNextStartedActivity()) != null; ) {
				if (Intent.ACTION_CALL.equals(next.getAction())) {
					number[0] = next.getData().toString();
				}
			}
			return number[0] != null;
		}, timeoutMs);
		return number[0];
	}

	@Test
	public void callReverseRequestIsDeclinedOrTakenOverGsm() throws Exception {
		// Call reverse is turned on with its number before the PBX sends the request, and the card
		// opened must be a CallReverseCard.
		SettingsStore.setCallReverseEnabled(harness.app, true);
		SettingsStore.setCallReverseNumber(harness.app, "0800777");
		harness.pbx.notifyCallReverse(Harness.USER, "5000", "Bob");
		CallCard c = openCard();
		assertTrue(c instanceof CallReverseCard);
		assertEquals(View.VISIBLE, c.findViewById(R.id.call_card_sliding_tab_holder).getVisibility());
		assertEquals("Bob", ((TextView) c.findViewById(R.id.call_card_caller_name)).getText().toString());
		// Declining must finish the card at once, and no GSM call may follow within two seconds; a
		// second request answered by the slide must dial the call reverse number.
		slide(c, false);
		assertTrue(c.isFinishing());
		assertEquals(null, gsmCall(2000));

		harness.pbx.notifyCallReverse(Harness.USER, "5000", "Bob");
		c = openCard();
		slide(c, true);
		assertTrue(c.isFinishing());
		assertEquals("tel:0800777", gsmCall(WAIT));
	}

	/**
	 * Placeholders in order: the state attribute, active calls, parked calls and alerts; the tests
	 * pass InCall or Hold and fill the lists with call().
	 */
	private static final String CALL_STATE = "<CallStatus state=\"%s\"><ActiveCalls>%s</ActiveCalls><ParkedCalls>%s</ParkedCalls>"
			+ "<Alerts>%s</Alerts></CallStatus>";

	/**
	 * The number doubles as callId, so each call's id is its number; the direction is always
	 * outgoing.
	 */
	private static String call(String name, String number) {
		return "<Call callId=\"" + number + "\" name=\"" + name + "\" number=\"" + number + "\" direction=\"outgoing\"/>";
	}

	@Test
	public void callStateFromThePbxIsShownWithCallWaiting() throws Exception {
		connectedCall();
		CallCard c = card.get();
		harness.pbx.notifyFeature(Harness.USER, String.format(CALL_STATE, "InCall", call("Carol", "2000"),
				call("Dave", "2001"), ""));
		// With a parked call in the report, the card must show it by name as the other call on
		// hold.
		assertTrue(harness.pump(() -> c.findViewById(R.id.call_card_another_onhold_call).getVisibility() == View.VISIBLE, WAIT));
		assertEquals("Dave", ((TextView) c.findViewById(R.id.call_card_another_onhold_call_name)).getText().toString());

		// A Hold state with the call only in the parked list must take the card to ON_HOLD.
		harness.pbx.notifyFeature(Harness.USER, String.format(CALL_STATE, "Hold", "", call("Carol", "2000"), ""));
		assertTrue(harness.pump(() -> CallCard.viewState == CallViewState.ON_HOLD, WAIT));
		assertEquals(c.getString(R.string.call_card_state_on_hold), stateText(c));

		// The waiting dialog's title is the name followed by the number; the card must be IN_CALL
		// while it shows, and the negative button must dismiss it.
		harness.pbx.callWaiting(Harness.USER, "3000", "Alice");
		AlertDialog waiting = waitingDialog("Alice 3000");
		assertEquals(CallViewState.IN_CALL, CallCard.viewState);
		waiting.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(harness.pump(() -> !waiting.isShowing(), WAIT));

		// Yes: the PBX takes the waiting call in and parks the one the user was talking to
		harness.pbx.callWaiting(Harness.USER, "5005", "Eve");
		waitingDialog("Eve 5005").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After the positive button, the on-hold row must show 2000, the call that was parked.
		assertTrue(harness.pump(() -> "2000".equals(((TextView) c.findViewById(R.id.call_card_another_onhold_call_name)).getText().toString()), WAIT));
	}

	/** The call-waiting dialog the card shows for the PBX's alert with that text. */
	private AlertDialog waitingDialog(String title) {
		// Only the latest alert dialog is checked, and its title must match exactly, so earlier
		// dialogs never satisfy the poll.
		assertTrue(harness.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), WAIT));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void leavingAndComingBackReopensTheCardWithItsChronometer() throws Exception {
		connectedCall();
		// The chronometer base is read between stopping the main screen and stopping the card, so
		// it can be compared after the return.
		harness.main.pause().stop();
		long base = ((Chronometer) card.get().getSupportActionBar().getCustomView().findViewById(R.id.abChronometer)).getBase();
		card.pause().stop();
		ActivityController<? extends CallCard> left = card;

		// Bringing the main screen back must reopen a card; the old controller is destroyed only
		// after the new card is open, and the new chronometer's base must be within 500 ms of the
		// old one.
		harness.main.restart().start().resume();
		CallCard c = openCard();
		left.destroy();
		assertEquals(CallViewState.IN_CALL, CallCard.viewState);
		assertEquals(View.VISIBLE, c.findViewById(R.id.call_card_end_btn).getVisibility());
		Chronometer chronometer = (Chronometer) c.getSupportActionBar().getCustomView().findViewById(R.id.abChronometer);
		assertTrue(harness.pump(() -> Math.abs(chronometer.getBase() - base) < 500, WAIT));
	}
}
