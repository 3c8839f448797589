/*
 * Exercises the History page of the main screen under Robolectric. Before each test, two calls are
 * written through CallLogWriter: an answered outgoing call to Bob Baker a minute ago, then a
 * missed incoming call from Anna Adams. openHistory opens the page from the drawer and waits until
 * the adapter holds the expected rows, and names reads each row's first line. One test covers
 * order, the missed-call count, the type filter and deleting every entry. The other covers the
 * actions on Bob's row, checked against the PBX's received calls and the clipboard.
 */
package com.jalreto.mcclient.calllog;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The History page of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CallHistoryFragmentTest {
	private Harness harness;
	private MCClient main;
	private CallHistoryRegistry registry;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		harness.useWifi(); // VoIP calls go over Wi-Fi (VoIP over 3G is off)
		main = harness.launchMain();
		// The tests read the registry directly to check the missed-call count and the stored
		// entries behind the UI.
		registry = CallHistoryRegistry.getInstance(main);
		// two calls ended: an answered outgoing one a minute ago, then a missed one
		CallInfo outgoing = new CallInfo(null, new Date(System.currentTimeMillis() - 60000), "5551234", "Bob Baker", true);
		// Clearing ringing makes this an answered call. The second call keeps the constructor's
		// ringing state and is incoming (false), so the test expects it to count as missed.
		outgoing.ringing = false;
		new CallLogWriter(main).updateCallLog(outgoing);
		new CallLogWriter(main).updateCallLog(new CallInfo(null, null, "5552000", "Anna Adams", false));
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** Opens the History page from the drawer; returns its list once it shows the calls. */
	private ListView openHistory(int calls) {
		((ListView) main.findViewById(R.id.main_drawer)).performItemClick(null, 2, 2);
		// The fragment is reached through its static instance once the drawer click has shown it.
		// Rows arrive asynchronously, hence the pump until the count matches.
		ListView list = (ListView) CallHistoryFragment.instance.getView().findViewById(android.R.id.list);
		assertTrue(harness.pump(() -> list.getAdapter().getCount() == calls, 15000));
		return list;
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView builds a new row for position i from the adapter's data, so this works
			// whether or not the ListView has laid the row out.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.line1)).getText().toString());
		}
		return names;
	}

	/** Calls listed newest first, missed ones marked read, filtered by type, all deleted. */
	@Test
	public void historyListsFiltersMarksReadAndDeletes() {
		// Before the page opens, exactly one missed call is unread. Showing the page is expected
		// to bring the count to 0.
		assertEquals(1, registry.getMissedCallCount());
		ListView list = openHistory(2);
		// Anna's call was written after Bob's, so newest-first order puts her at position 0.
		assertEquals(List.of("Anna Adams", "Bob Baker"), names(list));
		assertTrue(harness.pump(() -> registry.getMissedCallCount() == 0, 15000));

		CallHistoryFragment.instance.getView().findViewById(R.id.callType).performClick();
		// The fourth row of the call-type dialog is expected to be the missed-calls filter, as the
		// label check below confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		assertTrue(harness.pump(() -> names(list).equals(List.of("Anna Adams")), 15000));
		assertEquals("Missed calls", ((TextView) CallHistoryFragment.instance.getView().findViewById(R.id.callTypeText)).getText().toString());

		// Selecting this options-menu item is expected to delete every entry: the list empties,
		// the empty view shows and the registry holds nothing.
		assertTrue(Harness.selectMenuItem(main, 30));
		assertTrue(harness.pump(() -> list.getAdapter().getCount() == 0, 15000));
		assertEquals(View.VISIBLE, CallHistoryFragment.instance.getView().findViewById(android.R.id.empty).getVisibility());
		assertTrue(registry.getEntries(0).isEmpty());
	}

	/** A row's call button calls back, its long press offers the call types, a long press on the name copies the number. */
	@Test
	public void rowCallsBackOffersCallTypesAndCopiesNumber() {
		assertTrue(harness.awaitRegistered(15000));
		ListView list = openHistory(2);
		// Position 1 is Bob's answered outgoing call, because Anna's newer entry sits at 0.
		View bob = list.getAdapter().getView(1, null, list);

		bob.findViewById(R.id.call_icon).performClick();
		// The click reaches the PBX as a VoIP call only because the client registered first, hence
		// awaitRegistered above.
		assertTrue(harness.pump(() -> !harness.pbx.calls().isEmpty(), 15000));
		assertEquals("5551234", harness.pbx.calls().get(0).number);

		bob.findViewById(R.id.call_icon).performLongClick();
		assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Direct mobile call"));

		// A long press on the name line offers a single action, copying the row's number rather
		// than the displayed name.
		bob.findViewById(R.id.line1).performLongClick();
		AlertDialog copy = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(List.of("Copy to clipboard"), Arrays.asList(shadowOf(copy).getItems()));
		shadowOf(copy).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) harness.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("5551234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
