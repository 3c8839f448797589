/*
 * Supplies the rows for a list of presence states in IMSettings, each row showing the item text
 * next to a presence icon.
 */
package com.jalreto.mcclient.gui.settings;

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

final class PresenceListAdapter extends ArrayAdapter {

    final IMSettings settings;

    PresenceListAdapter(IMSettings settings, Context context, String[] items) {
        super(context, R.layout.list_item_icon, R.id.listItem, items);
        this.settings = settings;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View row;
        // Recycled rows are reused as they are, and only new rows are inflated, with a null parent
        // so that no layout params from the list are applied.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)settings.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.list_item_icon, null);
        } else {
            row = convertView;
        }
        TextView label = (TextView)row.findViewById(R.id.listItem);
        label.setText((CharSequence)getItem(position));

        ImageView icon = (ImageView)row.findViewById(R.id.listItemPresence);
        // The icon is chosen by row position, not by the item text. The position is mapped to a
        // SIP presence state, so the items array must be in the same order as PresenceMapper's
        // states.
        icon.setImageResource(PresenceIcons.getIconForState(PresenceMapper.toSipState(position)));

        return row;
    }
}
