/*
 * Checks switching do-not-disturb on and off over the PBX's HTTP interface, from the drawer switch
 * and from the Features page. The PBX answers each request. The change must then show in four
 * places: the PBX's dnd map, the DND notification, the drawer switch, and an action-bar menu item.
 * Each test launches the main screen, waits for registration, and polls with harness.pump until a
 * notification appears or goes away. Helper methods find the switch by walking the drawer's views
 * for the DND label.
 */
package com.jalreto.mcclient.features;

import android.app.NotificationManager;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.features.FeaturesMenuFragment;
import com.jalreto.mcclient.service.ui.Notifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Do not disturb switched over the PBX's HTTPS interface. */
@RunWith(RobolectricTestRunner.class)
public class DndTest {
	private Harness harness;
	/**
	 * This is the shadowed notification service, used to check whether Notifier.NOTIFICATION_DND
	 * is posted.
	 */
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		// It is taken from the app before any launch, so the tests that follow all watch the same
		// service.
		notifications = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The drawer switch asks the PBX to turn DND on; its "Enabled" shows in the switch, icon and notification. */
	@Test
	public void drawerSwitchTurnsDndOn() throws Exception {
		MCClient main = harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		CompoundButton dnd = drawerSwitch(main);
		assertFalse(dnd.isChecked());
		dnd.performClick();
		// The click only sends a request, so the test waits up to 10 s for the PBX's answer to
		// post the notification.
		assertTrue(harness.pump(() -> shadowOf(notifications).getNotification(Notifier.NOTIFICATION_DND) != null, 10000));
		// This is the first request to that path. It carries the action and the user 1001 as query
		// parameters.
		assertEquals("/client_contact.cgi?action=enable_dnd&user=1001", harness.pbx.received("/client_contact.cgi").get(0).what);
		assertEquals(Boolean.TRUE, harness.pbx.dnd.get(Harness.USER));
		// A condition that never holds makes pump run for the whole 300 ms, which gives the UI
		// time to catch up before the switch is read.
		harness.pump(() -> false, 300);
		// The switch is looked up again rather than reused, so the check reads the view the drawer
		// shows now.
		assertTrue(drawerSwitch(main).isChecked());
		// the DND status icon of the action bar
		Menu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		// Item 10 only becomes visible after onPreparePanel has seen DND on.
		assertTrue(menu.findItem(10).isVisible());
	}

	/** DND that the PBX reports at registration is switched off from the Features page. */
	@Test
	public void featuresPageTurnsDndOff() throws Exception {
		// The PBX reports DND as active in its registration answer, so the client starts with DND
		// on without any request from it.
		harness.pbx.registerHeaders.put("X-Jalreto-DnD-active", "true");
		MCClient main = harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		assertTrue(harness.pump(() -> shadowOf(notifications).getNotification(Notifier.NOTIFICATION_DND) != null, 10000));
		harness.pump(() -> false, 300);
		assertTrue(drawerSwitch(main).isChecked());

		main.getTabManager().selectItem(MCClient.TAB_FEATURES);
		harness.pump(() -> false, 200);
		ListView page = null;
		// page stays null if no FeaturesMenuFragment is attached, and the adapter calls below then
		// fail.
		for (Object f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof FeaturesMenuFragment) {
				page = ((FeaturesMenuFragment) f).getListView();
			}
		}
		// off ends up as the last row with that exact text, or -1 if there is none.
		int off = -1;
		for (int i = 0; i < page.getAdapter().getCount(); i++) {
			if ("Do not disturb off".equals(page.getAdapter().getItem(i))) {
				off = i;
			}
		}
		page.performItemClick(null, off, off);
		assertTrue(harness.pump(() -> shadowOf(notifications).getNotification(Notifier.NOTIFICATION_DND) == null, 10000));
		// Turning DND off from the Features page uses the same HTTP interface with disable_dnd,
		// and not a feature-code call, as the empty INVITE list below confirms.
		assertEquals("/client_contact.cgi?action=disable_dnd&user=1001", harness.pbx.received("/client_contact.cgi").get(0).what);
		assertTrue(harness.pbx.received("INVITE").isEmpty());
		harness.pump(() -> false, 300);
		assertFalse(drawerSwitch(main).isChecked());
	}

	/**
	 * Finds the TextView that carries the DND label in the drawer, then looks for the
	 * drawer_switch that shares its parent row.
	 */
	private static CompoundButton drawerSwitch(MCClient main) {
		View label = find(main.findViewById(R.id.main_drawer), main.getString(R.string.dnd));
		return (CompoundButton) ((View) label.getParent()).findViewById(R.id.drawer_switch);
	}

	/**
	 * Searches the tree depth-first in child order and returns the first TextView whose text
	 * equals text exactly, or null.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
