package com.jalreto.mcclient.sip;

import android.content.Intent;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.events.MessageService;
import com.jalreto.mcclient.events.PresenceListener;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.pbx.PbxStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feature and call-reverse signalling, MESSAGE in and out, SUBSCRIBE and PUBLISH: requests outside calls. */
@RunWith(RobolectricTestRunner.class)
public class SipRequestsTest extends SipJobTest {

	/** A JalretoFeatureNotify NOTIFY is answered 200 and becomes the service's call state. */
	@Test
	public void featureNotifyUpdatesCallState() throws Exception {
		startRegistered();
		// The body holds a single Call element, whose number is read back below.
		harness.pbx.notifyFeature(Harness.USER, "<CallStatus state=\"InCall\"><ActiveCalls><Call uuid=\"u1\""
				+ " name=\"Alice\" number=\"3000\" direction=\"incoming\" held=\"false\" ringing=\"false\"/>"
				+ "</ActiveCalls><ParkedCalls/><Alerts/></CallStatus>");
		assertNotNull(awaitReceived("200 NOTIFY"));
		// The call status is waited for separately from the 200, since getCallStatus stays null
		// until the body has been parsed.
		assertTrue(harness.pump(() -> service.getCallStatus() != null, 20000));
		assertEquals("InCall", service.getCallStatus().getState());
		assertEquals("3000", service.getCallStatus().getActiveCalls().get(0).getNumber());
	}

	/** A call-reverse NOTIFY is refused (406) while call reverse is off, accepted (200) once configured. */
	@Test
	public void callReverseNotifyAcceptedWhenConfigured() throws Exception {
		startRegistered();
		harness.pbx.notifyCallReverse(Harness.USER, "3000", "Alice");
		// With the call-reverse settings still unset, the client answers 406 with the header set
		// to "rejected".
		PbxStandIn.Received refused = awaitReceived("406 NOTIFY");
		assertNotNull(refused);
		assertEquals("rejected", refused.header("X-Jalreto-CallReverse"));

		// Both settings are written before the second NOTIFY, so the client reads them when
		// handling it.
		SettingsStore.putBoolean(harness.app, "MiscSettings", "call_reverse_enabled", true);
		SettingsStore.putString(harness.app, "FMCNumberSettings", "call_reverse_number", "+4930123");
		harness.pbx.notifyCallReverse(Harness.USER, "3000", "Alice");
		// The earlier NOTIFY was answered 406, so the first "200 NOTIFY" is the answer to this
		// second one.
		PbxStandIn.Received accepted = awaitReceived("200 NOTIFY");
		assertNotNull(accepted);
		assertEquals("accepted", accepted.header("X-Jalreto-CallReverse"));
		assertTrue(harness.pump(() -> {
			// Peeks at the next started activity without consuming it, and checks both its action
			// and the phone number extra.
			Intent started = shadowOf(harness.app).peekNextStartedActivity();
			return started != null && "com.jalreto.mcclient.service.CALL_REVERSE_REQUEST_RECEIVED".equals(started.getAction())
					&& "3000".equals(started.getStringExtra("com.jalreto.mcclient.service.PHONE_NUMBER"));
		}, 20000));
	}

	/** An incoming MESSAGE is answered 200 and kept as an unread message; a reply reaches the PBX. */
	@Test
	public void messagesInAndOut() throws Exception {
		startRegistered();
		harness.pbx.sendMessage(Harness.USER, "2000", "Hello there");
		assertNotNull(awaitReceived("200 MESSAGE"));
		// Requires exactly one unread message, so any unread count left over from elsewhere would
		// fail this wait.
		assertTrue(harness.pump(() -> MessageService.countUnread() == 1, 20000));

		service.messageService.sendMessage("Hi back", "2000@" + PbxStandIn.HOST);
		PbxStandIn.Received message = awaitReceived("MESSAGE");
		assertNotNull(message);
		assertEquals("2000", message.to);
		assertEquals("Hi back", message.body);
		// startsWith also accepts a charset parameter after the type.
		assertTrue(message.header("Content-Type").startsWith("text/html"));
	}

	/** A PUBLISH of the own state is confirmed (200); a SUBSCRIBE brings the buddy's NOTIFY to PresenceManager. */
	@Test
	public void publishAndSubscribe() throws Exception {
		startRegistered();
		Vector<String> changed = new Vector<String>();
		Vector<Integer> published = new Vector<Integer>();
		// The listener is added before the PUBLISH, so the callback for state 2 cannot be missed.
		PresenceManager.addListener(new PresenceListener() {
			public void onPresenceChanged(int state) {
				published.add(state);
			}

			public void onUserChanged(String sipUri) {
				changed.add(sipUri);
			}
		});
		service.presenceSender.sendPresenceState(2, Harness.USER);
		PbxStandIn.Received publish = awaitReceived("PUBLISH");
		assertNotNull(publish);
		// The test expects state 2 to be published with "away" in the body.
		assertTrue(publish.body.contains("away"));
		assertTrue(harness.pump(() -> published.contains(2), 20000));

		// Set before the SUBSCRIBE, so the NOTIFY answering it already carries this presence.
		harness.pbx.setPresence("2000", "open", "away");
		service.sipStackHelper.queueSubscribe(service.registrationStateMachine, null, "2000@" + PbxStandIn.HOST);
		assertNotNull(awaitReceived("SUBSCRIBE"));
		// The changed user is reported as user@host, without a "sip:" prefix.
		assertTrue(harness.pump(() -> changed.contains("2000@" + PbxStandIn.HOST), 20000));
	}
}
