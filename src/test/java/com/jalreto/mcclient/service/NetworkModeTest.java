/*
 * Test of the main drawer's network switches. It finds drawer rows by their title text, clicks
 * their switches, and checks the mode stored in ClientSettings and that a new REGISTER reached the
 * PBX after each change.
 */
package com.jalreto.mcclient.service;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The drawer's network switches store the mode and register again under it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkModeTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The drawer row's switch with that title, or null. */
	private static CompoundButton drawerSwitch(MCClient client, int titleRes) {
		// Every row is built with getView and its text1 compared with the title, so the first row
		// with that title wins; this returns null when no such row is shown, as with the 3G row in
		// mode 0.
		ListView list = (ListView) client.findViewById(R.id.main_drawer);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView text = (TextView) row.findViewById(android.R.id.text1);
			if (client.getString(titleRes).equals(String.valueOf(text.getText()))) {
				return (CompoundButton) row.findViewById(R.id.drawer_switch);
			}
		}
		return null;
	}

	@Test
	public void networkSwitchesStoreTheModeAndRegisterAgain() {
		// Allows VoIP over 3G in the preferences file before launch; commit writes it at once,
		// before MCClient reads its settings.
		harness.app.getSharedPreferences("SharedPrefsMcClient", 0).edit().putBoolean("VoIPover3GAllowed", true).commit();
		MCClient client = harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		assertTrue(harness.pump(SipService::isRegistered, 10000));
		// Baseline count; each switch click must raise the REGISTER count above the value taken
		// just before it.
		int registers = harness.pbx.received("REGISTER").size();

		CompoundButton dualMode = drawerSwitch(client, R.string.sip_or_gsm_SIP);
		assertNotNull(dualMode);
		// The switch's starting state is not fixed, so if it is on, it is first turned off: mode
		// 0, the 3G row disappears, and the client registers again.
		if (dualMode.isChecked()) {
			dualMode.performClick();
			assertEquals(0, ClientSettings.getNetworkMode());
			assertNull(drawerSwitch(client, R.string.voip_over_3g));
			assertTrue(harness.pump(() -> harness.pbx.received("REGISTER").size() > registers, 10000));
		}
		int before = harness.pbx.received("REGISTER").size();
		// The row is looked up again, because the earlier click may have rebuilt the drawer's
		// rows.
		drawerSwitch(client, R.string.sip_or_gsm_SIP).performClick();
		assertEquals(1, ClientSettings.getNetworkMode());
		assertTrue(harness.pump(() -> harness.pbx.received("REGISTER").size() > before, 10000));

		int before3g = harness.pbx.received("REGISTER").size();
		// The 3G row exists again now that the mode is 1, and turning it on triggers another
		// REGISTER.
		drawerSwitch(client, R.string.voip_over_3g).performClick();
		assertTrue(ClientSettings.isVoipOver3gEnabled());
		assertTrue(harness.pump(() -> harness.pbx.received("REGISTER").size() > before3g, 10000));
	}
}
