/*
 * Runnable that closes every open drawer of the adapter's drawer layout; onItemClick posts it with
 * a 100 ms delay.
 */
package com.jalreto.mcclient.gui;

final class CloseDrawerTask implements Runnable
{
    final NavigationDrawerAdapter adapter;

    CloseDrawerTask(NavigationDrawerAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public final void run()
    {
        adapter.drawerLayout.closeDrawers();
    }
}
