/*
 * Describes one drawer row in one of three kinds chosen by the constructor: a page backed by a
 * fragment class, a clickable row carrying a click listener, or a switch row carrying a checked
 * state and its listener. Every kind needs a non-empty tag, and the page kind also needs a class.
 * The counter and the header text can change after construction and are read when the row is
 * bound. The view field is filled in by NavigationDrawerAdapter when it inflates a footer row
 * itself, and later lookups by tag reuse that view.
 */
package com.jalreto.mcclient.gui;

import android.view.View;
import android.widget.CompoundButton;

import com.jalreto.util.AppUtils;

public final class DrawerItem
{
    /**
     * Key for lookups by tag; each constructor rejects an empty one, so lookups can call equals on
     * it without a null check.
     */
    final String tag;
    final Class fragmentClass;
    final int titleRes, iconRes;

    /**
     * Shown as a badge when above zero; zero or less hides the badge.
     */
    int counter;
    /**
     * When set, a section header with this text is added just above the row when the adapter first
     * attaches it.
     */
    String headerText;

    // click listener for clickable items, used by showItem
    final View.OnClickListener clickListener;

    // two special fields for switch list item
    final boolean checked;
    final CompoundButton.OnCheckedChangeListener checkedListener;

    // special item view field reserved for drawer adapter use
    View view;

    public DrawerItem(String tag, Class fragmentClass, int titleResource, int iconResource)
    {
        if (AppUtils.isEmpty(tag) || fragmentClass == null)
            throw new NullPointerException("A fragment tab needs a tag and a fragment");
        this.tag = tag;
        this.fragmentClass = fragmentClass;
        this.titleRes = titleResource;
        this.iconRes = iconResource;
        this.clickListener = null;
        this.checked = false;
        this.checkedListener = null;
    }

    private DrawerItem(String tag, int titleResource, int iconResource, View.OnClickListener clickListener)
    {
        if (AppUtils.isEmpty(tag))
            throw new NullPointerException("A tab needs a tag");
        this.tag = tag;
        this.fragmentClass = null;
        this.titleRes = titleResource;
        this.iconRes = iconResource;
        this.clickListener = clickListener;
        this.checked = false;
        this.checkedListener = null;
    }

    public DrawerItem(String tag, int titleResource, boolean checked, CompoundButton.OnCheckedChangeListener checkedListener)
    {
        if (AppUtils.isEmpty(tag))
            throw new NullPointerException("A tab needs a tag");
        this.tag = tag;
        this.fragmentClass = null;
        this.titleRes = titleResource;
        // Switch rows get no icon; the adapter hides the icon view for any resource of 0 or less.
        this.iconRes = 0;
        this.clickListener = null;
        this.checked = checked;
        this.checkedListener = checkedListener;
    }

    private void setCounter(int counter)
    {
        this.counter = counter;
    }

    public final void setHeaderText(String headerText)
    {
        // Null or empty text clears the header; any other text is stored upper-cased, so "tools"
        // becomes "TOOLS".
        if (AppUtils.isEmpty(headerText))
            this.headerText = null;
        else
            this.headerText = headerText.toUpperCase();
    }

    @Override
    public final String toString()
    {
        // Appends Object's default string, so two items with the same tag still print differently.
        return tag + " - " + super.toString();
    }
}
