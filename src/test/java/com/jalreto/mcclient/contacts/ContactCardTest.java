/*
 * Opens a contact from the Contacts page and checks the resulting contact card. The card shows the
 * name, plus one row for the phone number and one for the IM address, which exists because IM is
 * enabled and Bob is the chosen chat partner. A tap on the number row places a VoIP call. A long
 * press on it starts an SMS. A tap on the IM row opens a conversation. text flattens each row so
 * rows can be found by what they show rather than by position.
 */
package com.jalreto.mcclient.contacts;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.presence.ConversationActivity;
import com.jalreto.mcclient.gui.settings.PresenceContactsListFragment;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.pbx.PbxStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tapped contact opens its card; its rows call, send an SMS or open a chat. */
@RunWith(RobolectricTestRunner.class)
public class ContactCardTest {
	private Harness harness;

	@After
	public void tearDown() {
		harness.stop();
	}

	/**
	 * A TextView gives its own text. A ViewGroup concatenates the text of its visible children,
	 * depth first, so hidden parts of a row are left out. Any other view yields "".
	 */
	private static String text(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
				text.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	@Test
	public void cardCallsSendsSmsAndOpensChat() throws Exception {
		harness = new Harness();
		// IM is enabled with the PBX host, so Bob's card is expected to offer "2001@" + host.
		SettingsStore.putBoolean(harness.app, "IMSettings", "settings_im", true);
		SettingsStore.putString(harness.app, "IMSettings", "im_host", PbxStandIn.HOST);
		long bob = harness.addContact("Bob Baker", "2001", null);
		PresenceContactsListFragment.selectContactWithId(harness.app, bob); // chat partner, as picked in the IM settings
		harness.useWifi(); // VoIP calls go over Wi-Fi (VoIP over 3G is off)
		MCClient main = harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		((ListView) main.findViewById(R.id.main_drawer)).performItemClick(null, 1, 1);
		ListView contacts = (ListView) main.findViewById(R.id.contactList);
		assertTrue(harness.pump(() -> contacts.getAdapter().getCount() == 1, 15000));
		contacts.performItemClick(null, 0, 0);

		// The tap only records the card's intent, so the card activity is built from that intent
		// here.
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactCard.class.getName(), open.getComponent().getClassName());
		ContactCard card = Robolectric.buildActivity(ContactCard.class, open).setup().get();
		assertEquals("Bob Baker", ((TextView) card.findViewById(R.id.contactTxtName)).getText().toString());
		ListView rows = (ListView) card.findViewById(android.R.id.list);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			texts.add(text(rows.getAdapter().getView(i, null, rows)));
		}
		// Row positions come from their shown text, so these checks don't depend on row order.
		int number = texts.indexOf("2001");
		int im = texts.indexOf("2001@" + PbxStandIn.HOST);

		// The client registered over Wi-Fi, so tapping the number row places a VoIP call that
		// reaches the PBX.
		rows.performItemClick(null, number, 0);
		assertTrue(harness.pump(() -> !harness.pbx.calls().isEmpty(), 15000));
		assertEquals("2001", harness.pbx.calls().get(0).number);

		// The long-click listener is called directly. Other started activities are skipped until
		// the SENDTO intent, which must address smsto:2001.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, number, 0);
		Intent sms = shadowOf(harness.app).getNextStartedActivity();
		while (sms != null && !Intent.ACTION_SENDTO.equals(sms.getAction())) {
			sms = shadowOf(harness.app).getNextStartedActivity();
		}
		assertEquals("smsto:2001", sms.getDataString());

		rows.performItemClick(null, im, 0);
		// The chat intent is started by the card itself, so it is read from the card, with the IM
		// address passed as argument_user_id.
		Intent chat = shadowOf(card).getNextStartedActivity();
		assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("2001@" + PbxStandIn.HOST, chat.getStringExtra("argument_user_id"));
	}
}
