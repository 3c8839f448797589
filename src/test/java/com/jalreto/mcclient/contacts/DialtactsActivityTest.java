/*
 * Checks that the dialer opened by an ACTION_DIAL intent shows the intent's number, and that its
 * options menu works on that number. The SIP service is started in setUp and stopped in tearDown,
 * around each test. The activity is driven by hand through menu creation, preparation and
 * selection. Each step reads the digits field that the step before it changed.
 */
package com.jalreto.mcclient.contacts;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The dialer opened by a dial intent, and its options menu. */
@RunWith(RobolectricTestRunner.class)
public class DialtactsActivityTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		harness.startService();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void dialIntentPrefillsAndMenuInsertsPauseAndWait() {
		// The controller is opened in try-with-resources, so it is closed when the test ends,
		// including when an assertion fails.
		try (ActivityController<DialtactsActivity> dialer = Robolectric.buildActivity(DialtactsActivity.class,
				new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234"))).setup()) {
			DialtactsActivity activity = dialer.get();
			EditText digits = (EditText) activity.findViewById(R.id.digits);
			// "tel:5551234" shows up formatted as "555-1234", so the intent's number goes through
			// a formatter on its way into the field.
			assertEquals("555-1234", digits.getText().toString());

			Menu menu = new RoboMenu(activity);
			// The menu is prepared right after it is created, because item visibility is only
			// checked once onPreparePanel has run.
			assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
			activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
			MenuItem addToContacts = menu.findItem(1);
			assertTrue(addToContacts.isVisible() && menu.findItem(2).isVisible() && menu.findItem(3).isVisible());
			assertEquals(Intent.ACTION_INSERT_OR_EDIT, addToContacts.getIntent().getAction());
			// The insert-or-edit intent carries the formatted number, dash included, in its
			// "phone" extra.
			assertEquals("555-1234", addToContacts.getIntent().getCharSequenceExtra("phone").toString());

			assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(2)));
			assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(3)));
			// Items 2 and 3 append to the digits in the order they are picked, so "555-1234"
			// becomes "555-1234," and then "555-1234,;".
			assertEquals("555-1234,;", digits.getText().toString());
		}
	}
}
