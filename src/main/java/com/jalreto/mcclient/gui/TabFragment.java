/*
 * Base for pages that NavigationDrawerAdapter marks active or inactive as the selection moves.
 * activate sets the flag and then calls the onActivated hook, which subclasses may override;
 * deactivate only clears the flag. isCheckable is static and returns false here.
 */
package com.jalreto.mcclient.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class TabFragment extends SherlockFragment
{
    private boolean active;

    private static void reset()
    {
        // base class does nothing
    }

    public static boolean isCheckable()
    {
        return false;
    }

    public void onActivated()
    {
        // do nothing
    }

    public final boolean isActive()
    {
        return active;
    }

    protected final void activate()
    {
        active = true;
        onActivated();
    }

    protected final void deactivate()
    {
        active = false;
    }

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
