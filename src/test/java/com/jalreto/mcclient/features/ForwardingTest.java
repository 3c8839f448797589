/*
 * Checks call forwarding set from the widget's feature panel. A tap, or a long press followed by a
 * number in the dialer, makes the client place a feature-code INVITE to the PBX. The panel's
 * status text and label colours then show the forwarding that is in force. Panels are built again
 * after each change, so they read the current state when they are created. featureCallsEnded waits
 * until the PBX has seen an exact number of feature calls and all of them have ended.
 */
package com.jalreto.mcclient.features;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.contacts.DialtactsActivity;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.widget.WidgetFeatures;
import com.jalreto.mcclient.widget.WidgetStatusService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Call forwarding set from the widget's feature panel. */
@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** A tap on "on busy" forwards busy calls to voice mail: the PBX gets feature 165's code. */
	@Test
	public void panelSendsTheForwardingCode() throws Exception {
		harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		// The panel is built with no intent, after registration, so a click can go straight out as
		// a call.
		WidgetFeatures panel = Robolectric.buildActivity(WidgetFeatures.class).setup().get();
		panel.findViewById(R.id.frameLayoutCFOnBusy).performClick();
		assertTrue(harness.pump(() -> !harness.pbx.received("INVITE").isEmpty(), 10000));
		// A tap on "on busy" sends the code **35 and no number.
		assertEquals("**35", harness.pbx.received("INVITE").get(0).to);
	}

	/** With the PBX reporting forwarding on, the forward set from the panel shows there, marked; cancel clears it. */
	@Test
	public void panelShowsTheForwardInForce() throws Exception {
		harness.pbx.registerHeaders.put("X-HPMC-CFW-Status", "true");
		// The widget status service is created before launch and kept in the harness, so the
		// forwarding status that the PBX reports has a place to land.
		harness.widget = Robolectric.buildService(WidgetStatusService.class).create();
		harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		// This panel is thrown away. Only its click matters.
		Robolectric.buildActivity(WidgetFeatures.class).setup().get().findViewById(R.id.frameLayoutCFOnBusy).performClick();
		// The change counts as done once the one feature call has ended, not once it was sent.
		assertTrue(harness.pump(() -> featureCallsEnded(1), 30000));

		WidgetFeatures panel = Robolectric.buildActivity(WidgetFeatures.class).setup().get();
		assertEquals("Forward on busy\n", ((TextView) panel.findViewById(R.id.textViewCFStatus)).getText().toString());
		// The forward in force is drawn in 0xFFFFFFFF, while the other forward keeps 0xFF626263.
		assertEquals(0xFFFFFFFF, ((TextView) panel.findViewById(R.id.textViewCFOnBusy)).getCurrentTextColor());
		assertEquals(0xFF626263, ((TextView) panel.findViewById(R.id.textViewCFAlways)).getCurrentTextColor());
		// The forwarding area is clicked before its cancel row, in the order a user would tap
		// them.
		panel.findViewById(R.id.linearLayoutCF).performClick();
		panel.findViewById(R.id.frameLayoutCFCancel).performClick();
		// Cancelling makes a second feature call. Both calls must have ended.
		assertTrue(harness.pump(() -> featureCallsEnded(2), 30000));
		panel = Robolectric.buildActivity(WidgetFeatures.class).setup().get();
		assertEquals("", ((TextView) panel.findViewById(R.id.textViewCFStatus)).getText().toString());
	}

	/** The PBX has had this many feature calls, all ended. */
	private boolean featureCallsEnded(int count) {
		// Needs exactly count calls, so an extra call, or one still in progress, keeps the
		// condition false.
		return harness.pbx.calls().size() == count && harness.pbx.calls().stream().allMatch(c -> "ended".equals(c.state()));
	}

	/** A long press asks the number in the dialer, titled; OK forwards to it (feature 161). */
	@Test
	public void longPressAsksTheNumber() throws Exception {
		harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		WidgetFeatures panel = Robolectric.buildActivity(WidgetFeatures.class).setup().get();
		panel.findViewById(R.id.frameLayoutCFAlways).performLongClick();

		Intent next = shadowOf(harness.app).getNextStartedActivity();
		// Skips the other started activities until the dialer's intent comes up.
		while (next != null && !DialtactsActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(harness.app).getNextStartedActivity();
		}
		DialtactsActivity dialer = Robolectric.buildActivity(DialtactsActivity.class, next).setup().get();
		harness.pump(() -> false, 300);
		View pad = dialer.findViewById(R.id.digits).getRootView();
		// The dialer's label joins the sub-menu title and the feature name with " - ".
		assertEquals("Status - Forward always", ((TextView) pad.findViewById(R.id.dialerLabel)).getText().toString());
		((EditText) pad.findViewById(R.id.digits)).setText("3000");
		pad.findViewById(R.id.okButton).performClick();
		assertTrue(harness.pump(() -> !harness.pbx.received("INVITE").isEmpty(), 10000));
		// The dialled 3000 follows the code: "**31" followed by "3000".
		assertEquals("**313000", harness.pbx.received("INVITE").get(0).to);
	}
}
