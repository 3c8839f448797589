/*
 * Turns LCR on in LcrSettingsActivity and follows the table download. The shadow TelephonyManager
 * reports network operator 26201, and the PBX serves a one-line table. The download address points
 * at the PBX's HTTPS port with the test user. After the tap the test expects LCR enabled, the
 * download marked successful and a dialog ending in the success text. A lookup of +49301234 must
 * then give DIRECT_CELLULAR_MODE.
 */
package com.jalreto.mcclient.settings;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.LcrSettingsActivity;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.util.LcrTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The LCR settings screen: turning LCR on downloads the table, stores and loads it. */
@RunWith(RobolectricTestRunner.class)
public class LcrSettingsTest {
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
	public void enablingLcrDownloadsTheTableAndLoadsIt() {
		// The operator is set before the service starts, ahead of any download.
		shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26201");
		harness.pbx.lcrTable = "262,+49,0,Direct_Cellular\n";
		// the table's address, as the OTA configuration gives it
		SettingsStore.putString(harness.app, "LcrSettings", "lcr_download_url",
				"https://127.0.0.1:" + harness.pbx.httpsPort() + "/lcr?calling=" + Harness.USER);
		harness.startService();
		LcrSettingsActivity screen = Robolectric.buildActivity(LcrSettingsActivity.class).setup().get();
		PreferenceInput.tap(screen, "lcr_enabled");

		// The enabled flag follows the tap at once; the download ends later, hence the waits
		// below.
		assertTrue(ClientSettings.isLcrEnabled());
		assertTrue(harness.pump(ClientSettings::isLcrDownloadSuccess, 15000));
		assertTrue(harness.pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.endsWith(screen.getString(R.string.download_succeed)));
		// +49301234 falls under the table's +49 line, so lookupRoute must return the mode that
		// line names.
		assertEquals(LcrTable.DIRECT_CELLULAR_MODE, LcrTable.lookupRoute("+49301234"));
	}
}
