/*
 * Click handler for intent rows in the drawer; each click starts the stored intent from the
 * adapter's activity.
 */
package com.jalreto.mcclient.gui;

import android.content.Intent;
import android.view.View;

final class DrawerItemClickListener implements View.OnClickListener
{
    final NavigationDrawerAdapter adapter;
    final Intent intent;

    DrawerItemClickListener(NavigationDrawerAdapter adapter, Intent intent)
    {
        this.adapter = adapter;
        this.intent = intent;
    }

    @Override
    public final void onClick(View v)
    {
        adapter.activity.startActivity(intent);
    }
}
