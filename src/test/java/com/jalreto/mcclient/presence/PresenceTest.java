/*
 * Robolectric tests that drive the client's presence features against the harness's PBX. The first
 * test picks a state in the Chat tab's dialog and checks the PUBLISH the PBX receives, the label
 * and icon shown, and the withdrawing PUBLISH sent when the service is destroyed. The second test
 * stores a contact whose email address is in the IM domain, then checks the SUBSCRIBE sent, the
 * client's reply to the NOTIFY, and the presence icon in the contact list. setUp stores the IM
 * settings before any test launches the client, and clears the static presence state, because that
 * state outlives a single test in the same JVM.
 */
package com.jalreto.mcclient.presence;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.contacts.ContactsFragment;
import com.jalreto.mcclient.events.PresenceIcons;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.events.PresenceStore;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.presence.RecentMessagesFragment;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.pbx.PbxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Own presence published, watched contacts' presence shown. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
	/**
	 * A fresh harness is built for each test and stopped in tearDown, so PBX message counts such
	 * as received("PUBLISH") start empty.
	 */
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		// the IM settings a user makes: IM on, the IM domain
		SettingsStore.putBoolean(harness.app, "IMSettings", "settings_im", true);
		// The IM domain is the PBX's own host, so the contact address built from the same constant
		// in the second test falls inside it and gets watched.
		SettingsStore.putString(harness.app, "IMSettings", "im_host", PbxStandIn.HOST);
		// a new process: no presence left over from an earlier test in this JVM
		PresenceManager.destroy();
		PresenceStore.reset();
	}

	@After
	public void tearDown() {
		// Runs after every test, failed ones included, so the next test gets a new harness.
		harness.stop();
	}

	/** The state chosen on the Chat page is published (PIDF, Expires 3600) and withdrawn at shutdown. */
	@Test
	public void chosenStateIsPublished() throws Exception {
		MCClient main = harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		main.getTabManager().selectItem(MCClient.TAB_PRESENCE);
		// The condition is never true, so this only runs the loop for 200 ms and lets the tab's
		// fragment attach before its view is looked up.
		harness.pump(() -> false, 200);
		View chat = null;
		// The Chat fragment is found by type among the attached fragments; if it is absent, chat
		// stays null and the findViewById below throws.
		for (Object f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof RecentMessagesFragment) {
				chat = ((RecentMessagesFragment) f).getView();
			}
		}
		TextView state = (TextView) chat.findViewById(R.id.presenceState);
		state.performClick();
		// the second state of the list: away
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// the PBX's 200 confirms the state
		assertTrue(harness.pump(() -> PresenceManager.getInstance(harness.app).getPublishedState() == 2, 10000));
		// The first PUBLISH sets the state; Expires 3600 is the lifetime in seconds the client
		// asks for.
		PbxStandIn.Received publish = harness.pbx.received("PUBLISH").get(0);
		assertEquals("3600", publish.header("Expires"));
		// The body is also the assertion message, so a failure prints the whole PIDF document that
		// was sent.
		assertTrue(publish.body, publish.body.contains("<basic>open</basic>") && publish.body.contains("<rpid:away/>"));
		// Gives the label and icon time to refresh after the PBX's 200 before they are read.
		harness.pump(() -> false, 200);
		assertEquals("Away", state.getText().toString());
		ImageView icon = (ImageView) chat.findViewById(R.id.presenceIndicator);
		// The icon is compared by the resource id its drawable was created from, which must be the
		// icon PresenceIcons maps to state 2, the state labelled "Away".
		assertEquals(PresenceIcons.getIconForState(2), shadowOf(icon.getDrawable()).getCreatedFromResId());

		// the client shuts down: the publication is withdrawn
		harness.service.destroy();
		// The withdrawal is the second PUBLISH, so the test waits until exactly two have arrived.
		assertTrue(harness.pump(() -> harness.pbx.received("PUBLISH").size() == 2, 10000));
		PbxStandIn.Received withdraw = harness.pbx.received("PUBLISH").get(1);
		// Expires 0 ends the publication, and SIP-If-Match must name the entity the first PUBLISH
		// created, as RFC 3903 requires for a refresh or removal.
		assertEquals("0", withdraw.header("Expires"));
		assertNotNull(withdraw.header("SIP-If-Match"));
	}

	/** A contact with an address in the IM domain is watched; its NOTIFYed state shows as its icon. */
	@Test
	public void watchedContactStateIsShown() throws Exception {
		// the PBX sends its NOTIFYs back over the client's connection
		SettingsStore.setProtocol(harness.app, "TCP");
		// The PBX holds 2002's state before the client subscribes, so its first NOTIFY already
		// carries open/away.
		harness.pbx.setPresence("2002", "open", "away");
		// The contact is stored before launch so that it exists when the client builds its watch
		// list.
		addContact("Bob Watched", "2002@" + PbxStandIn.HOST);
		MCClient main = harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		// The PBX records the client's 200 answer to its NOTIFY as "200 NOTIFY"; once that
		// arrives, the state has been delivered.
		assertTrue(harness.pump(() -> !harness.pbx.received("200 NOTIFY").isEmpty(), 15000));
		// The SUBSCRIBE's To value is the user part alone, without the domain.
		assertEquals("2002", harness.pbx.received("SUBSCRIBE").get(0).to);
		assertEquals("presence", harness.pbx.received("SUBSCRIBE").get(0).header("Event"));

		main.getTabManager().selectItem(MCClient.TAB_CONTACTS);
		harness.pump(() -> false, 300);
		ListView list = null;
		for (Object f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContactsFragment) {
				list = (ListView) ((ContactsFragment) f).getView().findViewById(R.id.contactList);
			}
		}
		// addContact stored exactly one contact, so the list must hold exactly one row.
		assertEquals(1, list.getAdapter().getCount());
		// Passing a null convertView makes the adapter build a new row, so the icon reflects the
		// presence known now.
		ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.listItemPresence);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// State 2 is the same away state the first test publishes, here received for the watched
		// contact.
		assertEquals(PresenceIcons.getIconForState(2), shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/**
	 * Inserts a raw contact of account type "local", then one Data row for the name and one for
	 * the email, both tied to the raw contact's id parsed from the returned URI and both carrying
	 * their value in DATA1.
	 */
	private void addContact(String name, String address) {
		ContentResolver resolver = harness.app.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, "local");
		long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
		String[][] rows = { { StructuredName.CONTENT_ITEM_TYPE, name }, { Email.CONTENT_ITEM_TYPE, address } };
		for (String[] row : rows) {
			values = new ContentValues();
			values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
			values.put(ContactsContract.Data.MIMETYPE, row[0]);
			values.put(ContactsContract.Data.DATA1, row[1]);
			resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		}
	}
}
