package com.jalreto.mcclient.settings;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.settings.MiscSettings;
import com.jalreto.mcclient.service.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The miscellaneous settings: values stored, and a new log level used by the trace at once. */
@RunWith(RobolectricTestRunner.class)
public class MiscSettingsTest {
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
	public void valuesStoredAndDetailedLogLevelReachesTheTraceAtOnce() throws Exception {
		harness.startService();
		MiscSettings screen = Robolectric.buildActivity(MiscSettings.class).setup().get();
		PreferenceInput.type(screen, "max_number_length", "12");
		PreferenceInput.choose(screen, "settings_log_level", "1");
		PreferenceInput.type(screen, "plus_replacement", "00");
		PreferenceInput.type(screen, "anonymous_call_prefix", "*31#");
		PreferenceInput.choose(screen, "settings_jitter_buffer", "200");

		assertEquals(1, ClientSettings.getLogLevel());
		assertEquals("00", ClientSettings.getPlusReplacement());
		assertEquals("*31#", ClientSettings.getAnonymousCallPrefix());
		assertEquals(200, ClientSettings.getJitterBufferSize());
		Logger.flush();
		String trace = new String(Files.readAllBytes(Logger.getTraceFile().toPath()), "UTF-8");
		// detail lines reach the trace only from the moment the level is chosen
		assertFalse(trace.contains("max_number_length preference is changed to 12"));
		assertTrue(trace.contains("plus_replacement preference is changed to 00"));
	}
}
