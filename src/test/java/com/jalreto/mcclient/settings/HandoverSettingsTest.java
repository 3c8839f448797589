/*
 * Starts the service on Wi-Fi and waits until NetworkMonitor's state info mentions RSSI, then
 * types three values into HandoverSettings. A weak threshold typed as 85 is stored negated as -85,
 * and -70 is kept. Alpha 0 is refused with a toast, leaving 0.6. Menu item 1 must then toast the
 * measured value, -50.
 */
package com.jalreto.mcclient.settings;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.HandoverSettings;
import com.jalreto.mcclient.sip.NetworkMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Wi-Fi handover settings. */
@RunWith(RobolectricTestRunner.class)
public class HandoverSettingsTest {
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
	public void thresholdsStoredNegativeZeroAlphaRefusedAndRssiMenuShowsTheWifiState() {
		harness.useWifi();
		harness.startService();
		assertTrue(harness.pump(() -> NetworkMonitor.getNetworkStateInfo().contains("RSSI"), 15000));
		HandoverSettings screen = Robolectric.buildActivity(HandoverSettings.class).setup().get();
		PreferenceInput.type(screen, "weak_wifi", "85");
		PreferenceInput.type(screen, "strong_wifi", "-70");
		PreferenceInput.type(screen, "alpha", "0");
		// The invalid-input toast comes from the alpha entry, the last one typed.
		assertEquals(screen.getString(R.string.handover_settings_invalid_input), ShadowToast.getTextOfLatestToast());

		assertEquals(-85, ClientSettings.getWeakWifiThreshold());
		assertEquals(-70, ClientSettings.getStrongWifiThreshold());
		// 0.6 is what remains after 0 is refused; the delta of 0 asks for it exactly.
		assertEquals(0.6, ClientSettings.getHandoverAlpha(), 0);

		assertTrue(Harness.selectMenuItem(screen, 1));
		String measured = screen.getString(R.string.measured_value) + ": -50";
		// The latest toast text is the assert message, so a failure shows what was toasted
		// instead.
		assertTrue(ShadowToast.getTextOfLatestToast(),
				harness.pump(() -> ShadowToast.getTextOfLatestToast().contains(measured), 5000));
	}
}
