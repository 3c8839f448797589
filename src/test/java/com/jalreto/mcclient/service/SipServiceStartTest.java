/*
 * Starts SipService through the harness, calls start on its binder and waits for the PBX to see a
 * registration and for the binder to report a registration mode other than 0. One test then checks
 * the service runs in the foreground with notification id 15. The other destroys the service and
 * expects the contact gone at the PBX, a last REGISTER with Expires 0 and the foreground stopped.
 */
package com.jalreto.mcclient.service;

import com.jalreto.mcclient.Harness;
import com.jalreto.pbx.PbxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service's start (foreground, engine, REGISTER) and its end when the app exits. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceStartTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	private SipServiceBinder startRegistered() {
		SipService service = harness.startService();
		SipServiceBinder binder = (SipServiceBinder) service.getBinder();
		binder.start();
		assertTrue(harness.awaitRegistered(20000));
		// The PBX may see the registration before the binder's own state changes; waiting for a
		// non-zero mode keeps later checks from racing it.
		assertTrue(harness.pump(() -> binder.getRegistrationMode() != 0, 10000));
		return binder;
	}

	@Test
	public void startRunsInForegroundAndRegisters() {
		SipServiceBinder binder = startRegistered();
		assertTrue(binder.isRunning());
		assertEquals(15, shadowOf(binder.service).getLastForegroundNotificationId());
		assertNotNull(shadowOf(binder.service).getLastForegroundNotification());
	}

	/** The exit stops the service; its end un-REGISTERs and leaves the foreground. */
	@Test
	public void stoppedServiceUnregisters() {
		SipServiceBinder binder = startRegistered();
		harness.service.destroy();
		harness.service = null;
		assertTrue(harness.pump(() -> harness.pbx.contact(Harness.USER) == null, 20000));
		List<PbxStandIn.Received> registers = harness.pbx.received("REGISTER");
		// Only the newest REGISTER is checked: earlier ones carry the registration itself, the
		// last must withdraw it with Expires 0.
		assertEquals("0", registers.get(registers.size() - 1).header("Expires"));
		// binder keeps its reference to the service, so its state and shadow can still be read
		// after destroy.
		assertTrue(harness.pump(() -> !binder.isRunning(), 10000));
		assertTrue(shadowOf(binder.service).isForegroundStopped());
	}
}
