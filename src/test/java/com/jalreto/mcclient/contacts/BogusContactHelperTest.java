/*
 * Checks that setting the MTC number produces one address-book contact named "Call via office"
 * that each MTC number resolves to. Changing the setting replaces that contact rather than adding
 * another, and leaves other contacts alone. Names are read back through PhoneLookup, the way an
 * incoming number is resolved.
 */
package com.jalreto.mcclient.contacts;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.settings.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The MTC numbers get an address-book contact "Call via office", replaced when they change. */
@RunWith(RobolectricTestRunner.class)
public class BogusContactHelperTest {
	private Harness harness;

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The name the address book gives a caller with that number, as the call screen looks it up. */
	private String callerName(String number) {
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		try (Cursor c = harness.app.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null)) {
			// Returns null when no contact carries that number.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private int contactCount() {
		try (Cursor c = harness.app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void mtcNumbersGetOneViaOfficeContact() throws Exception {
		harness = new Harness();
		harness.startService();
		harness.addContact("Anna Adams", "2002", null);
		// Two numbers joined by a hyphen, and both are expected to resolve to the office contact.
		SettingsStore.setMtcNumber(harness.app, "0800555-0800556");
		assertTrue(harness.pump(() -> "Call via office".equals(callerName("0800556")), 15000));
		assertEquals("Call via office", callerName("0800555"));

		SettingsStore.setMtcNumber(harness.app, "0800777");
		assertTrue(harness.pump(() -> "Call via office".equals(callerName("0800777")), 15000));
		// After the change, the old number no longer resolves. Two contacts remain, Anna plus a
		// single office contact, and Anna still resolves.
		assertNull(callerName("0800555"));
		assertEquals(2, contactCount());
		assertEquals("Anna Adams", callerName("2002"));
	}
}
