/*
 * Tests of least-cost routing. setUp stores a call-through number, enables LCR, points the
 * download URL at the harness PBX's HTTPS port, sets the network operator, and sets the table the
 * PBX serves. Each test starts the service, waits until the download has succeeded, makes a call,
 * and reads the tel: URI of the GSM call the client starts.
 */
package com.jalreto.mcclient.service;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.settings.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The LCR table: downloaded over HTTPS when the service starts, then consulted for each call. */
@RunWith(RobolectricTestRunner.class)
public class LcrTest {
	private Harness harness;
	private SipService service;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		SettingsStore.putString(harness.app, "FMCNumberSettings", "call_through_number", "0711");
		SettingsStore.putBoolean(harness.app, "LcrSettings", "lcr_enabled", true);
		SettingsStore.putString(harness.app, "LcrSettings", "lcr_download_url",
				"https://127.0.0.1:" + harness.pbx.httpsPort() + "/lcr?calling=" + Harness.USER);
		// The operator code begins with 262, the MCC that the table's first column is matched
		// against.
		shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26201");
		// Columns are MCC, prefix, roaming (0 home, 1 roaming, * either) and mode; * in the MCC
		// column matches any network, and the first line is a comment.
		harness.pbx.lcrTable = "// MCC,prefix,roaming,mode\n"
				+ "262,+49,0,Call_Through\n"
				+ "262,+49,1,Direct_Cellular\n"
				+ "208,030,*,Call_Through\n"
				+ "*,030,*,Direct_Cellular\n";
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/**
	 * Returns the data URI of the first ACTION_CALL started, skipping other activities, or null
	 * after 15 s.
	 */
	private String awaitGsmCall() {
		String[] number = new String[1];
		harness.pump(() -> {
			Intent next;
			while (number[0] == null && (next = shadowOf(harness.app).getNextStartedActivity()) != null) {
				if (Intent.ACTION_CALL.equals(next.getAction())) {
					number[0] = next.getData().toString();
				}
			}
			return number[0] != null;
		}, 15000);
		return number[0];
	}

	/** LCR table refresh and route choice: the table comes from the PBX at the start and picks the call's route. */
	@Test
	public void tableDownloadedAtStartPicksTheRoute() throws Exception {
		service = harness.startService();
		File lcr = new File(harness.app.getFilesDir(), "lcr.dat");
		assertTrue(harness.pump(() -> lcr.exists() && ClientSettings.isLcrDownloadSuccess(), 15000));
		// The stored file must contain the last table row, showing that the downloaded table was
		// saved as lcr.dat.
		assertTrue(new String(Files.readAllBytes(lcr.toPath()), StandardCharsets.UTF_8).contains("*,030,*,Direct_Cellular"));

		service.makeCall("0301234");
		// Traced: 0301234 on MCC 262 matches no 262 row, the 208 row is for another MCC, and the *
		// row gives Direct_Cellular, so the number is dialled directly rather than through 0711.
		assertEquals("tel:0301234", awaitGsmCall());
	}

	/** Rows marked for roaming (1) or home (0) apply only then: the roaming state is read at the start. */
	@Test
	public void roamingDecidesBetweenRows() throws Exception {
		// Roaming is set before the service starts, because it is read at the start.
		shadowOf((TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		service = harness.startService();
		assertTrue(harness.pump(ClientSettings::isLcrDownloadSuccess, 15000));
		service.makeCall("00491234");
		// Traced: 00491234 is matched as +491234 against the +49 prefix; with roaming on, the row
		// marked 1 applies, Direct_Cellular, so the call goes directly to tel:+491234.
		assertEquals("tel:+491234", awaitGsmCall());
	}
}
