/*
 * Lists presence labels for a DialerFragment, each shown with an icon chosen from its row
 * position.
 */
package com.jalreto.mcclient.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalreto.mcclient.events.PresenceIcons;
import com.jalreto.mcclient.events.PresenceMapper;
import com.jalreto.mcclient.gui.R;
import com.jalreto.util.AppUtils;

final class PresenceListAdapter extends ArrayAdapter {
    final DialerFragment fragment;

    PresenceListAdapter(DialerFragment dialerfragment, Context context, String[] items) {
        // The superclass gets the layout and text view id, but getView below rebinds both the text
        // and the icon itself.
        super(context, R.layout.list_item_icon, R.id.listItem, items);
        fragment = dialerfragment;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The inflater comes from the fragment's activity, so rows can only be built while the
            // fragment is attached.
            LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_icon, null);
            // In a light theme the row background is set to color 0, which is fully transparent.
            if (AppUtils.isLightTheme())
                convertView.setBackgroundColor(0);
        }
        ((TextView) (TextView) convertView.findViewById(R.id.listItem)).setText((CharSequence) getItem(position));
        // the item position doubles as the presence state shown by the icon
        ((ImageView) (ImageView) convertView.findViewById(R.id.listItemPresence)).setImageResource(PresenceIcons.getIconForState(PresenceMapper.toSipState(position)));
        return convertView;
    }
}
