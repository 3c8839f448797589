/*
 * Checks the Contacts page of the main screen. openContacts waits for ContactsHandler to load
 * before opening the page from the drawer. rows reads each adapter item's text, and filter picks a
 * source in the filter dialog. The tests cover sorting, letter sections, presence icons, typed
 * filtering, reloading on resume, the persisted source choice and corporate directory search. The
 * search tests cover paging, no matches, failed requests and timeouts.
 */
package com.jalreto.mcclient.contacts;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.pbx.PbxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Contacts page of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {
	private Harness harness;
	private MCClient main;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** Launches the main screen and opens its Contacts page from the drawer; returns the list. */
	private ListView openContacts() {
		main = harness.launchMain();
		// Waiting for the load first means the page's first list holds real contacts. The
		// zero-timeout pump then gives the drawer click a turn.
		assertTrue(harness.pump(ContactsHandler::isLoaded, 15000));
		ListView drawer = (ListView) main.findViewById(R.id.main_drawer);
		drawer.performItemClick(null, 1, 1);
		harness.pump(() -> true, 0);
		return (ListView) main.findViewById(R.id.contactList);
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getItem's toString is the label a row shows, including the "show more ..." row.
			rows.add(list.getAdapter().getItem(i).toString());
		}
		return rows;
	}

	/** Sorted list with letter sections and presence icons, filtered as typed, reloaded on resume. */
	@Test
	public void listSectionsPresenceFilterAndReload() throws Exception {
		SettingsStore.putBoolean(harness.app, "IMSettings", "settings_im", true);
		SettingsStore.putString(harness.app, "IMSettings", "im_host", PbxStandIn.HOST);
		harness.addContact("bob Baker", "2001", "2001@" + PbxStandIn.HOST);
		harness.addContact("Anna Adams", "2002", null);
		harness.addContact("Alf Abel", "2003", null);
		ListView list = openContacts();

		assertTrue(harness.pump(() -> list.getAdapter().getCount() == 3, 15000));
		assertEquals(List.of("Alf Abel", "Anna Adams", "bob Baker"), rows(list));
		SeparatedContactsAdapter adapter = (SeparatedContactsAdapter) list.getAdapter();
		// Sections are uppercase first letters, "bob Baker" giving "B". Section 1 starts at
		// position 2.
		assertEquals(List.of("A", "B"), Arrays.asList(adapter.getSections()));
		assertEquals(2, adapter.getPositionForSection(1));
		// Only the contact with an IM address shows a presence icon.
		assertEquals(View.VISIBLE, adapter.getView(2, null, list).findViewById(R.id.listItemPresence).getVisibility());
		assertEquals(View.GONE, adapter.getView(0, null, list).findViewById(R.id.listItemPresence).getVisibility());

		EditText search = (EditText) main.findViewById(R.id.editTextSearch);
		// "an" matches Anna Adams only at its start, "An", so the filter ignores case. Neither Alf
		// Abel nor bob Baker contains it.
		search.setText("an");
		assertTrue(harness.pump(() -> rows(list).equals(List.of("Anna Adams")), 15000));
		search.setText("");
		assertTrue(harness.pump(() -> list.getAdapter().getCount() == 3, 15000));

		// A contact added while the screen is stopped is expected to appear after resume, without
		// any other trigger.
		harness.main.pause().stop();
		harness.addContact("Carl Clark", "2004", null);
		harness.pump(() -> true, 0);
		harness.main.restart().start().resume();
		assertTrue(harness.pump(() -> rows(list).contains("Carl Clark"), 15000));
	}

	/** Taps the filter icon and picks the row with that label; returns the rows offered. */
	private List<String> filter(String label) {
		main.findViewById(R.id.contactSearchIco).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter rows = dialog.getListView().getAdapter();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < rows.getCount(); i++) {
			labels.add(rows.getItem(i).toString());
		}
		shadowOf(dialog).clickOnItem(labels.indexOf(label));
		harness.pump(() -> true, 0);
		return labels;
	}

	/** The filter dialog rebuilds the list from the chosen source and the choice outlives the screen. */
	@Test
	public void filterChoiceRebuildsListAndIsKept() throws Exception {
		SettingsStore.putBoolean(harness.app, "IMSettings", "settings_im", true);
		SettingsStore.putString(harness.app, "IMSettings", "im_host", PbxStandIn.HOST);
		harness.addContact("bob Baker", "2001", "2001@" + PbxStandIn.HOST);
		harness.addContact("Anna Adams", "2002", null);
		ListView list = openContacts();
		assertTrue(harness.pump(() -> list.getAdapter().getCount() == 2, 15000));

		// Presence keeps only the contact with an IM address. Corporate directory is empty because
		// the PBX directory has no entries here. Contacts shows both.
		assertEquals(List.of("All contacts", "Contacts", "Presence", "Corporate directory"), filter("Presence"));
		assertEquals(List.of("bob Baker"), rows(list));
		filter("Corporate directory");
		assertEquals(List.of(), rows(list));
		filter("Contacts");
		assertEquals(List.of("Anna Adams", "bob Baker"), rows(list));

		filter("Presence");
		// The screen is destroyed and launched anew, and the last choice, Presence, is still
		// applied.
		harness.main.pause().stop().destroy();
		ListView shown = openContacts();
		assertTrue(harness.pump(() -> rows(shown).equals(List.of("bob Baker")), 15000));
	}

	/** Typed text searches the corporate directory; hits join the list, "show more" fetches the next page. */
	@Test
	public void directoryHitsMergedAndShowMore() throws Exception {
		for (int i = 1; i <= 25; i++) {
			// Each entry is tab-separated fields. Two-digit numbering keeps the string order equal
			// to the numeric order.
			harness.pbx.directory.add(String.format("name=Mia Meier %02d\tcompany=Jalreto\twork=30%02d", i, i));
		}
		harness.addContact("Mike Local", "2001", null);
		ListView list = openContacts();
		// All contacts merges directory hits with local ones.
		filter("All contacts");
		((EditText) main.findViewById(R.id.editTextSearch)).setText("mi");

		// Only the first 20 directory hits arrive at first. Mike Local sorts after Mia, and "show
		// more ..." ends the list at position 21.
		assertTrue(harness.pump(() -> rows(list).contains("show more ..."), 15000));
		List<String> expected = new ArrayList<>();
		for (int i = 1; i <= 20; i++) {
			expected.add(String.format("Mia Meier %02d", i));
		}
		expected.add("Mike Local");
		expected.add("show more ...");
		assertEquals(expected, rows(list));

		// Clicking "show more ..." fetches the other 5 hits. That gives 25 plus Mike Local, 26
		// rows, and the "show more ..." row is gone.
		list.performItemClick(null, 21, 0);
		assertTrue(harness.pump(() -> rows(list).size() == 26, 15000));
		assertEquals("Mia Meier 25", rows(list).get(24));
		assertEquals("Mike Local", rows(list).get(25));
	}

	/** A one-letter search asks nothing; no match, a failed request and a timeout are told. */
	@Test
	public void directoryShortInputNoMatchFailureAndTimeout() throws Exception {
		harness.pbx.directory.add("name=Mia Meier\twork=3001");
		openContacts();
		filter("Corporate directory");
		EditText search = (EditText) main.findViewById(R.id.editTextSearch);
		// A one-letter search followed by Enter is expected to send nothing. The loop below finds
		// only requests for "zz" at offset 0.
		search.setText("m");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

		search.setText("zz");
		assertTrue(harness.pump(() -> ShadowToast.showedToast("No matching entries"), 15000));
		for (PbxStandIn.Received request : harness.pbx.received("/client_contact.cgi")) {
			assertTrue(request.what, request.what.contains("query=zz&offset=0"));
		}

		// Port 1 refuses the connection, so the search fails.
		SettingsStore.setHttpsPort(harness.app, "1");
		search.setText("mi");
		assertTrue(harness.pump(() -> ShadowToast.showedToast("The corporate directory request failed"), 15000));

		// The server accepts connections but never answers, so the request hangs with progress
		// showing. 15 seconds of main-looper time are expected to trigger the timeout toast.
		// try-with-resources closes the socket afterwards.
		try (ServerSocket silent = new ServerSocket(0)) {
			SettingsStore.setHttpsPort(harness.app, String.valueOf(silent.getLocalPort()));
			search.setText("me");
			View progress = main.findViewById(R.id.searchProgress);
			assertTrue(harness.pump(() -> progress.getVisibility() == View.VISIBLE, 15000));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
			assertTrue(ShadowToast.showedToast("The request timed out"));
		}
	}
}
