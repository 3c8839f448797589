/*
 * Draws the rows of the call type selection dialog, one text per type name, with an icon chosen by
 * row position.
 */
package com.jalreto.mcclient.calllog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

final class CallTypeAdapter extends ArrayAdapter {

    final CallHistoryFragment fragment;

    CallTypeAdapter(final CallHistoryFragment fragmentParam, final Context context,
            final String[] objects) {
        // Passing R.id.listItem tells ArrayAdapter which TextView holds each name, and getView
        // fills it the same way.
        super(context, R.layout.list_item_icon, R.id.listItem, objects);

        fragment = fragmentParam;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) fragment.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_icon, null);

            // On tablets, each new row gets a transparent background.
            if (AppUtils.isTablet()) {
                view.setBackgroundColor(0);
            }
        }

        /* Set text */
        final TextView text = (TextView) view.findViewById(R.id.listItem);
        text.setText((CharSequence) getItem(position));

        /* Show correct icon */
        final ImageView icon = (ImageView) view.findViewById(R.id.listItemPresence);
        // The icon depends only on the row position, so the order of callTypeNames must match
        // these cases. Row 0 hides its icon but keeps its space, so the texts stay aligned.
        switch (position) {
        /* All calls */
        case 0:
            icon.setVisibility(View.INVISIBLE);
            break;
        /* Incoming calls */
        case 1:
            icon.setImageResource(R.drawable.ic_call_incoming_holo_dark);
            icon.setVisibility(View.VISIBLE);
            break;
        /* outgoing calls */
        case 2:
            icon.setImageResource(R.drawable.ic_call_outgoing_holo_dark);
            icon.setVisibility(View.VISIBLE);
            break;
        /* Missed calls */
        case 3:
            icon.setImageResource(R.drawable.ic_call_missed_holo_dark);
            icon.setVisibility(View.VISIBLE);
            break;
        }

        return view;
    }

}
