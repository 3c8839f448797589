/*
 * Drives the client through a roaming cycle with Robolectric. The harness starts the service on
 * Wi-Fi and the settings switch the network mode to 1. Each roaming change is set on the shadow
 * TelephonyManager and announced with a connectivity broadcast. The test counts started
 * RoamingReminderActivity intents to show that a roaming start brings a reminder. Confirming that
 * reminder turns automatic handover off. Leaving roaming must turn handover back on, so the next
 * roaming start reminds again.
 */
package com.jalreto.mcclient.service;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.settings.RoamingReminderActivity;
import com.jalreto.mcclient.gui.settings.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Roaming begins with dual mode and automatic handover on: a reminder, once; roaming ends: handover back on. */
@RunWith(RobolectricTestRunner.class)
public class RoamingReminderTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** Counts the reminders started since the last call. */
	private int reminders() {
		int count = 0;
		Intent next;
		// getNextStartedActivity removes each intent it returns, so the loop drains the queue and
		// the next call counts only what was started since; intents for other activities are
		// dropped with it.
		while ((next = shadowOf(harness.app).getNextStartedActivity()) != null) {
			// An intent without a component is skipped rather than dereferenced.
			if (next.getComponent() != null && RoamingReminderActivity.class.getName().equals(next.getComponent().getClassName())) {
				count++;
			}
		}
		return count;
	}

	private void setRoaming(ShadowTelephonyManager phone, boolean roaming) {
		phone.setIsNetworkRoaming(roaming);
		// The roaming flag alone sends nothing; the CONNECTIVITY_ACTION broadcast is what lets
		// receivers listening for it look at the network again.
		harness.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void reminderOnceWhileRoamingAndHandoverRestoredAfter() {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE));
		harness.useWifi();
		harness.startService();
		SettingsStore.setNetworkMode(harness.app, 1);
		assertTrue(harness.pump(() -> harness.network != null, 5000));
		// A condition that never holds turns pump into a plain 300 ms wait, so a reminder started
		// late would still be caught by the count below.
		harness.pump(() -> false, 300);
		assertEquals(0, reminders());

		setRoaming(phone, true);
		// shown is an array so the lambdas can add to it; it accumulates across pumps because each
		// reminders() call drains what it counted.
		int[] shown = new int[1];
		assertTrue(harness.pump(() -> (shown[0] += reminders()) > 0, 10000));
		// Robolectric only records the started intent, so the activity is built by hand; its
		// dialog's positive button is what turns handover off.
		Robolectric.buildActivity(RoamingReminderActivity.class).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(harness.pump(() -> !ClientSettings.isAutoHandover(), 5000));

		setRoaming(phone, false);
		assertTrue(harness.pump(ClientSettings::isAutoHandover, 10000));
		setRoaming(phone, true);
		assertTrue(harness.pump(() -> (shown[0] += reminders()) > 1, 10000));
		// The total must be exactly 2, one for each roaming start.
		assertEquals(2, shown[0]);
	}
}
