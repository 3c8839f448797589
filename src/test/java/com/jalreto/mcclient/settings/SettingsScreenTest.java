package com.jalreto.mcclient.settings;

import android.content.Intent;
import android.view.KeyEvent;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.aastra.AastraSettingsScreen;
import com.jalreto.mcclient.gui.settings.AboutInfo;
import com.jalreto.mcclient.gui.settings.FMCNumberSettings;
import com.jalreto.mcclient.gui.settings.IMSettings;
import com.jalreto.mcclient.gui.settings.LicensingSettings;
import com.jalreto.mcclient.gui.settings.MiscSettings;
import com.jalreto.mcclient.gui.settings.NetworkSettings;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.gui.settings.SettingsScreen;
import com.jalreto.mcclient.gui.settings.SipSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings opened from the main screen's menu: the hub, or the AMC brand's screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
		// read again from the label by the next start
		MCClient.clientBrand = "";
	}

	@Test
	public void dialModeSavedAndNetworkModeChangeReregistersOnBack() throws Exception {
		MCClient main = harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		assertTrue(Harness.selectMenuItem(main, 2));
		Intent next = shadowOf(harness.app).getNextStartedActivity();
		assertEquals(SettingsScreen.class.getName(), next.getComponent().getClassName());

		SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class, next).setup().get();
		Object[][] subScreens = {
				{SettingsScreen.PREF_KEY_ENTERPRISE_NUMBERS, FMCNumberSettings.class},
				{SettingsScreen.PREF_KEY_SIP_SETTINGS, SipSettingsActivity.class},
				{SettingsScreen.PREF_KEY_NETWORK_SETTINGS, NetworkSettings.class},
				{SettingsScreen.PREF_KEY_MISC_SETTINGS, MiscSettings.class},
				{SettingsScreen.PREF_KEY_LICENSING_SETTINGS, LicensingSettings.class},
				{SettingsScreen.PREF_KEY_IM, IMSettings.class},
				{SettingsScreen.PREF_KEY_ABOUT_INFO, AboutInfo.class}};
		for (Object[] sub : subScreens) {
			PreferenceInput.tap(screen, (String) sub[0]);
			assertEquals(((Class<?>) sub[1]).getName(), shadowOf(harness.app).getNextStartedActivity().getComponent().getClassName());
		}

		String throughClient = harness.app.getResources().getStringArray(R.array.dial_modes)[0];
		PreferenceInput.choose(screen, SettingsScreen.PREF_KEY_DIAL_MODE, "0");
		assertEquals(0, ClientSettings.getDialMode());
		assertEquals(throughClient, screen.findPreference(SettingsScreen.PREF_KEY_DIAL_MODE).getSummary().toString());

		int registers = harness.pbx.received("REGISTER").size();
		PreferenceInput.choose(screen, SettingsScreen.PREF_KEY_NETWORK_MODE, "0");
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(harness.awaitRegisteredAgain(registers, 20000));
	}

	@Test
	public void amcBrandScreenSavesStartsTheLcrDownloadAndReregistersOnBack() throws Exception {
		harness.pbx.lcrTable = "262,+49,0,Direct_Cellular\n";
		SettingsStore.putString(harness.app, "LcrSettings", "lcr_download_url",
				"https://127.0.0.1:" + harness.pbx.httpsPort() + "/lcr?calling=" + Harness.USER);
		MCClient main = harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		// the AMC build: its application label is the brand
		MCClient.clientBrand = "AMC";
		assertTrue(Harness.selectMenuItem(main, 2));
		Intent next = shadowOf(harness.app).getNextStartedActivity();
		assertEquals(AastraSettingsScreen.class.getName(), next.getComponent().getClassName());

		AastraSettingsScreen screen = Robolectric.buildActivity(AastraSettingsScreen.class, next).setup().get();
		PreferenceInput.type(screen, AastraSettingsScreen.voicemailNumberSettings, "8500");
		assertEquals("8500", SettingsStore.getValue(harness.app, "AastraSettings", AastraSettingsScreen.voicemailNumberSettings));
		PreferenceInput.tap(screen, AastraSettingsScreen.mcConfigLcrSettings);
		assertTrue(ClientSettings.isLcrEnabled());
		assertTrue(harness.pump(ClientSettings::isLcrDownloadSuccess, 15000));

		int registers = harness.pbx.received("REGISTER").size();
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(harness.awaitRegisteredAgain(registers, 20000));
	}
}
