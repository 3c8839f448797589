package com.jalreto.mcclient.gui.presence;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.jalreto.mcclient.contacts.ContactChange;
import com.jalreto.mcclient.contacts.ContactChangeListener;
import com.jalreto.mcclient.contacts.ContactChangeNotifier;
import com.jalreto.mcclient.events.MessageListener;
import com.jalreto.mcclient.events.MessageService;
import com.jalreto.mcclient.events.PresenceIcons;
import com.jalreto.mcclient.events.PresenceListener;
import com.jalreto.mcclient.events.PresenceManager;
import com.jalreto.mcclient.events.PresenceMapper;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.ContentLoader;
import com.jalreto.util.AppUtils;

public class RecentMessagesFragment extends SherlockListFragment implements
        View.OnClickListener, MessageListener, PresenceListener,
        ContactChangeListener, LoaderManager.LoaderCallbacks {

    static final String TAG = "RecentMessagesFragment";

    private static final int DELETE_MENU_ID = 110;
    private static final int NEW_MESSAGE_MENU_ID = 111;
    private static final int DELETE_ALL_MENU_ID = 112;
    private static final int LOADER_ID = 0;

    RecentMessagesAdapter adapter;

    private ListView listView;
    private View newMessageButton;
    private View clickPane;
    TextView stateText;
    ContentLoader loader;

    ImageView stateIcon;
    String selectedUser;
    TextView unreadText;
    View unreadBar;

    public RecentMessagesFragment() {
    }

    private void showStateDialog() {
        // Create widgets to choose presence state
        String[] mStates;
        if (AppUtils.isTelecomItalia()) {
            mStates = getActivity().getResources().getStringArray(
                    R.array.presence_telecom_italia_states);
        } else {
            // AMC specific settings
            mStates = AppUtils.isAmc() ? getActivity().getResources()
                    .getStringArray(R.array.presence_amc_states) : getActivity()
                    .getResources().getStringArray(R.array.presence_states);
        }

        // Create the adapter for the list view
        PresenceStateAdapter adapter = new PresenceStateAdapter(this,
                getActivity(), mStates);

        // Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.change_presence_state);
        builder.setAdapter(adapter,
                new PresenceStateSelectListener(this, mStates));

        AlertDialog alert = builder.create();
        alert.setOwnerActivity(getActivity());
        alert.show();
    }

    private void updateCursor(Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    final void countUnread() {
        new Thread(new CountUnreadTask(this),
                "RecentMessagesFragment-CountUnread").start();
    }

    final void showUnreadCount(int unreadCount) {
        getActivity().runOnUiThread(new UnreadCountTask(this, unreadCount));
    }

    @Override
    public final void onPresenceChanged(int state) {

        if ((stateText == null) || (stateIcon == null)) {
            return;
        }

        stateText.post(new PresenceRefreshTask(this, state));
    }

    @Override
    public final void onContactsChanged(ContactChange change) {
        if (adapter != null && listView != null) {
            listView.post(new ContactsRefreshTask(this));
        }
    }

    @Override
    public final void onContactAdded(ContactChange change) {
        // No op
    }

    @Override
    public final void onUserChanged(String userUri) {
        if (adapter != null && listView != null) {
            listView.post(new UserUpdateTask(this, userUri));
        }
    }

    @Override
    public final void onUnreadChanged(int unreadCount) {
        // This is message arrived, new message waiting
        // We need to refresh the display
        if (adapter != null) {
            showUnreadCount(unreadCount);

            loader.onContentChanged();
        }
    }

    @Override
    public final void onPeerChanged(String peer) {
        if (adapter != null) {
            adapter.invalidateContact(peer);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        countUnread();

        // Init loader
        getLoaderManager().initLoader(LOADER_ID, null, this);

        int resource = AppUtils.isLightTheme() ? R.layout.recent_messages_list_item_theme_light
                : R.layout.recent_messages_list_item;

        int color = AppUtils.isLightTheme() ? R.color.translucent_black
                : R.color.translucent_white;

        adapter = new RecentMessagesAdapter(this, getActivity()
                .getApplicationContext(), resource, new String[0], new int[0],
                color);

        listView.setAdapter(adapter);
        listView.setCacheColorHint(getResources().getColor(
                android.R.color.transparent));

        registerForContextMenu(listView);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.presenceState:
            // Change the presence state of this user
            showStateDialog();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
        case DELETE_MENU_ID:
            new Thread(new DeleteRecentTask(this),
                    "RecentMessagesFragment-Delete").start();
            result = true;
            break;
        default:
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        selectedUser = (String) info.targetView.getTag();

        if (AppUtils.isNotEmpty(selectedUser)) {
            menu.add(0, DELETE_MENU_ID, 0,
                    R.string.recentCalls_removeFromRecentList);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle loaderArgs) {
        loader = new RecentMessagesLoader(this, getActivity());
        return loader;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        com.actionbarsherlock.view.MenuItem item = menu.add(4, NEW_MESSAGE_MENU_ID,
                0, R.string.menu_new_message);
        item.setIcon(R.drawable.ic_ab_chat_compose);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Register as receiver of incoming messages so we can refresh the list
        // when a message is received and display the count of unread messages
        MessageService.addListener(this);
        PresenceManager.addListener(this);
        ContactChangeNotifier.addListener(this);

        View view = inflater.inflate(R.layout.recent_messages, container, false);

        stateText = (TextView) view.findViewById(R.id.presenceState);
        stateIcon = (ImageView) view.findViewById(R.id.presenceIndicator);

        int sipState = PresenceManager
                .getInstance(getActivity()).getPublishedState();
        String presText = PresenceMapper.getStateText(
                getActivity(), sipState);
        stateText.setText(presText);
        stateText.setOnClickListener(this);
        stateIcon.setImageResource(PresenceIcons.getIconForState(sipState));

        listView = (ListView) view.findViewById(android.R.id.list);

        View unread = inflater.inflate(R.layout.recent_messages_list_header,
                null);

        unreadText = (TextView) unread
                .findViewById(R.id.recent_messages_list_header);
        unreadBar = unread
                .findViewById(R.id.recent_messages_list_header_line);
        listView.addHeaderView(unread, null, false);

        newMessageButton = view.findViewById(R.id.presenceNewMessage);
        View.OnClickListener l = new NewMessageClickListener(this);
        newMessageButton.setOnClickListener(l);
        listView.setEmptyView(newMessageButton);

        clickPane = view.findViewById(R.id.presenceClickPane);
        clickPane.setOnLongClickListener(new ClickPaneLongClickListener(this));

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stop receiving these notification
        ContactChangeNotifier.removeListener(this);
        PresenceManager.removeListener(this);
        MessageService.removeListener(this);

        listView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Object tag = v.getTag();

        String userUri = (String) tag;

        Intent i = new Intent(getActivity(), ConversationActivity.class);
        i.putExtra(ConversationFragment.ARGUMENT_USER_ID, userUri);
        startActivity(i);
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
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
        case DELETE_ALL_MENU_ID:
            // Delete all events
            new Thread(new DeleteAllTask(this),
                    "RecentMessagesFragment-DeleteAll").start();
            break;
        case NEW_MESSAGE_MENU_ID:
            startActivity(new Intent(getActivity(),
                    ConversationActivity.class));
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;

        }
        return result;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Show the delete all button
        // If list contains some entries
        if (adapter != null && adapter.getCount() > 0) {
            if (menu.findItem(DELETE_ALL_MENU_ID) == null) {
                com.actionbarsherlock.view.MenuItem item = menu.add(5,
                        DELETE_ALL_MENU_ID, 0, R.string.recentCalls_deleteAll);
                item.setIcon(android.R.drawable.ic_menu_delete);
            }
        } else {
            // The list is empty. Never show delete all icon in
            // that case.
            menu.removeItem(DELETE_ALL_MENU_ID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
