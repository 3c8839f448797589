/*
 * Runs a factory reset from SettingsScreen's menu with the client registered. Two empty files,
 * lcr.dat and feature_c.txt, are put in the app's files directory first. After the confirmation
 * the test waits for a new dialog and expects the done message and a finishing screen. It also
 * expects empty registrar and user name, both files deleted and a REGISTER with Expires 0 at the
 * PBX.
 */
package com.jalreto.mcclient.settings;

import android.app.AlertDialog;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Factory reset from the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class FactoryResetTest {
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
	public void confirmedResetUnregistersClearsSettingsAndDeletesTheDownloadedFiles() throws Exception {
		File lcr = new File(harness.app.getFilesDir(), "lcr.dat");
		File features = new File(harness.app.getFilesDir(), "feature_c.txt");
		// Empty files are enough: only their deletion is checked.
		new FileOutputStream(lcr).close();
		new FileOutputStream(features).close();
		harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		// Menu item 1 opens the confirmation dialog that the next line takes as the newest.
		assertTrue(Harness.selectMenuItem(screen, 1));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Comparing by reference with confirm waits until the reset has shown its own result
		// dialog.
		assertTrue(harness.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm, 10000));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(harness.app.getString(R.string.factory_reset_done), shadowOf(done).getMessage().toString());
		assertTrue(screen.isFinishing());
		// The cleared settings read back as empty strings.
		assertEquals("", ClientSettings.getSipRegistrar());
		assertEquals("", ClientSettings.getSipUsername());
		assertFalse(lcr.exists());
		assertFalse(features.exists());
		// the service was shut down: its registration is withdrawn
		assertTrue(harness.pump(() -> harness.pbx.received("REGISTER").stream().anyMatch(r -> "0".equals(r.header("Expires"))), 20000));
	}
}
