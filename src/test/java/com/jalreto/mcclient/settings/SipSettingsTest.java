package com.jalreto.mcclient.settings;

import android.content.Context;
import android.view.KeyEvent;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.gui.settings.SipSettingsActivity;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.sip.RegistrationStateMachine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The SIP account screen: what the user types is stored, and Back registers that account. */
@RunWith(RobolectricTestRunner.class)
public class SipSettingsTest {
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
	public void newAccountStoredEncryptedAndRegisteredOnBack() throws Exception {
		harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		harness.pbx.users.put("1002", "other-secret");

		SipSettingsActivity screen = Robolectric.buildActivity(SipSettingsActivity.class).setup().get();
		PreferenceInput.type(screen, "username", "1002");
		PreferenceInput.type(screen, "password", "other-secret");
		// Confirming the password editor as it opens keeps the password.
		PreferenceInput.confirm(screen, "password");
		PreferenceInput.choose(screen, "protocols", "TCP");
		PreferenceInput.tap(screen, "echo_cancellation");
		String ilbc = harness.app.getString(R.string.settings_voip_codec_ilbc);
		PreferenceInput.choose(screen, "pref_voip_codec", ilbc);

		String stored = harness.app.getSharedPreferences("SipSettings", Context.MODE_PRIVATE).getAll().toString();
		assertFalse(stored, stored.contains("1002") || stored.contains("other-secret"));
		assertEquals("1002", ClientSettings.getSipUsername());
		assertEquals("other-secret", ClientSettings.getSipPassword());
		assertEquals("tcp", ClientSettings.getSipTransport().toLowerCase());
		assertEquals(ilbc, ClientSettings.getPreferredVoipCodec());
		assertFalse(ClientSettings.isPreferenceSet());

		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(harness.pump(() -> harness.pbx.contact("1002") != null, 20000));
		assertTrue(harness.pbx.contact("1002"), harness.pbx.contact("1002").toLowerCase().contains("transport=tcp"));
	}

	/** After a failed registration (wrong password), Back registers with the password and transport the screen stored. */
	@Test
	public void storedTransportUsedAfterFailedRegistration() throws Exception {
		SettingsStore.setSipPassword(harness.app, "wrong");
		harness.launchMain();
		assertTrue(harness.pump(() -> SipService.getInstance().registrationStateMachine != null && RegistrationStateMachine.STATE_REGISTRATION_FAILED
				.equals(SipService.getInstance().registrationStateMachine.getStateName()), 20000));

		SipSettingsActivity screen = Robolectric.buildActivity(SipSettingsActivity.class).setup().get();
		PreferenceInput.type(screen, "password", Harness.PASSWORD);
		PreferenceInput.choose(screen, "protocols", "TCP");
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(harness.awaitRegistered(20000));
		assertTrue(harness.pbx.contact(Harness.USER), harness.pbx.contact(Harness.USER).toLowerCase().contains("transport=tcp"));
	}
}
