/*
 * Sends ACTION_BOOT_COMPLETED twice and watches which services the app asks Android to start. With
 * autostart not yet ticked, the first boot must start no SipService. The MiscSettings box is then
 * tapped and the service destroyed. The second boot must start SipService, which the harness then
 * creates and which must register at the PBX.
 */
package com.jalreto.mcclient.settings;

import android.content.Intent;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.settings.MiscSettings;
import com.jalreto.mcclient.service.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Automatic start: with the MiscSettings box ticked, the phone's start starts the client. */
@RunWith(RobolectricTestRunner.class)
public class AutostartTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The service the last broadcast had Android start, if any. */
	private boolean sipServiceStarted() {
		// Idling first lets the broadcast's receiver run. The loop stops at the first SipService
		// intent, leaving any later ones queued.
		ShadowLooper.idleMainLooper();
		for (Intent started; (started = shadowOf(harness.app).getNextStartedService()) != null; ) {
			if (SipService.class.getName().equals(started.getComponent().getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void bootStartsAndRegistersTheClientOnlyWithAutostartOn() {
		// the client has run once, so its settings exist
		harness.startService();
		harness.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Before the box is ticked, boot must start nothing.
		assertFalse(sipServiceStarted());
		MiscSettings screen = Robolectric.buildActivity(MiscSettings.class).setup().get();
		PreferenceInput.tap(screen, "settings_autostart");
		harness.service.destroy();
		harness.service = null;

		// the phone starts again: a new process, whose settings have not been read yet
		ClientSettings.settingsAvailable = true;
		harness.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(sipServiceStarted());
		// Android creates the service it was asked to start
		harness.createService();
		// Registration within 20 s shows the boot start leads to a working client.
		assertTrue(harness.awaitRegistered(20000));
	}
}
