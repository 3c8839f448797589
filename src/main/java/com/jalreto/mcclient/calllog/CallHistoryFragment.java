/*
 * Shows the call history as a tab and reloads it in a background thread whenever the tab is
 * resumed, activated or reset. Each load runs a LoadHistoryTask on the single static loadThread,
 * and any earlier thread is interrupted before a new one starts. The code passed to the task is
 * either callTypeIndex + 1 for the selected type filter or an action code such as ACTION_MARK_READ
 * or ACTION_CLEAR_CALLS. The static instance and adapter fields are set again in onCreateView and
 * cleared in onDestroyView, and onActivated and updateEmptyView skip their work while instance is
 * null. The adapter calls placeCall, and the call type dialog changes which type is loaded.
 */
package com.jalreto.mcclient.calllog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalreto.mcclient.contacts.DialtactsActivity;
import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.gui.TabFragment;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.mcclient.service.SipService;
import com.jalreto.mcclient.service.ui.Notifier;
import com.jalreto.util.AppUtils;

import java.util.List;

public class CallHistoryFragment extends TabFragment implements View.OnKeyListener, RefreshListener {

    private static final int TYPE_INCOMING = 1;

    private static final int TYPE_OUTGOING = 2;

    private static final int TYPE_MISSED = 3;

    /**
     * Group id for the delete-all menu item added in onCreateOptionsMenu.
     */
    private static final int MENU_GROUP = 4;

    /**
     * Used both as a loadHistory action code and as the id of the notification cancelled in
     * onActivated and refreshList. Its value lies outside the 1..3 range that callTypeIndex + 1
     * yields for the three entries the dialog adapter gives icons.
     */
    private static final int ACTION_MARK_READ = 10;

    private static final int ACTION_CLEAR_CALLS = 20;

    private static final int MENU_DELETE_ALL = 30;

    /** The loading task to load more history */
    private static Thread loadThread;

    final String TAG = CallHistoryFragment.class.getSimpleName();

    private ListView listView;

    CharSequence[] phoneTypeLabels;

    TextView callTypeText;

    String[] callTypeNames;

    /**
     * Selected index into callTypeNames; refreshList passes callTypeIndex + 1 as the load code,
     * e.g. index 2 loads with code 3.
     */
    int callTypeIndex = 0;

    View emptyView;

    boolean reloadOnResume;

    /**
     * While false, refreshList always reloads. While true, a refresh with mark false only marks
     * entries read in the background.
     */
    boolean markReadPending;

    /** A list of currently loaded call log items (from loading thread) */
    volatile List callLogs;

    /**
     * Static and shared: replaced on every onCreateView and set to null in onDestroyView.
     */
    static CallHistoryAdapter adapter;

    static CallHistoryFragment instance;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        reloadOnResume = false;
        markReadPending = false;
        // The retained fragment keeps its instance fields, such as callTypeIndex, when its view is
        // rebuilt. The static fields, however, are reset in onDestroyView and set again in
        // onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.add(MENU_GROUP, MENU_DELETE_ALL, 0, R.string.recentCalls_deleteAll)//
                .setIcon(android.R.drawable.ic_menu_delete);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        // Set again here because onDestroyView nulls it, and a retained fragment gets a new view
        // without another onCreate.
        instance = this;
        /* Fetch the phone type labels */
        phoneTypeLabels = getResources().getTextArray(android.R.array.phoneTypes);

        adapter = new CallHistoryAdapter(this, this.getActivity());
        callTypeNames = getActivity().getResources().getStringArray(R.array.history_types);

        final View view = inflater.inflate(R.layout.recent_calls, container, false);

        /* Initial list view adapter */
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnKeyListener(this);
        // A zero cache color hint keeps the list from painting an opaque background while
        // scrolling.
        listView.setCacheColorHint(0);

        callTypeText = (TextView) view.findViewById(R.id.callTypeText);
        // callTypeIndex survives view recreation, so the label shows the type last chosen.
        callTypeText.setText(callTypeNames[callTypeIndex]);

        /* Initialize empty view */
        emptyView = view.findViewById(android.R.id.empty);
        // Stays visible until updateEmptyView sees loaded entries.
        emptyView.setVisibility(View.VISIBLE);

        /* Change call type listener */
        view.findViewById(R.id.callType).setOnClickListener(new CallTypeClickListener(this));

        /* Register fragment for state notifications */
        CallHistoryRegistry.register(this);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the register call in onCreateView, so the fragment is registered only while
        // it has a view.
        CallHistoryRegistry.unregister(this);

        /* Clear local references */
        instance = null;
        markReadPending = false;
        reloadOnResume = false;
        adapter = null;

        /* Clear global references */
        if (loadThread != null) {
            // loadThread is static, so a load started for this view is interrupted and dropped
            // when the view goes away.
            loadThread.interrupt();
            loadThread = null;
        }
    }

    @SuppressWarnings("all")
    @Override
    public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK: {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && DialtactsActivity.sRedirectRequested) {
                // Sent only on key down, and only while DialtactsActivity.sRedirectRequested is
                // set.
                SipService.getInstance().sendDtmf("**42", -1);
            }
        }
        default:
            break;
        }
        // Returns false, so the key is never consumed and normal back handling still runs.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
        case MENU_DELETE_ALL:
            // Clearing runs in the loading thread without marking entries read.
            loadHistory(ACTION_CLEAR_CALLS, false);
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        /* Currently there is data loading */
        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }

        /* Refresh call history list */
        refreshList(true);
    }

    @Override
    public final void onActivated() {
        super.onActivated();

        // instance is null between onDestroyView and the next onCreateView, and then nothing is
        // cancelled or reloaded.
        if (instance != null) {
            if (instance.getActivity() != null) {
                /* Remove notification */
                new Notifier(instance.getActivity()).cancelNotification(ACTION_MARK_READ);
            }

            /* Reload */
            refreshList(reloadOnResume);
        }
    }

    @Override
    public final void reset() {
        /* Refresh & mark as read */
        refreshList(true);
    }

    /**
     * Places a new call.
     * 
     * @param number the number to dial
     * @param dtmf <code>true</code> to pass the current activities along with the dial request,
     *            <code>false</code> to dial directly and close the dialer activity
     */
    @SuppressWarnings("all")
    boolean placeCall(String number, final boolean dtmf) {
        // Returns false for a null or empty number and when SipService throws. Otherwise it
        // returns true.
        boolean ret = false;

        /* Clean number of dashes */
        if (!AppUtils.isEmpty(number)) {
            // Only dashes are removed, e.g. "555-12-34" becomes "5551234".
            number = number.replaceAll("-", "");

            /* Remember dialer activity */
            Activity finish = getActivity();
            // Only a hosting DialtactsActivity is handed on or finished; any other activity is
            // left open.
            if (finish != null && !(finish instanceof DialtactsActivity)) {
                finish = null;
            }

            /* Initiate call */
            try {
                if (dtmf) {
                    // The selector receives the activity to finish; this branch itself finishes
                    // nothing.
                    SipService.getInstance().showCallTypeSelector(number, getActivity(), finish);
                }
                else {
                    SipService.getInstance().makeCall(number);

                    /* Exit */
                    if (finish != null) {
                        finish.finish();
                    }
                }

                /* Indicate success */
                ret = true;
            }
            catch (final Exception ex) {
                AppUtils.logException(TAG, ex);
            }
        }

        return ret;
    }

    /**
     * Loads the call history inside a thread. The <code>afterwards</code>-parameter indicates the
     * call type to load (or a special action to do afterwards).
     * 
     * @param afterwards the call type or action to perform after loading
     */
    private void loadHistory(final int afterwards, final boolean markRead) {
        /* Currently there is data loading */
        if (loadThread != null) {
            // Only one loader runs at a time. The new thread's name carries the load code, e.g.
            // "CallHistoryFragment-DBHandler-1" for callTypeIndex 0.
            loadThread.interrupt();
            loadThread = null;
        }

        /* Create new thread to load DB */
        loadThread = new Thread(new LoadHistoryTask(this, afterwards, markRead),
                "CallHistoryFragment-DBHandler-" + afterwards);
        loadThread.start();
    }

    final void refreshList(final boolean mark) {
        // mark true, or no pending mark, leads to a full reload. Example: mark false with
        // markReadPending true runs only loadHistory(ACTION_MARK_READ, false).
        if (mark || !markReadPending) {
            // Only the active tab marks entries read and removes the notification while reloading;
            // an inactive tab reloads without marking.
            if (isActive()) {
                Logger.info(TAG, "reload list & mark read");

                /* Reload history */
                loadHistory(callTypeIndex + 1, true);
                if (instance != null && instance.getActivity() != null) {
                    /* Remove notification */
                    new Notifier(instance.getActivity()).cancelNotification(ACTION_MARK_READ);
                }
            }
            else {
                Logger.info(TAG, "reload list");
                loadHistory(callTypeIndex + 1, false);
            }
        }
        else {
            Logger.info(TAG, "mark read");

            /* Mark as read in background */
            loadHistory(CallHistoryFragment.ACTION_MARK_READ, false);
        }
    }

    void showCallTypeDialog() {
        /* Create new builder */
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.recentCalls_change_call_type);
        // CallTypeAdapter draws the type names with their icons, and CallTypeSelectListener
        // handles the choice.
        builder.setAdapter(new CallTypeAdapter(this, getActivity(), callTypeNames),
                new CallTypeSelectListener(this));

        /* Show dialog */
        final AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(getActivity());
        dialog.show();
    }

    @SuppressWarnings("all")
    void updateEmptyView() {
        // callLogs is volatile, so the list last published by the loading thread is read here. A
        // null or empty list shows the empty view, and any failure is only logged.
        if (instance != null && instance.getActivity() != null) {
            try {
                if (callLogs != null && !callLogs.isEmpty()) {
                    instance.getActivity().findViewById(android.R.id.empty).setVisibility(View.GONE);
                }
                else {
                    instance.getActivity().findViewById(android.R.id.empty)
                            .setVisibility(View.VISIBLE);
                }
            }
            catch (final Exception ex) {
                AppUtils.logException(TAG, ex);
            }
        }
    }

}
