package com.jalreto.mcclient.gui.presence;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalreto.mcclient.contacts.Contact;
import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.events.MessageListener;
import com.jalreto.mcclient.events.MessageService;
import com.jalreto.mcclient.events.PresenceListener;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.ContentLoader;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.util.AppUtils;

import java.util.ArrayList;

/**
 * Handle a IM conversation.<br>
 * <br>
 * Using a cursor adapter extended from SimpleCursorAdapter to
 * display the IM messages.
 * <p>
 * On create of this view:<br>
 * 
 * 1) If the fragment is created with arguments specifying a 
 * contact, we set a send button and a list view.
 * If the user uses that send button, he send the message to that contact<br>
 * 
 * 2) If the fragment is created without a specific contact <br>
 * We set an auto-complete text view to let the user fill in who to send to.
 * 
 */
public final class ConversationFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks, View.OnClickListener,
        View.OnCreateContextMenuListener, AdapterView.OnItemClickListener, MessageListener,
        PresenceListener {

    private static final String TAG = "ConversationFragment";

    public static final String ARGUMENT_USER_ID = "argument_user_id";

    private View rootView;
    private ImageView userImage;
    private AutoCompleteTextView contactPicker;
    Button sendButton;
    private EditText inputText;
    ImageView presenceImage;
    private ArrayList contactList;
    private String ownUserId;
    String ownDisplayName;

    Contact contact;
    private boolean hasContact = false;
    private boolean paused = false;

    private ConversationCursorAdapter adapter;
    private ContentLoader loader;
    private long selectedItemId;
    private static final int COPY_MENU_ID = 10;
    private static final int LOADER_ID = 0;

    private static final String INPUT_STATE_KEY = "conversation_input";

    public ConversationFragment() {
    }

    private void updateCursor(Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    /**
     * Sets the listview filters and adapters.
     */
    private void setUpList() {
        SipService.getInstance().messageService.markRead(contact.getNumber());

        // Create the adapter
        getLoaderManager().initLoader(LOADER_ID, null, this);
        String[] cols = new String[0];
        int[] ids = new int[0];
        adapter = new ConversationCursorAdapter(this, getActivity()
                .getApplicationContext(), cols, ids);
        setListAdapter(adapter);

        ListView list = getListView();
        list.setBackgroundColor(getResources().getColor(
                android.R.color.transparent));
        list.setCacheColorHint(getResources().getColor(
                android.R.color.transparent));
        list.setStackFromBottom(true);

        registerForContextMenu(getListView());

        // Register as receiver of incoming messages so we can refresh the list
        // when a message is received
        MessageService.addListener(this);

        PresenceManager.addListener(this);
    }

    private void bindContactHeader() {
        contactPicker.setVisibility(View.GONE);
        
        TextView userName = (TextView) rootView.findViewById(R.id.conversationUserName);
        userName.setText(contact.getName());
        userName.setVisibility(View.VISIBLE);
        userImage.setImageDrawable(contact.getPhoto());
        
        presenceImage.setImageResource(contact.getPresenceIcon(getActivity()
                .getApplicationContext()));
        presenceImage.setVisibility(View.VISIBLE);
        
        if (AppUtils.isNotEmpty(inputText.getText().toString()))
            sendButton.setEnabled(true);
    }

    /**
     * Send SIP MESSAGE to remote <br>
     * 
     * Get the message body from view
     */
    public void sendMessage() {

        // Check SIP is registered
        boolean available = SipService.isRegistered();
        if (!available) {
            // Failure, service not ready or user not SIP registered on server
            AppUtils.showToast(getResources().getString(
                    R.string.im_msg_send_failure_not_registered));
            return;
        }

        MessageService smngr = SipService.getInstance().messageService;

        String txt = inputText.getText().toString();

        smngr.sendMessage(txt, contact.getNumber());
        inputText.setText("");
    }

    @Override
    public final void onPresenceChanged(int state) {

    }

    @Override
    public void onUserChanged(String message) {
        // Run on the UI thread
        getActivity().runOnUiThread(
                new IncomingMessageTask(ConversationFragment.this, message));
    }

    @Override
    public final void onUnreadChanged(int state) {

    }

    // This listener is called when the content of a peer changed:
    // refresh the listView
    @Override
    public void onPeerChanged(String peer) {

        // Insure we have a contact to check against peer ID
        if (null == contact) {
            return;
        }

        String contactUri = contact.getNumber();
        if (contactUri.equals(peer)) {

            loader.onContentChanged();

            if (!paused) {
                SipService.getInstance().messageService
                        .markRead(contact.getNumber());
            }
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (hasContact) {
            setUpList();
        }

        // Disable the send button by default, so that user must
        // at least type in something to send
        sendButton.setEnabled(false);

        // Set the focus to the contact picker
        contactPicker.requestFocus();

        // Restore the input box content
        if (savedInstanceState != null) {
            String text = savedInstanceState.getString(INPUT_STATE_KEY);
            if (text != null) {
                inputText.setText(text);
            }
        }

    }

    /**
     * When the button is clicked
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
        case R.id.conversationSendBtn:
            sendMessage();
            break;
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case COPY_MENU_ID:
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
            ClipboardManager clipboard = (ClipboardManager) getActivity()
                    .getSystemService(Context.CLIPBOARD_SERVICE);

            String content = cursor.getString(cursor
                    .getColumnIndex("content"));
            clipboard.setText(content);

            result = true;
            break;
        default:
            result = super.onContextItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selectedItemId = (Long) info.targetView.getTag();
        if (selectedItemId > 0) {
            menu.add(0, COPY_MENU_ID, 0, android.R.string.copy);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle bundle) {
        loader = new ConversationLoader(this, getActivity());
        return loader;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.conversation, container, false);

        userImage = (ImageView) rootView.findViewById(R.id.conversationUserImg);
        presenceImage = (ImageView) rootView
                .findViewById(R.id.conversationUserPresence);

        contactPicker = (AutoCompleteTextView) rootView
                .findViewById(R.id.conversationContactPicker);

        sendButton = (Button) rootView.findViewById(R.id.conversationSendBtn);
        sendButton.setOnClickListener(this);

        inputText = (EditText) rootView.findViewById(R.id.conversationInput);
        inputText.addTextChangedListener(new ConversationTextWatcher(this));
        inputText.setOnEditorActionListener(new ConversationEditorListener(this));

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A contact is given: show the conversation with that contact
            contact = ContactsHandler.findContact(arguments.getString(ARGUMENT_USER_ID));
            bindContactHeader();
            MessageService.setActivePeer(contact.getNumber());
            hasContact = true;
        } else {
            // No contact given: let the user pick one
            contactList = ContactsHandler.getContacts();
            ArrayAdapter pickerAdapter = new ArrayAdapter(getActivity(),
                    android.R.layout.simple_dropdown_item_1line, contactList);
            contactPicker.setDropDownHeight(getActivity().getWindowManager()
                    .getDefaultDisplay().getHeight() * 2 / 5);
            contactPicker.setThreshold(2);
            contactPicker.setOnItemClickListener(this);
            contactPicker.setAdapter(pickerAdapter);
            hasContact = false;
        }
        ownUserId = ContactsHandler.getOwnerName();
        ownDisplayName = ContactsHandler.getOwnerDisplayName();
        
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hasContact) {
            MessageService.removeListener(this);
            PresenceManager.removeListener(this);
        }
    }


    /**
     * When an item in the contact list is clicked
     */
    @Override
    public void onItemClick(AdapterView parent, View item, int position,
            long id) {
        // Get the selected contact
       contact = (Contact) parent.getItemAtPosition(position);

        // Mark this contact as the active conversation peer
        MessageService.setActivePeer(contact.getNumber());

        // setup the conversation header
        bindContactHeader();

        contactList = null;

        setUpList();
        hasContact = true;

        inputText.requestFocus();

        Logger.log(TAG, "Selected Contact: " + contact.getName() + ", "
                + contact.getNumber());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        Cursor cursor = (Cursor) data;
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        adapter.swapCursor(null);
    }

    @Override
    public final void onPause() {
        MessageService.setActivePeer("");
        paused = true;
        super.onPause();
    }

    @Override
    public final void onResume() {
        paused = false;
        if (hasContact) {
            MessageService.setActivePeer(contact.getNumber());
            SipService.getInstance().messageService
                    .markRead(contact.getNumber());
        }
        super.onResume();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the content of the input box
        String text = inputText.getText().toString();
        outState.putString(INPUT_STATE_KEY, text);
    }
}
