/*
 * Shared base for the SIP tests. setUp builds a fresh Harness. startEngine creates the SipService,
 * adds a listener that records every state code it is shown, and starts the engine through the
 * binder. tearDown clears the RegistrarList singleton and stops the harness. A subclass that
 * overrides setUp must call this one first, since harness is null until then. The await helpers
 * hand a condition and a 20000 limit to harness.pump and return its boolean, which callers pass to
 * assertTrue.
 */
package com.jalreto.mcclient.sip;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.service.CallActionListener;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.callstatus.CallSnapshot;
import com.jalreto.pbx.PbxStandIn;

import org.junit.After;
import org.junit.Before;

import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertTrue;

/**
 * What the SIP job tests share: the client against the PBX stand-in, the SIP engine started as
 * the GUI starts it, and the states the service shows (SipService.notifyCallState).
 */
public abstract class SipJobTest {
	protected Harness harness;
	protected SipService service;
	/**
	 * JUnit builds a new test instance for each test method, so each test starts with an empty
	 * list.
	 */
	protected final Vector<Integer> states = new Vector<Integer>();

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		// RegistrarList is a singleton, so without this the current registrar would carry into the
		// next test.
		RegistrarList.getInstance().clear();
		harness.stop();
	}

	/** Creates the service, records the states it shows, and starts the SIP engine (binder start). */
	protected void startEngine() throws Exception {
		service = harness.createService();
		// Added before the binder start, so the states of the very first registration are recorded
		// too; only onStateChanged keeps anything.
		SipService.addCallActionListener(new CallActionListener() {
			public void onReset() {
			}

			public void onStateChanged(int state, String text) {
				states.add(state);
			}

			public void onFlag(boolean flag) {
			}

			public void onText(String text) {
			}

			public void onClear() {
			}

			public void onEvent(CallSnapshot snapshot) {
			}

			public android.os.IBinder asBinder() {
				return null;
			}
		});
		service.getBinder().start();
	}

	/** Starts the engine and waits until the client is registered. */
	protected void startRegistered() throws Exception {
		startEngine();
		assertTrue(awaitState(RegistrationStateMachine.STATE_REGISTERED));
	}

	protected boolean awaitState(String state) {
		// The null check covers the time before the engine has created its state machine.
		return harness.pump(() -> service.registrationStateMachine != null
				&& state.equals(service.registrationStateMachine.getStateName()), 20000);
	}

	/** Waits (letting Android work) for the first message matching {@code what} at the PBX; null if none. */
	protected PbxStandIn.Received awaitReceived(String what) {
		harness.pump(() -> !harness.pbx.received(what).isEmpty(), 20000);
		List<PbxStandIn.Received> list = harness.pbx.received(what);
		// Returns the first match in list order, so a message matched by an earlier call is
		// returned again.
		return list.isEmpty() ? null : list.get(0);
	}

	protected boolean awaitShown(int state) {
		// True once the code was recorded at any time, even if later states followed.
		return harness.pump(() -> states.contains(state), 20000);
	}
}
