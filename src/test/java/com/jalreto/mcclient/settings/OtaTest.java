package com.jalreto.mcclient.settings;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.settings.SettingsScreen;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.LicenseManager;
import com.jalreto.mcclient.service.SipService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** OTA configuration: the PBX's Key: value answer applied, then the client registers again. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		harness.pbx.config.put("Moc-Number", "0711");
		harness.pbx.config.put("Voicemail-Number", "8000");
		harness.pbx.config.put("Plus-Substitution-Target", "00");
		harness.pbx.config.put("DisconnectThreshold", "-82");
		harness.pbx.config.put("Server-Recommended-Handoff-Enabled", "true");
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void otaFromTheSettingsMenuAppliesTheConfigurationAndRegistersAgain() throws Exception {
		harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		int registers = harness.pbx.received("REGISTER").size();
		SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		assertTrue(Harness.selectMenuItem(screen, 2));

		assertTrue(harness.pump(() -> !SettingsStore.getLastOtaDownload(harness.app).isEmpty(), 20000));
		assertEquals("/cc.cgi?a=get_config&u=" + Harness.USER, harness.pbx.received("/cc.cgi").get(0).what.split("&pkey")[0]);
		assertEquals("0711", ClientSettings.getCallThroughNumber());
		assertEquals("8000", ClientSettings.getVoiceMailNumber(harness.app));
		assertEquals("00", ClientSettings.getPlusReplacement());
		assertEquals(-82, ClientSettings.getWeakWifiThreshold());
		assertTrue(ClientSettings.isServerRecommendHandover());
		assertFalse(SettingsStore.getBooleanValue(harness.app, "LicensingSettings", "server_based_licensing"));
		assertTrue(harness.awaitRegisteredAgain(registers, 20000));
	}

	@Test
	public void registrarAskingForTheConfigurationStartsTheDownload() {
		harness.pbx.registerHeaders.put("X-Jalreto-Force-Config-Download", "yes");
		harness.launchMain();
		assertTrue(harness.pump(() -> !harness.pbx.received("/cc.cgi").isEmpty(), 20000));
		harness.pbx.registerHeaders.clear();
		int registers = harness.pbx.received("REGISTER").size();
		assertTrue(harness.pump(() -> "0711".equals(ClientSettings.getCallThroughNumber()), 20000));
		assertTrue(harness.awaitRegisteredAgain(registers, 20000));
	}

	/** Licence lines of the configuration: a licence message that does not verify and an activation code that is not this device's key are refused. */
	@Test
	public void licenceLinesOfTheConfigurationAreRefused() throws Exception {
		harness.pbx.config.put("License", "Aastra_MC_License,27872L,MTIzNDU=,0123456789abcdef0123456789abcdef");
		harness.pbx.config.put("Activation-Code", "123456");
		harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		int registers = harness.pbx.received("REGISTER").size();
		SettingsScreen screen = Robolectric.buildActivity(SettingsScreen.class).setup().get();
		assertTrue(Harness.selectMenuItem(screen, 2));

		assertTrue(harness.pump(() -> "0711".equals(ClientSettings.getCallThroughNumber()), 20000));
		assertTrue(harness.awaitRegisteredAgain(registers, 20000));
		assertFalse(LicenseManager.isValidKey(LicenseManager.readKeyFromFile()));
		assertFalse(SipService.isActivated);
		assertTrue(harness.service.get().getBinder().isActivationNeeded());
	}
}
