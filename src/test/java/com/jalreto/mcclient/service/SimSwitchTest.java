/*
 * Checks the start dialog shown when the SIM serial stored in ExtraSettings differs from the
 * phone's. setUp stores serial ...001 under "sim" and "home_sim" and has the shadow
 * TelephonyManager report ...002, so every launchMain meets a changed SIM. One test types a new
 * number, expects the PBX to hold it for Harness.USER and the stored "sim" to follow the phone,
 * then restarts twice to show the question comes once per change. The other removes the active
 * network and expects the confirm button to dial the configured SIM switch number.
 */
package com.jalreto.mcclient.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone starts with another SIM than the one stored: the user tells the PBX the new number. */
@RunWith(RobolectricTestRunner.class)
public class SimSwitchTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		// SIM A, stored at the first start (under both names)
		SettingsStore.putString(harness.app, "ExtraSettings", "sim", "8949000000000000001");
		SettingsStore.putString(harness.app, "ExtraSettings", "home_sim", "8949000000000000001");
		// The serial the phone reports differs from both stored values, which is the condition the
		// dialog reacts to.
		shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimSerialNumber("8949000000000000002");
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The SIM switch dialog MCClient shows at its start (other start dialogs aside). */
	private AlertDialog simSwitchDialog() {
		AlertDialog[] found = new AlertDialog[1];
		// pump's result is ignored so the helper returns null when no such dialog appears within
		// 10 s; the restart check relies on that.
		harness.pump(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Dialogs are matched by title because other start dialogs can be showing at once;
				// the last matching one in the list wins.
				if (d instanceof AlertDialog && d.isShowing() && harness.app.getString(R.string.sim_switched_title)
						.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
					found[0] = (AlertDialog) d;
				}
			}
			return found[0] != null;
		}, 10000);
		return found[0];
	}

	/** With data, the new +number typed in the SIM switch dialog goes to the controller over HTTPS. */
	@Test
	public void newNumberIsSentToTheController() {
		// The MiscSettings flag is written before launchMain so the start already sees it.
		SettingsStore.putBoolean(harness.app, "MiscSettings", "sim_switch_active", true);
		harness.launchMain();
		AlertDialog dialog = simSwitchDialog();
		((EditText) dialog.findViewById(R.id.number_field)).setText("+4917012345");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Success is seen on the PBX side: its gsmNumbers map must hold the typed number under the
		// test user.
		assertTrue(harness.pump(() -> "+4917012345".equals(harness.pbx.gsmNumbers.get(Harness.USER)), 15000));
		// The stored "sim" then becomes the phone's serial ...002, which is what keeps the next
		// start quiet.
		assertTrue(harness.pump(() -> "8949000000000000002".equals(SettingsStore.getValue(harness.app, "ExtraSettings", "sim")), 5000));

		// each SIM change asks once: the next start with this SIM asks nothing, the old SIM asks again
		restart();
		// The SIM now matches the stored one, so simSwitchDialog waits its full 10 s and returns
		// null.
		assertNull(simSwitchDialog());
		shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8949000000000000001");
		restart();
		// Back to ...001: it now differs from the stored "sim", so the dialog returns even though
		// "home_sim" still holds this serial.
		assertNotNull(simSwitchDialog());
	}

	/** The app ends and is started again from the launcher. */
	private void restart() {
		// Closing the main activity and destroying and clearing the service brings the client
		// down, so launchMain creates both anew.
		harness.main.close();
		harness.service.destroy();
		harness.service = null;
		harness.launchMain();
	}

	/** Without data the dialog offers the switch over GSM: the SIM switch number is called. */
	@Test
	public void withoutDataTheSimSwitchNumberIsCalled() {
		SettingsStore.putString(harness.app, "FMCNumberSettings", "sim_switch_number", "0711555");
		// A null active network info is how the shadow ConnectivityManager reports that no data
		// connection exists.
		shadowOf((ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		harness.launchMain();
		simSwitchDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] call = new Intent[1];
		// Every started activity is drained and the last ACTION_CALL kept, so other intents
		// started at launch don't hide the call.
		assertTrue(harness.pump(() -> {
			Intent next;
			while ((next = shadowOf(harness.app).getNextStartedActivity()) != null) {
				if (Intent.ACTION_CALL.equals(next.getAction())) {
					call[0] = next;
				}
			}
			return call[0] != null;
		}, 10000));
		// The tel: URI carries the stored number 0711555 unchanged.
		assertEquals("tel:0711555", call[0].getData().toString());
	}
}
