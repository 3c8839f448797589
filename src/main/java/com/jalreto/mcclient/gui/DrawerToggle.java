/*
 * Drawer toggle that ties the drawer layout to the action bar's home button. Its open and close
 * callbacks only pass through to the base class.
 */
package com.jalreto.mcclient.gui;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;


final class DrawerToggle extends ActionBarDrawerToggle
{
    final NavigationDrawerAdapter adapter;

    public DrawerToggle(NavigationDrawerAdapter adapter, Activity activity, DrawerLayout drawerLayout)
    {
        // Passes the drawer indicator drawable and the open and close description strings.
        super(activity, drawerLayout, R.drawable.ic_drawer_a, R.string.open_drawer, R.string.close_drawer);
        this.adapter = adapter;
    }

    @Override
    public final void onDrawerClosed(View view)
    {
        super.onDrawerClosed(view);
    }

    @Override
    public final void onDrawerOpened(View view)
    {
        super.onDrawerOpened(view);
    }
}
