package com.jalreto.mcclient.sip;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.pbx.PbxStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The client's registration at the PBX stand-in, its refresh and its un-REGISTER. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends SipJobTest {

	/**
	 * Read before a step and compared with the later count, so only REGISTERs sent after that step
	 * matter.
	 */
	private int registers() {
		return harness.pbx.received("REGISTER").size();
	}

	/** Fires the registration alarm the state machine scheduled, as the alarm manager would; returns when it was due. */
	private long fireRegistrationAlarm() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
		// Peeks at the next scheduled alarm without removing it; the assertion fails the test when
		// none was scheduled.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertNotNull(alarm);
		// Computed before firing, against elapsedRealtime; an alarm set 3000000 ms ahead gives
		// 3000000. The value is a delay only for alarms set on the elapsed-realtime clock.
		long dueIn = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
		alarms.fireAlarm(alarm);
		return dueIn;
	}

	/** The service starts, answers the digest challenge and is registered. */
	@Test
	public void registersWithDigest() throws Exception {
		startEngine();
		assertTrue(harness.awaitRegistered(20000));
		List<PbxStandIn.Received> registers = harness.pbx.received("REGISTER");
		// The first REGISTER carries no Authorization and the second carries a Digest answer, so
		// at least two must have arrived, or get(1) throws.
		assertNull(registers.get(0).header("Authorization"));
		assertTrue(registers.get(1).header("Authorization").startsWith("Digest"));
		assertTrue(awaitState(RegistrationStateMachine.STATE_REGISTERED));
		// awaitShown checks that the listener recorded this code at some point, not that it is the
		// latest.
		assertTrue(awaitShown(2));
		assertTrue(SipService.isRegistered());
	}

	/** A REGISTER refused with 403 (here: the licence header of server-based licensing) fails. */
	@Test
	public void refusedRegisterFails() throws Exception {
		// Turned on before startEngine, so the very first REGISTER, the one checked for the
		// licence header below, already carries it.
		SettingsStore.setServerBasedLicensing(harness.app, true);
		startEngine();
		assertTrue(awaitState(RegistrationStateMachine.STATE_REGISTRATION_FAILED));
		assertTrue(awaitShown(3));
		assertNotNull(harness.pbx.received("REGISTER").get(0).header("X-Jalreto-License"));
		assertNull(harness.pbx.contact(Harness.USER));
		assertFalse(SipService.isRegistered());
	}

	/** A wrong password is challenged again and the registration fails. */
	@Test
	public void wrongPasswordFails() throws Exception {
		// Set before the engine starts, so every REGISTER answer uses the wrong password.
		SettingsStore.setSipPassword(harness.app, "wrong");
		startEngine();
		assertTrue(awaitState(RegistrationStateMachine.STATE_REGISTRATION_FAILED));
		assertTrue(awaitShown(3));
		assertNull(harness.pbx.contact(Harness.USER));
	}

	/** Menu Connect on the main screen registers again (the engine restarts). */
	@Test
	public void menuConnectReregisters() throws Exception {
		// The engine is started through the main activity, not through startEngine, so no state
		// listener is added and service is fetched from the harness afterwards; states stays empty
		// in this test.
		MCClient main = harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		service = harness.service.get();
		assertTrue(awaitState(RegistrationStateMachine.STATE_REGISTERED));
		int before = registers();
		// Fails unless selectMenuItem reports the item as selected.
		assertTrue(Harness.selectMenuItem(main, 8));
		// the engine restarts: un-REGISTER (Expires 0), then REGISTER again
		assertTrue(harness.pump(() -> {
			List<PbxStandIn.Received> all = harness.pbx.received("REGISTER");
			for (int i = before; i < all.size(); i++) {
				if ("0".equals(all.get(i).header("Expires"))) {
					return all.size() > i + 2 && harness.pbx.contact(Harness.USER) != null;
				}
			}
			return false;
		}, 30000));
		assertTrue(awaitState(RegistrationStateMachine.STATE_REGISTERED));
	}

	/** The refresh alarm, due before the granted expiry, re-REGISTERs with no user action. */
	@Test
	public void refreshAlarmReregisters() throws Exception {
		startRegistered();
		int before = registers();
		// The Expires value of the client's last REGISTER, in seconds; parseInt throws if that
		// header is absent.
		int granted = Integer.parseInt(harness.pbx.received("REGISTER").get(before - 1).header("Expires"));
		long dueIn = fireRegistrationAlarm();
		// Expires is in seconds, so it is scaled to milliseconds as a long; Expires 3600 requires
		// the alarm to be due in 1 to 3599999 ms.
		assertTrue(dueIn > 0 && dueIn < granted * 1000L);
		assertTrue(harness.pump(() -> registers() > before, 20000));
		assertTrue(awaitState(RegistrationStateMachine.STATE_REGISTERED));
		assertNotNull(harness.pbx.contact(Harness.USER));
	}

	/** A failed REGISTER (404, unknown user) is tried again by the error alarm. */
	@Test
	public void failedRegisterIsRetried() throws Exception {
		// After clearing, the map holds only 1002, and Harness.USER is added back only once the
		// failure is seen, so only the retry fired by the alarm can succeed.
		harness.pbx.users.clear();
		harness.pbx.users.put("1002", Harness.PASSWORD);
		startEngine();
		assertTrue(awaitState(RegistrationStateMachine.STATE_REGISTRATION_FAILED));
		harness.pbx.users.put(Harness.USER, Harness.PASSWORD);
		fireRegistrationAlarm();
		assertTrue(harness.awaitRegistered(20000));
	}

	/** A REGISTER 200 naming another registrar moves the registration there. */
	@Test
	public void newRegistrarReregisters() throws Exception {
		// The list names localhost first; the test expects the client to move its registration to
		// that host.
		harness.pbx.registerHeaders.put("X-Jalreto-Registrar", "localhost, " + PbxStandIn.HOST);
		startEngine();
		assertTrue(harness.pump(() -> {
			for (PbxStandIn.Received r : harness.pbx.received("REGISTER")) {
				if (r.head.startsWith("REGISTER sip:localhost")) {
					return harness.pbx.contact(Harness.USER) != null;
				}
			}
			return false;
		}, 30000));
		// RegistrarList is a singleton, which SipJobTest.tearDown clears after each test.
		assertEquals("localhost", RegistrarList.getInstance().getCurrentRegistrar());
	}

	/** Stopping the engine un-REGISTERs (Expires 0) before the stack stops. */
	@Test
	public void shutdownUnregisters() throws Exception {
		startRegistered();
		// Stopped through the binder, the same path startEngine uses to start.
		service.getBinder().shutdown();
		assertTrue(harness.pump(() -> harness.pbx.contact(Harness.USER) == null, 20000));
		List<PbxStandIn.Received> registers = harness.pbx.received("REGISTER");
		// The last REGISTER must be the un-REGISTER, with Expires exactly "0".
		assertEquals("0", registers.get(registers.size() - 1).header("Expires"));
		assertTrue(harness.pump(() -> !service.engineStarted, 20000));
		// The int 0 is boxed to Integer, so contains matches the recorded codes by equals.
		assertTrue(states.contains(0));
	}
}
