/*
 * List adapter that draws the page rows of the drawer from DrawerItems. Each row shows the item's
 * title, its icon and, when the counter is above zero, a counter badge; recycled row views are
 * reused when the list offers one.
 */
package com.jalreto.mcclient.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;


final class DrawerItemAdapter extends ArrayAdapter
{
    final NavigationDrawerAdapter adapter;

    public DrawerItemAdapter(NavigationDrawerAdapter adapter, Context context)
    {
        super(context, R.layout.drawer_list_item);
        this.adapter = adapter;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parentView)
    {
        // Only a missing recycled view is inflated; a reused view is rebound in full below, so no
        // state from its previous item is left behind.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) adapter.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.drawer_list_item, null);
        }

        // Only addItem fills this adapter, so every entry here is a page item.
        DrawerItem item = (DrawerItem)getItem(position);

        ((TextView)convertView.findViewById(android.R.id.text1)).setText(item.titleRes);
        ((ImageView)convertView.findViewById(R.id.drawer_icon)).setImageResource(item.iconRes);

        // show counter if necessary
        if (item.counter > 0)
        {
            ((TextView)convertView.findViewById(R.id.drawer_counter_txt)).setText(item.counter + "");
            // The badge is shown or hidden on every bind, because a recycled view may still show a
            // badge from another item.
            convertView.findViewById(R.id.drawer_counter).setVisibility(View.VISIBLE);
        }
        else
            convertView.findViewById(R.id.drawer_counter).setVisibility(View.GONE);

        return convertView;
    }
}
