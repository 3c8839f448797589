/*
 * Drives the app's instant-messaging screens through a Harness connected to PbxStandIn: sending
 * from a conversation, the toast when unregistered, storing and notifying an incoming message,
 * copying a long-pressed message, and the Chat page's list of conversations. setUp turns on IM
 * over TCP; each test then launches the main activity and usually waits for registration.
 * Conversations opened through openConversation are kept so that tearDown can pause, stop and
 * destroy them before the harness stops. Background work is awaited with harness.pump conditions,
 * and lists are measured and laid out by hand so that their rows exist as child views.
 */
package com.jalreto.mcclient.presence;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.mcclient.Harness;
import com.jalreto.mcclient.events.MessageService;
import com.jalreto.mcclient.gui.MCClient;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.presence.ConversationActivity;
import com.jalreto.mcclient.gui.presence.ConversationFragment;
import com.jalreto.mcclient.gui.presence.RecentMessagesFragment;
import com.jalreto.mcclient.gui.settings.SettingsStore;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.mcclient.widget.WidgetStatusService;
import com.jalreto.pbx.PbxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Instant messages with the PBX stand-in: sent, received, listed on the Chat page. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	/**
	 * The peer is user 2002 at the PBX host; Chat page rows carry this same string as their tag.
	 */
	private static final String PEER = "2002@" + PbxStandIn.HOST;
	private Harness harness;
	private final List<ActivityController<ConversationActivity>> conversations = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		harness = new Harness();
		// the PBX sends its MESSAGEs back over the client's connection
		SettingsStore.setProtocol(harness.app, "TCP");
		SettingsStore.putBoolean(harness.app, "IMSettings", "settings_im", true);
		SettingsStore.putString(harness.app, "IMSettings", "im_host", PbxStandIn.HOST);
		// a new process: no conversation on screen left over from an earlier test in this JVM
		MessageService.setActivePeer("");
	}

	@After
	public void tearDown() {
		// the user leaves the conversations (they stop listening for messages)
		for (ActivityController<ConversationActivity> conversation : conversations) {
			conversation.pause().stop().destroy();
		}
		harness.stop();
	}

	/** The text typed in a conversation goes out as a SIP MESSAGE and shows in the thread. */
	@Test
	public void sentTextReachesThePbxAndTheThread() throws Exception {
		harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		ConversationActivity conversation = openConversation();
		EditText input = (EditText) conversation.findViewById(R.id.conversationInput);
		input.setText("hello there");
		conversation.findViewById(R.id.conversationSendBtn).performClick();
		// Waits until the PBX has logged a MESSAGE; its recipient is the user part of PEER, and
		// the input field must be emptied after sending.
		assertTrue(harness.pump(() -> !harness.pbx.received("MESSAGE").isEmpty(), 10000));
		PbxStandIn.Received message = harness.pbx.received("MESSAGE").get(0);
		assertEquals("2002", message.to);
		assertEquals("hello there", message.body);
		assertEquals("", input.getText().toString());
		// A condition that never holds makes pump simply run pending work for 300 ms, letting the
		// thread list refresh.
		harness.pump(() -> false, 300);
		assertTrue(texts(conversation.findViewById(android.R.id.list)).contains("hello there"));
	}

	/** Without a registration nothing is sent; a toast says why. */
	@Test
	public void sendingUnregisteredShowsToast() throws Exception {
		// The user table is replaced with only account 1999, so the client's REGISTER is sent but
		// not accepted; the test waits for the attempt alone.
		harness.pbx.users.clear();
		harness.pbx.users.put("1999", "other");
		harness.launchMain();
		harness.pump(() -> !harness.pbx.received("REGISTER").isEmpty(), 10000);
		ConversationActivity conversation = openConversation();
		((EditText) conversation.findViewById(R.id.conversationInput)).setText("hello there");
		conversation.findViewById(R.id.conversationSendBtn).performClick();
		harness.pump(() -> false, 300);
		assertEquals(conversation.getString(R.string.im_msg_send_failure_not_registered), ShadowToast.getTextOfLatestToast());
		assertTrue(harness.pbx.received("MESSAGE").isEmpty());
	}

	/** A message from a peer is answered 200, stored in its thread, counted in notification 14 and the widget. */
	@Test
	public void incomingMessageIsStoredAndNotified() throws Exception {
		harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		harness.pbx.sendMessage(Harness.USER, "2002", "ping from bob");
		Intent widget = null;
		// The widget start is polled on the test thread with 50 ms sleeps; each pass drains the
		// started services, skipping starts with another badge count.
		for (long end = System.currentTimeMillis() + 10000; widget == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			widget = widgetUpdate();
		}
		assertNotNull(widget);
		// The PBX logs the 200 response the client sends to its MESSAGE.
		assertTrue(harness.pump(() -> !harness.pbx.received("200 MESSAGE").isEmpty(), 10000));
		NotificationManager notifications = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification unread = shadowOf(notifications).getNotification(Notifier.NOTIFICATION_IM);
		// The unread notification's text is the count followed by the singular unread string.
		assertEquals("1 " + harness.app.getString(R.string.unread_message), unread.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		ConversationActivity conversation = openConversation();
		assertTrue(texts(conversation.findViewById(android.R.id.list)).contains("ping from bob"));
	}

	/** "Copy" on a long-pressed message copies that message, not the row the list last read. */
	@Test
	public void copyTakesTheLongPressedMessage() throws Exception {
		harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		harness.pbx.sendMessage(Harness.USER, "2002", "first one");
		harness.pbx.sendMessage(Harness.USER, "2002", "second one");
		// Both messages are stored before the thread opens, so both rows are present in it.
		assertTrue(harness.pump(() -> MessageService.countUnread() == 2, 10000));
		ConversationActivity conversation = openConversation();
		ListView thread = (ListView) conversation.findViewById(android.R.id.list);
		// Measuring and laying out make the ListView create its row views; otherwise getChildAt
		// would have nothing to return.
		thread.measure(0, 0);
		thread.layout(0, 0, 480, 800);
		thread.showContextMenuForChild(thread.getChildAt(0));
		// Clicks the first entry of the context menu dialog; the clipboard must then hold row 0's
		// text, the first message sent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clipboard = (ClipboardManager) harness.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("first one", clipboard.getText().toString());
	}

	/** One row per peer with its last text, unread rows shaded and counted; delete one, then all. */
	@Test
	public void chatPageListsConversations() throws Exception {
		MCClient main = harness.launchMain();
		assertTrue(harness.awaitRegistered(15000));
		harness.pbx.sendMessage(Harness.USER, "2002", "first");
		harness.pbx.sendMessage(Harness.USER, "2002", "second");
		harness.pbx.sendMessage(Harness.USER, "2003", "other");
		assertTrue(harness.pump(() -> MessageService.countUnread() == 3, 10000));
		// Selecting the presence tab brings up the Chat page; its RecentMessagesFragment is then
		// found among the activity's fragments.
		main.getTabManager().selectItem(MCClient.TAB_PRESENCE);
		harness.pump(() -> false, 300);
		View chat = null;
		for (Object f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof RecentMessagesFragment) {
				chat = ((RecentMessagesFragment) f).getView();
			}
		}
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// the unread header, then the newest conversation first
		assertEquals(3, list.getChildCount());
		List<String> texts = texts(list);
		assertTrue(texts.toString(), texts.contains("3 " + main.getString(R.string.unread_messages)));
		// Each row shows only its peer's last text, so 2002's "first" is absent.
		assertTrue(texts.contains("second") && texts.contains("other") && !texts.contains("first"));
		// Row 2 is the 2002 conversation, since 2003's message came last and is listed first; an
		// unread row is shaded with a background drawable.
		View row = list.getChildAt(2);
		assertEquals(PEER, row.getTag());
		assertNotNull(row.getBackground());

		// long press, "remove": that conversation goes
		list.showContextMenuForChild(row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Removing the 2002 conversation takes its two unread messages with it, leaving the header
		// and one row and a single unread message.
		assertTrue(harness.pump(() -> list.getAdapter().getCount() == 2, 10000));
		assertEquals(1, MessageService.countUnread());

		// menu "delete all"
		shadowOf(main).clickMenuItem(112);
		// After deleting all, a single adapter item remains and nothing is unread.
		assertTrue(harness.pump(() -> list.getAdapter().getCount() == 1, 10000));
		assertEquals(0, MessageService.countUnread());
	}

	private ConversationActivity openConversation() {
		// The thread is chosen by PEER through the user-id extra, and setup drives the activity
		// through create, start and resume.
		Intent open = new Intent(harness.app, ConversationActivity.class).putExtra(ConversationFragment.ARGUMENT_USER_ID, PEER);
		ActivityController<ConversationActivity> conversation = Robolectric.buildActivity(ConversationActivity.class, open).setup();
		conversations.add(conversation);
		// Pumping lets the thread load before the activity is returned.
		harness.pump(() -> false, 300);
		return conversation.get();
	}

	/** The next start of the widget service with the badge of one unread message. */
	private Intent widgetUpdate() {
		Intent intent;
		// Each started service is taken from the shadow application's queue once, so later calls
		// see only newer starts.
		while ((intent = shadowOf(harness.app).getNextStartedService()) != null) {
			if (WidgetStatusService.class.getName().equals(intent.getComponent().getClassName()) && intent.getIntExtra("imNewMsgs", 0) == 1) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * Collects the text of the view and of every descendant TextView depth-first, in child order.
	 */
	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
