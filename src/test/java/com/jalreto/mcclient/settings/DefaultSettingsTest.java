/*
 * Checks that starting the service fills the MiscSettings and MainSettings shared preferences with
 * the shipped defaults while keeping a value already present, the HTTPS port. It reads the files
 * straight through SharedPreferences. It then builds SettingsScreen and MiscSettings to see the
 * same values as preference summaries.
 */
package com.jalreto.mcclient.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.MiscSettings;
import com.jalreto.mcclient.gui.settings.SettingsScreen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The first start writes the shipped defaults into the settings, beside what the user typed. */
@RunWith(RobolectricTestRunner.class)
public class DefaultSettingsTest {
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
	public void firstStartStoresTheDefaultsTheScreensShowAndKeepsTypedValues() {
		SharedPreferences misc = harness.app.getSharedPreferences("MiscSettings", Context.MODE_PRIVATE);
		SharedPreferences main = harness.app.getSharedPreferences("MainSettings", Context.MODE_PRIVATE);
		// plus_replacement is absent before the start, so its value afterwards must come from the
		// start itself.
		assertFalse(misc.contains("plus_replacement"));
		harness.startService();

		assertEquals("#*", misc.getString("plus_replacement", null));
		// Dial mode is stored as the string "1"; the screen shows entry 1 of R.array.dial_modes
		// for it.
		assertEquals("1", main.getString("settings_dial_mode", null));
		// the port the user typed stays
		assertEquals(String.valueOf(harness.pbx.httpsPort()), misc.getString("https_port", null));

		SettingsScreen settings = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		assertEquals(harness.app.getResources().getStringArray(R.array.dial_modes)[1],
				settings.findPreference(SettingsScreen.PREF_KEY_DIAL_MODE).getSummary().toString());
		MiscSettings screen = Robolectric.buildActivity(MiscSettings.class).setup().get();
		assertEquals("#*", screen.findPreference("plus_replacement").getSummary().toString());
		// The log level is checked only on screen: its summary must be entry 0 of
		// R.array.log_level.
		assertEquals(harness.app.getResources().getStringArray(R.array.log_level)[0],
				screen.findPreference("settings_log_level").getSummary().toString());
	}
}
