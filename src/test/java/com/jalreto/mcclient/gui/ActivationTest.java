/*
 * Checks licensing: the end of the trial while the client is registered, and a wrong key entered
 * in the licensing settings. The trial is made to end 30 seconds into the run by moving the
 * install time back. The test then follows the service through several steps, each confirmed by
 * polling the PBX's record of REGISTER requests. The service un-registers with a licence header,
 * the screen starts activation without an expiry dialog, and a new connect is refused. The key
 * test fills the key dialog and reads the result dialog and the static activation flags.
 * isTrialPeriodExpired and isActivated are static fields of SipService, so they can be read
 * without a service instance.
 */
package com.jalreto.mcclient.gui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.settings.LicensingSettings;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.LicenseManager;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.pbx.PbxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The licence: the trial's end and key entry from the licensing settings. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void trialEndUnregistersAndTheServerRefusesTheClientAfterwards() throws Exception {
		// Installed 30 days ago, less 30 seconds: the trial ends while the client is registered.
		SettingsStore.setInstallTime(harness.app, System.currentTimeMillis() - LicenseManager.TRIAL_PERIOD + 30000);
		MCClient client = harness.launchMain();
		// The 60 s limit lets registration finish before the trial runs out.
		assertTrue(harness.awaitRegistered(60000));
		assertFalse(SipService.isTrialPeriodExpired);

		// The trial ends: the service un-REGISTERs (as expired, with the licence header).
		assertTrue(harness.pump(() -> unregisters() > 0, 60000));
		assertTrue(SipService.isTrialPeriodExpired);
		// The screen is told (SipServiceStateListener.onClear → startActivation); this brand leaves the
		// licence to the server, so no expiry dialog comes up (ActivationDialog.showExpired).
		assertTrue(harness.pump(() -> client.activationTask != null, 10000));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Every dialog shown so far is checked, so an activation request dialog shown at any
			// point fails the test.
			assertFalse(client.getString(R.string.activation_request).equals(String.valueOf(shadowOf(d).getTitle())));
		}

		// Connect: the REGISTER now carries the licence header, and the server refuses it.
		assertTrue(Harness.selectMenuItem(client, 8));
		NotificationManager notifications = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The status notification's small icon turns to ap_fail once the PBX refuses the REGISTER.
		assertTrue(harness.pump(() -> shadowOf(notifications).getNotification(Notifier.NOTIFICATION_STATUS)
				.getSmallIcon().getResId() == R.drawable.ap_fail, 60000));
		List<PbxStandIn.Received> registers = harness.pbx.received("REGISTER");
		// Only the last REGISTER is checked, because it is the one the refusal answered.
		assertNotNull(registers.get(registers.size() - 1).header("X-Jalreto-License"));
		assertFalse(SipService.isRegistered());
	}

	/**
	 * Counts the REGISTERs that have Expires "0" and also carry the licence header, which is how
	 * an un-register marked as expired appears here.
	 */
	private int unregisters() {
		int n = 0;
		for (PbxStandIn.Received r : harness.pbx.received("REGISTER")) {
			if ("0".equals(r.header("Expires")) && r.header("X-Jalreto-License") != null) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void wrongKeyIsRefusedWithTheFailureDialog() throws Exception {
		harness.launchMain();
		assertTrue(harness.awaitRegistered(60000));
		LicensingSettings settings = Robolectric.buildActivity(LicensingSettings.class).setup().get();
		Preference install = settings.findPreference(LicensingSettings.KEY_INSTALL);
		// Both summaries have to be set when the settings open, so the install and expiry dates
		// are filled in from the start.
		assertNotNull(install.getSummary());
		assertNotNull(settings.findPreference(LicensingSettings.KEY_EXPIRE).getSummary());

		Preference key = settings.findPreference(LicensingSettings.KEY_LICENSE_KEY);
		// onPreferenceClick returns true when it has handled the key preference, and it opens the
		// entry dialog.
		assertTrue(settings.onPreferenceClick(key));
		AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.licensing_settings_key), String.valueOf(shadowOf(entry).getTitle()));
		((EditText) entry.findViewById(R.id.dialogEditText)).setText("12345678");
		entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The condition already holds, so this pump does not wait, but it is done before the
		// result dialog is looked up.
		harness.pump(() -> true, 0);

		AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.activation_result_title_failed), String.valueOf(shadowOf(result).getTitle()));
		assertEquals(settings.getString(R.string.activation_result_title_fail_message),
				String.valueOf(((TextView) result.findViewById(R.id.TextView01)).getText()));
		// A refused key is not stored, and the service stays not activated.
		assertFalse(LicenseManager.hasKey());
		assertFalse(SipService.isActivated);
	}
}
