/*
 * Checks the feature file that the client downloads from the PBX when it starts. A download URL
 * that points at the PBX's HTTPS port is stored, along with the customized-file flag, before the
 * main screen launches. The client then fetches the file and reports the result in an AlertDialog.
 * The Features tab lists either the file's features or, if the file is rejected, the built-in
 * ones. The two helpers wait for that dialog and read the rows of the Features page.
 */
package com.jalreto.mcclient.features;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.features.FeaturesMenuFragment;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.pbx.PbxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The feature file downloaded from the PBX at the service's start. */
@RunWith(RobolectricTestRunner.class)
public class FeatureFileTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		// what an OTA configuration with a feature URL sets
		SettingsStore.putString(harness.app, "MiscSettings", "feature_file_download_url",
				"https://" + PbxStandIn.HOST + ":" + harness.pbx.httpsPort() + "/feature_c.txt");
		SettingsStore.setCustomizedFeatureFile(harness.app, true);
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The file the PBX serves replaces the features; the user is told the download succeeded. */
	@Test
	public void downloadedFileRebuildsTheFeatures() throws Exception {
		// The feature list sits between two "# DTMFLIST" lines. Its one comma-separated entry ends
		// in the code **77.
		harness.pbx.featureFile = "# DTMFLIST\nPark call,130,130,1,00000000,1,-,0,**77\n# DTMFLIST\n";
		MCClient main = harness.launchMain();
		assertEquals("Feature download succeeded", downloadDialog());
		assertFalse(harness.pbx.received("/feature_c.txt").isEmpty());
		// the one feature of the file (no localized name: shown by its code)
		assertEquals(List.of("**77"), rows(main));
	}

	/** An answer that is no feature list (an error page) is not used, and is reported as failed. */
	@Test
	public void invalidFileKeepsTheDefaultFeatures() throws Exception {
		harness.pbx.featureFile = "<html><body>Not found</body></html>\n";
		MCClient main = harness.launchMain();
		assertEquals("Feature download failed", downloadDialog());
		List<String> rows = rows(main);
		// rows.toString() is the failure message, so a failing run shows everything that was
		// listed.
		assertTrue(rows.toString(), rows.contains("Status") && rows.contains("Do not disturb on"));
	}

	/** The message of the download's dialog, once shown (the battery dialog may come before or after it). */
	private String downloadDialog() {
		// A one-element array lets the lambda store the text it finds.
		String[] message = new String[1];
		harness.pump(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				String text = d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : "";
				// Other dialogs are skipped by their message prefix. If several match, the last
				// one wins, and the result stays null if none shows within 30 s.
				if (text.startsWith("Feature download")) {
					message[0] = text;
				}
			}
			return message[0] != null;
		}, 30000);
		return message[0];
	}

	/**
	 * Switches to the Features tab and waits 200 ms for its fragment. It then collects the string
	 * of every adapter item, and gives an empty list if no FeaturesMenuFragment is attached.
	 */
	private List<String> rows(MCClient main) {
		main.getTabManager().selectItem(MCClient.TAB_FEATURES);
		harness.pump(() -> false, 200);
		List<String> rows = new ArrayList<>();
		for (Object f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof FeaturesMenuFragment) {
				ListView list = ((FeaturesMenuFragment) f).getListView();
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					rows.add(String.valueOf(list.getAdapter().getItem(i)));
				}
			}
		}
		return rows;
	}
}
