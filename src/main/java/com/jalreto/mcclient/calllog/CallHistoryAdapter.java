/*
 * Binds call log entries to list rows and handles the taps on those rows for the call history
 * screen. getView reuses each row view through a CallItemHolder kept as the view's tag. It also
 * stores the row's CallLogEntry as the tag of the call icon and of the name line. The adapter
 * itself is the click and long-click listener for every row, and reads the entry back from the
 * tapped view's tag. A click on the call icon places a call at once through the fragment. A long
 * click on the icon opens the call type selector instead. A long click on the name line offers
 * copying the number.
 */
package com.jalreto.mcclient.calllog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalreto.mcclient.contacts.ContactsHandler;
import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.List;

@SuppressWarnings("cast")
final class CallHistoryAdapter extends ArrayAdapter<CallLogEntry> implements
        View.OnClickListener, View.OnLongClickListener {

    /** Reference to parent fragment */
    final CallHistoryFragment fragment;

    /** Default layout ID */
    int itemLayout = R.layout.recent_calls_list_item;

    /** Reference to context */
    Context context;

    /**
     * The layout passed to super is not what builds the rows: getView inflates itemLayout itself,
     * which starts out as the same layout.
     */
    public CallHistoryAdapter(final CallHistoryFragment fragmentParam, final Context contextParam) {
        super(contextParam, R.layout.recent_calls_list_item);

        fragment = fragmentParam;
        context = contextParam;
    }

    /**
     * Formats the specified timestamp: a relative time span within the last day, otherwise the
     * time of day.
     */
    private static CharSequence formatCallTime(final long date) {
        CharSequence ret;

        final long now = System.currentTimeMillis();
        // The test is <=, so a call exactly 24 hours old still gets a relative span. A future
        // timestamp gives a negative difference and also takes this branch. Older calls show only
        // the time of day with no date, e.g. "18:09" when the device uses 24-hour format.
        if (now - date <= DateUtils.DAY_IN_MILLIS) {
            /* Return a relative time span */
            ret = DateUtils.getRelativeTimeSpanString(date, now, DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE);
        }
        else {
            /* Get time format */
            final boolean is24Hour = DateFormat.is24HourFormat(CallHistoryFragment.instance
                    .getActivity());

            /* Time of day (e.g. "6:09pm") */
            ret = new SimpleDateFormat(is24Hour ? "H:mm" : "h:mmaa").format(date);
        }

        return ret;
    }

    /**
     * Computes a nicely formatted relative time span from the specified timestamp.
     */
    @SuppressWarnings("deprecation")
    private static CharSequence formatRelativeTime(final long date) {
        // MINUTE_IN_MILLIS is the smallest unit reported, so spans are never given in seconds.
        return DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    /**
     * Adds a list of <code>CallLogEntry</code>s to the adapter.
     * 
     * @param items the items to append
     */
    public final void addItems(final List items) {
        // The list is raw, so each element must be a CallLogEntry or toArray throws
        // ArrayStoreException. An empty list adds nothing.
        final CallLogEntry[] historyItems = (CallLogEntry[]) items.toArray(//
                new CallLogEntry[items.size()]);

        for (final CallLogEntry item : historyItems) {
            // Each add notifies the list of a change while notifyOnChange is on, as it is by
            // default.
            add(item);
        }
    }

    @Override
    public final View getView(final int position, final View convert, final ViewGroup parent) {
        View view;

        /* Get existing view or create new call item view */
        CallItemHolder holder;
        // A recycled view already carries its holder as its tag, so the inflation and findViewById
        // calls run only once per row view.
        if (convert == null) {

            /* Inflate XML layout */
            final LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(itemLayout, null, true);

            /* Set holder elements */
            holder = new CallItemHolder();
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.label = (TextView) view.findViewById(R.id.label);
            holder.number = (TextView) view.findViewById(R.id.number);
            holder.line1 = (TextView) view.findViewById(R.id.line1);
            holder.callTypeIcon = (ImageView) view.findViewById(R.id.call_type_icon);

            /* Set call button */
            holder.callIcon = view.findViewById(R.id.call_icon);

            /* Place a call on click and long click of the call button */
            holder.callIcon.setOnClickListener(this);
            // These listeners stay on the view when it is recycled; since this one adapter serves
            // every row, the tapped entry is found through the view's tag, not through the
            // position.
            holder.callIcon.setOnLongClickListener(this);

            /* Allow long click */
            holder.line1.setOnLongClickListener(this);

            /* Set (reusable) holder as tag */
            view.setTag(holder);
        }
        else {
            /* Do not inflate XML, use existing view */
            view = convert;
            holder = (CallItemHolder) view.getTag();
        }

        /* Get item */
        final CallLogEntry item = getItem(position);
        // Tags are set again on every bind because a recycled row may now show a different entry,
        // and onClick and onLongClick read the entry from these tags.
        holder.callIcon.setTag(item);
        holder.line1.setTag(item); // allow long click on number too

        /* Adjust date */
        holder.date.setText(DateUtils.getRelativeTimeSpanString(item.date,
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE));

        /* Update name */
        if (AppUtils.isNotEmpty(item.name)) {
            // A named entry shows the name on line1, with the phone type label and the formatted
            // number on the lines below.
            holder.line1.setText(item.name);
            holder.label.setText(ContactsHandler.selectSequence(item.phoneType,
                    fragment.phoneTypeLabels));
            holder.number.setText(PhoneNumberUtils.formatNumber(item.number));

            /* Layout */
            holder.line1.setGravity(Gravity.TOP);
            // A custom phone type hides the label row, while every other type shows it.
            if (item.phoneType != Phone.TYPE_CUSTOM) {
                holder.label.setVisibility(View.VISIBLE);
            }
            else {
                holder.label.setVisibility(View.GONE);
            }
            holder.number.setVisibility(View.VISIBLE);
        }
        else {
            // Without a name, the formatted number moves to line1 and is centered vertically
            // because the label and number rows are hidden.
            holder.line1.setText(PhoneNumberUtils.formatNumber(item.number));

            /* Layout */
            holder.line1.setGravity(Gravity.CENTER_VERTICAL);
            holder.label.setVisibility(View.GONE);
            holder.number.setVisibility(View.GONE);
        }

        /* Update call type */
        switch (item.callType) {
        case CallLog.Calls.INCOMING_TYPE:
            holder.callTypeIcon.setImageResource(R.drawable.ic_call_incoming_holo_dark);
            break;
        case CallLog.Calls.OUTGOING_TYPE:
            holder.callTypeIcon.setImageResource(R.drawable.ic_call_outgoing_holo_dark);
            break;
        case CallLog.Calls.MISSED_TYPE:
            holder.callTypeIcon.setImageResource(R.drawable.ic_call_missed_holo_dark);
            break;
        }

        /* Update typeface */
        if (item.unread) {
            // Both branches set the typeface, so a recycled row never keeps bold text from an
            // unread entry it showed before.
            holder.line1.setTypeface(null, Typeface.BOLD);
            holder.number.setTypeface(null, Typeface.BOLD);
        }
        else {
            holder.line1.setTypeface(null, Typeface.NORMAL);
            holder.number.setTypeface(null, Typeface.NORMAL);
        }

        return view;
    }

    @SuppressWarnings("all")
    @Override
    public final void onClick(final View v) {
        /* Check call button */
        switch (v.getId()) {
        // dtmf is false here, so placeCall dials directly and finishes the dialer activity if that
        // is the host.
        case R.id.call_icon: {
            /* Place call */
            fragment.placeCall(((CallLogEntry) v.getTag()).number, false);

            break;
        }
        default:
            break;
        }
    }

    @SuppressWarnings("all")
    @Override
    public final boolean onLongClick(final View v) {
        // ret stays false for line1 and for any other view. Only the call icon returns the result
        // of placeCall.
        boolean ret = false;

        /* Check call button */
        switch (v.getId()) {
        case R.id.call_icon: {
            /* Place call */
            ret = fragment.placeCall(((CallLogEntry) v.getTag()).number, true);

            break;
        }

        case R.id.line1: {
            /* Build dialog */
            final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            // The dialog has a single entry. CopyNumberListener gets the long-clicked view, whose
            // tag holds the entry set in getView.
            final String[] elements = new String[] { fragment.getActivity().getString(
                    R.string.copy_to_clipboard) };
            builder.setItems(elements, new CopyNumberListener(this, v));

            /* Create and display dialog */
            final AlertDialog dialog = builder.create();
            dialog.show();

            break;
        }

        default:
            break;
        }

        return ret;
    }

}
