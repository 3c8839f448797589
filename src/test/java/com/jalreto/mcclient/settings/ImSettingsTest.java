/*
 * Turns instant messaging on in IMSettings, with and without a host, and leaves the screen with
 * the back key. Bob's contact is added and the client registered first, and the main activity is
 * paused and stopped while the settings are open. Without a host, back turns IM off again with a
 * toast. With the PBX host typed, IM stays on, and resuming the main activity must lead to a
 * SUBSCRIBE for 2002.
 */
package com.jalreto.mcclient.settings;

import android.view.KeyEvent;

import com.jalreto.mcclient.ClientSettings;
import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.IMSettings;
import com.jalreto.pbx.PbxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The IM settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ImSettingsTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	private static void back(IMSettings screen) {
		// Calling onKeyDown directly runs the screen's own back handling, where the test expects
		// the IM settings to be checked.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void imOnWithoutHostIsTurnedOffOnBackAndWithHostStartsPresence() throws Exception {
		harness.addContact("Bob", "2002", "2002@" + PbxStandIn.HOST);
		harness.launchMain();
		assertTrue(harness.awaitRegistered(20000));
		// The main activity is paused and stopped as if covered by the settings, so its later
		// restart and resume follow the lifecycle order.
		harness.main.pause().stop();
		IMSettings screen = Robolectric.buildActivity(IMSettings.class).setup().get();
		PreferenceInput.tap(screen, "settings_im");
		back(screen);
		assertFalse(ClientSettings.isImEnabledIn(harness.app));
		String notSet = screen.getString(R.string.im_host_not_set);
		assertTrue(harness.pump(() -> notSet.equals(ShadowToast.getTextOfLatestToast()), 5000));

		// A new screen is built because the first one's back press has already been handled.
		screen = Robolectric.buildActivity(IMSettings.class).setup().get();
		PreferenceInput.tap(screen, "settings_im");
		PreferenceInput.type(screen, "im_host", PbxStandIn.HOST);
		back(screen);
		assertTrue(ClientSettings.isImEnabledIn(harness.app));
		assertEquals(PbxStandIn.HOST, ClientSettings.getImHost());
		harness.main.restart().resume();
		// back on the main screen the contacts are reloaded and presence starts again: Bob is watched
		assertTrue(harness.pump(() -> !harness.pbx.received("SUBSCRIBE").isEmpty(), 25000));
		// The first SUBSCRIBE must be for 2002, Bob's number.
		assertEquals("2002", harness.pbx.received("SUBSCRIBE").get(0).to);
	}
}
