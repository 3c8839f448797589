/*
 * Checks two pages reached from the main screen's drawer: the web page, which loads the URL stored
 * in settings and reloads it after a change, and the favourites list, whose slots are filled
 * through the contacts picker. Settings are written with SettingsStore before the activity is
 * launched or resumed, so the page reads the new values. The picker is built as its own activity
 * from the captured intent, and its result is handed back to the client by hand with
 * receiveResult.
 */
package com.jalreto.mcclient.gui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.contacts.ContactCard;
import com.jalreto.mcclient.contacts.ContactsActivity;
import com.jalreto.mcclient.events.PresenceIcons;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.pbx.PbxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer pages of the main screen: BluStar Web and Favourites. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	/**
	 * Recreated for every test in setUp and stopped in tearDown.
	 */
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
	public void webPageLoadsTheUrlAndReloadsWhenItChanges() {
		// Both URLs point at the PBX's HTTPS port on the loopback address and differ only in the
		// path, so a reload shows up in the last loaded URL.
		String first = "https://127.0.0.1:" + harness.pbx.httpsPort() + "/web";
		SettingsStore.putString(harness.app, "MiscSettings", "blustar_web_url", first);
		MCClient client = harness.launchMain();
		// The drawer must offer the web page once a URL is set.
		assertTrue(MainScreenTest.drawerRows(client).contains(client.getString(R.string.blustar_web)));

		client.getTabManager().selectItem(MCClient.TAB_BLUSTAR_WEB);
		// The web view exists only after the page's view is created, so it is polled for before
		// being read.
		harness.pump(() -> client.findViewById(R.id.blustar_webview) != null, 10000);
		WebView web = (WebView) client.findViewById(R.id.blustar_webview);
		assertEquals(first, shadowOf(web).getLastLoadedUrl());

		String second = "https://127.0.0.1:" + harness.pbx.httpsPort() + "/web2";
		// The URL changes while the activity is stopped; restarting and resuming must make the
		// same web view load the new URL.
		harness.main.pause().stop();
		SettingsStore.putString(harness.app, "MiscSettings", "blustar_web_url", second);
		harness.main.restart().start().resume();
		harness.pump(() -> true, 0);
		assertEquals(second, shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Slots sit at even adapter positions, so slot n is position 2n; for example slot 2 is
	 * position 4, the position the item clicks below use.
	 */
	private static View slot(ListView list, int index) {
		return list.getAdapter().getView(index * 2, null, list);
	}

	private static String slotName(ListView list, int index) {
		return String.valueOf(((TextView) slot(list, index).findViewById(R.id.favoritesItemName)).getText());
	}

	@Test
	public void favouriteSlotPickedFromContactsShowsPresenceAndOpensTheCard() throws Exception {
		// Chat is turned on with the PBX as its host, so the contact's presence can reach the
		// client; the drawer must then list Chat.
		SettingsStore.putBoolean(harness.app, "IMSettings", "settings_im", true);
		SettingsStore.putString(harness.app, "IMSettings", "im_host", PbxStandIn.HOST);
		harness.addContact("Bob Baker", "2001", "2001@" + PbxStandIn.HOST);
		// The PBX will report the contact's number as open with dnd, which the slot must show
		// later.
		harness.pbx.setPresence("2001", "open", "dnd");
		MCClient client = harness.launchMain();
		assertTrue(harness.awaitRegistered(60000));
		assertTrue(MainScreenTest.drawerRows(client).contains(client.getString(R.string.chat)));
		client.getTabManager().selectItem(MCClient.TAB_FAVORITES);
		assertTrue(harness.pump(() -> client.findViewById(R.id.favoritesList1) != null && FavoritesFragment.layoutReady, 10000));
		ListView list = (ListView) client.findViewById(R.id.favoritesList1);
		// Eleven positions with slots at the even ones give six slots, at positions 0 to 10.
		assertEquals(11, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, client.findViewById(R.id.favoritesEdit).getVisibility());

		// Edit mode from the menu; a tap on the third slot opens the contacts as a picker.
		assertTrue(Harness.selectMenuItem(client, 31));
		// The menu item with id 31 toggles edit mode; FavoritesFragment.editing is a static flag,
		// so it is read directly.
		assertTrue(FavoritesFragment.editing);
		// In edit mode an empty slot shows the add text.
		assertEquals(client.getString(R.string.favorites_add), slotName(list, 2));
		// Position 4 is slot 2, the third slot; in edit mode the tap must start the contacts
		// activity for a result.
		shadowOf(list).performItemClick(4);
		Intent pick = shadowOf(client).getNextStartedActivityForResult().intent;
		assertEquals(ContactsActivity.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("contactPicker", false));

		// The picker's contact list fills asynchronously and must end up with exactly the one
		// contact added.
		ActivityController<ContactsActivity> picker = Robolectric.buildActivity(ContactsActivity.class, pick).setup();
		ListView contacts = (ListView) picker.get().findViewById(R.id.contactList);
		assertTrue(harness.pump(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 1, 15000));
		shadowOf(contacts).performItemClick(0);
		// Picking must finish the picker at once; its result code and intent are then passed back
		// to the client.
		assertTrue(picker.get().isFinishing());
		shadowOf(client).receiveResult(pick, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
		harness.pump(() -> true, 0);
		assertEquals("Bob Baker", slotName(list, 2));

		// Leaving edit mode keeps the slot; a tap on it opens the contact card.
		assertTrue(Harness.selectMenuItem(client, 31));
		// The slot keeps the name after edit mode is left.
		assertEquals("Bob Baker", slotName(list, 2));
		assertEquals(View.VISIBLE, slot(list, 2).findViewById(R.id.favoritesItemPresence).getVisibility());
		// The expected icon is the one PresenceIcons gives for state 3, held here as dnd. slot()
		// asks the adapter with no view to reuse, so each poll reads the current presence.
		int dnd = PresenceIcons.getIconForState(3);
		assertTrue(harness.pump(() -> shadowOf(((ImageView) slot(list, 2).findViewById(R.id.favoritesItemPresence))
				.getDrawable()).getCreatedFromResId() == dnd, 30000));
		// Outside edit mode the tap must open the contact card, started through the application;
		// other started activities are skipped until it is found, and it must carry the contact.
		shadowOf(list).performItemClick(4);
		Intent card = shadowOf(harness.app).getNextStartedActivity();
		while (card != null && !ContactCard.class.getName().equals(card.getComponent().getClassName())) {
			card = shadowOf(harness.app).getNextStartedActivity();
		}
		assertNotNull(card);
		assertNotNull(card.getSerializableExtra("contact"));
	}
}
