/*
 * Drives a fragment pager and a drawer list from one set of entries, so choosing a drawer row
 * shows its page and settling on a page checks its row. Page entries live in listAdapter, whose
 * positions are the page positions; intent rows, clickable rows, switch rows and section headers
 * are inflated here and attached as list footers, so they sit after the pages. Fragments are
 * created lazily by getItem and cached by position. selectItem, onPageSelected and removeItemByTag
 * route through updateFragmentState, which deactivates the previously selected TabFragment and
 * activates the new one.
 */
package com.jalreto.mcclient.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalreto.util.AppUtils;

import java.util.ArrayList;

final public class NavigationDrawerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener,
        AdapterView.OnItemClickListener
{
    /**
     * Package-visible so DrawerItemAdapter and DrawerItemClickListener can inflate rows and start
     * intents through it.
     */
    final SherlockFragmentActivity activity;
    /**
     * Package-visible so CloseDrawerTask can close the drawers.
     */
    final DrawerLayout drawerLayout;
    private final SuspendableViewPager viewPager;
    private final ListView drawerList;
    /**
     * Holds only page items; its size is the page count and its positions are the page positions.
     */
    private final DrawerItemAdapter listAdapter;
    private final DrawerToggle drawerToggle;
    /**
     * Every entry added here, pages and footer rows alike, but not headers; findItem searches only
     * this list.
     */
    private final ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
    /**
     * Fragment cache keyed by page position; removeItemByTag shifts the keys down to match the new
     * positions.
     */
    private final SparseArray fragments = new SparseArray();
    private final ActionBar actionBar;

    /**
     * Last page chosen through selectItem, onItemClick, onPageSelected or removeItemByTag;
     * getCurrentTag reads it.
     */
    private int currentIndex = 0;
    /**
     * The position of the active page; -1 means nothing is active yet.
     */
    private int selectedPosition = -1;

    /**
     * Registers itself as the pager's adapter before listAdapter exists, which is why getCount
     * guards against a null listAdapter.
     */
    public NavigationDrawerAdapter(SherlockFragmentActivity activity, SuspendableViewPager viewPager, DrawerLayout drawerLayout, ListView drawerList)
    {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.actionBar = activity.getSupportActionBar();
        this.viewPager = viewPager;
        this.viewPager.setAdapter(this);
        this.viewPager.setOnPageChangeListener(this);

        this.drawerLayout = drawerLayout;
        this.drawerList = drawerList;
        this.listAdapter = new DrawerItemAdapter(this, this.activity);
        this.drawerList.setAdapter(this.listAdapter);
        this.drawerList.setOnItemClickListener(this);
        this.drawerToggle = new DrawerToggle(this, this.activity, this.drawerLayout);
        this.drawerLayout.setDrawerListener(this.drawerToggle);

        this.actionBar.setDisplayHomeAsUpEnabled(true);
        this.actionBar.setHomeButtonEnabled(true);

        if (AppUtils.shouldHideTitle())
            this.actionBar.setDisplayShowTitleEnabled(false);

        // Brings the toggle's indicator in line with the drawer's present open or closed state.
        this.drawerToggle.syncState();
    }

    /**
     * Syncs the drawer toggle indicator with the drawer state.
     */
    public final void syncDrawerToggle()
    {
        drawerToggle.syncState();
    }

    /**
     * Moves the active mark from selectedPosition to position; getItem returns null outside the
     * page range, so -1 on either side skips that half. E.g. with page 2 selected and position 0,
     * page 2 is deactivated, page 0 activated and selectedPosition becomes 0. Fragments may be
     * instantiated here, since getItem creates them on first use.
     */
    private void updateFragmentState(int position)
    {
        // A repeat call for the same page returns at once, so onActivated is not run twice for one
        // selection.
        if (position == this.selectedPosition)
            return;

        // DeActivate previous activated fragment
        Fragment previousFragment = this.getItem(this.selectedPosition);

        if (previousFragment != null && previousFragment instanceof TabFragment)
            ((TabFragment)previousFragment).deactivate();

        // Activate current fragment
        Fragment currentFragment = this.getItem(position);
        if (currentFragment != null && currentFragment instanceof TabFragment)
            ((TabFragment)currentFragment).activate();

        this.selectedPosition = position;
    }

    /**
     * Adds a non-page footer row that starts intent when clicked; a null item or intent adds
     * nothing.
     */
    private void addItemWithIntent(DrawerItem item, Intent intent)
    {
        if (item == null || intent == null)
            return;

        // The header is added first so it sits above the row in footer order.
        addHeader(item.headerText);

        // Only items gets the entry, not listAdapter, so the page count does not change.
        items.add(item);

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.drawer_list_item, null);
        ((TextView)itemView.findViewById(android.R.id.text1)).setText(item.titleRes);
        ImageView imgView = (ImageView)itemView.findViewById(R.id.drawer_icon);
        // An icon resource of 0 or less hides the icon view instead of showing an empty image.
        if (item.iconRes > 0)
        {
            imgView.setImageResource(item.iconRes);
            imgView.setVisibility(View.VISIBLE);
        }
        else
            imgView.setVisibility(View.GONE);

        // show counter if necessary
        if (item.counter > 0)
        {
            ((TextView)itemView.findViewById(R.id.drawer_counter_txt)).setText(item.counter + "");
            itemView.findViewById(R.id.drawer_counter).setVisibility(View.VISIBLE);
        }
        else
            itemView.findViewById(R.id.drawer_counter).setVisibility(View.GONE);

        itemView.setOnClickListener(new DrawerItemClickListener(this, intent));

        drawerList.addFooterView(itemView);
        drawerList.setAdapter(listAdapter);
    }

    /**
     * Only items with a fragment class become pages; they are appended to listAdapter, so a new
     * page's position equals the page count before the call, e.g. the fourth page gets position 3.
     */
    public void addItem(DrawerItem item)
    {
        if (item == null || item.fragmentClass == null)
            return;

        listAdapter.add(item);
        items.add(item);

        notifyDataSetChanged();
    }

    /**
     * Unknown tags are ignored; removal goes through removeItemView, which drops the entry from
     * items and its view from the footers.
     */
    public void removeItem(String tag)
    {
        DrawerItem item = findItem(tag);

        if (item != null)
        {
            removeItemView(item);
        }
    }

    private void setSwitchState(DrawerItem item, boolean checked)
    {
        if (item == null)
            return;

        DrawerItem current = findItem(item.tag);
        if (current == null)
            return;

        CompoundButton switchWidget = (CompoundButton)current.view.findViewById(R.id.drawer_switch);
        switchWidget.setChecked(checked);
        switchWidget.setOnCheckedChangeListener(item.checkedListener);
        notifyDataSetChanged();
    }

    /**
     * Needs a row already bound by bindSwitchItem; tags with no entry or no view are ignored.
     */
    public void setSwitchChecked(String tag, boolean checked)
    {
        DrawerItem item = findItem(tag);

        if (item == null || item.view == null)
            return;

        CompoundButton switchWidget = (CompoundButton)item.view.findViewById(R.id.drawer_switch);
        // The listener is detached while the state is set, so a change made from code does not
        // reach it, then attached again.
        switchWidget.setOnCheckedChangeListener(null);
        switchWidget.setChecked(checked);
        switchWidget.setOnCheckedChangeListener(item.checkedListener);
        notifyDataSetChanged();
    }

    /**
     * Builds or refreshes a clickable footer row; items without a click listener are ignored.
     */
    private void showItem(DrawerItem item)
    {
        if (item == null || item.clickListener == null)
            return;

        View itemView = null;

        DrawerItem current = findItem(item.tag);

        // An existing row with this tag is reused and rebound from the passed item, while items
        // keeps the earlier entry.
        if (current != null && current.view != null)
        {
            itemView = current.view;
        }
        else
        {
            addHeader(item.headerText);

            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.drawer_list_item, null);

            item.view = itemView;

            items.add(item);
        }

        ((TextView)itemView.findViewById(android.R.id.text1)).setText(item.titleRes);

        ImageView imgView = (ImageView)itemView.findViewById(R.id.drawer_icon);
        if (item.iconRes > 0)
        {
            imgView.setImageResource(item.iconRes);
            imgView.setVisibility(View.VISIBLE);
        }
        else
            imgView.setVisibility(View.GONE);

        // show counter if necessary
        if (item.counter > 0)
        {
            ((TextView)itemView.findViewById(R.id.drawer_counter_txt)).setText(item.counter + "");
            itemView.findViewById(R.id.drawer_counter).setVisibility(View.VISIBLE);
        }
        else
            itemView.findViewById(R.id.drawer_counter).setVisibility(View.GONE);

        itemView.setOnClickListener(item.clickListener);

        // Only a freshly inflated row is attached; a reused row is already in the list.
        if (current == null || current.view == null)
        {
            drawerList.addFooterView(itemView);
            drawerList.setAdapter(listAdapter);
        }
    }

    /**
     * Rebinds the stored switch item onto its own row, applying its title, icon, state and
     * listener again.
     */
    private void refreshItem(String tag)
    {
        DrawerItem item = findItem(tag);
        if (item == null || item.view == null)
            return;

        bindSwitchItem(item);
    }

    /**
     * Only entries with a bound view are affected; unknown tags do nothing.
     */
    public void setSwitchEnabled(String tag, boolean enabled)
    {
        DrawerItem item = findItem(tag);
        if (item == null || item.view == null)
            return;

        CompoundButton switchWidget = (CompoundButton)item.view.findViewById(R.id.drawer_switch);
        switchWidget.setEnabled(enabled);
        notifyDataSetChanged();
    }

    /**
     * Builds or rebinds a switch row; items without a checked listener are skipped, so only switch
     * items pass. The checked state is applied before the listener is attached, so binding does
     * not fire it. The Switch class is only touched on ICE_CREAM_SANDWICH or later.
     */
    @SuppressLint("NewApi")
    public void bindSwitchItem(DrawerItem item)
    {
        if (item == null || item.checkedListener == null)
            return;

        View itemView = null;

        DrawerItem current = findItem(item.tag);

        if (current != null && current.view != null)
        {
            itemView = current.view;
            // The row now belongs to the new item; its old listener must not see the new state.
            item.view = itemView;
            // The new item takes the old entry's index in items, so later lookups by this tag find
            // the new item.
            items.set(items.indexOf(current), item);
            ((CompoundButton)itemView.findViewById(R.id.drawer_switch)).setOnCheckedChangeListener(null);
        }
        else
        {
            addHeader(item.headerText);

            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = inflater.inflate(R.layout.drawer_list_item, null);

            item.view = itemView;

            items.add(item);
        }

        ((TextView)itemView.findViewById(android.R.id.text1)).setText(item.titleRes);

        ImageView iconImageView = (ImageView)itemView.findViewById(R.id.drawer_icon);
        if (item.iconRes > 0)
        {
            iconImageView.setImageResource(item.iconRes);
            iconImageView.setVisibility(View.VISIBLE);
        }
        else
            iconImageView.setVisibility(View.GONE);

        // turn it into a switch
        itemView.findViewById(R.id.drawer_counter).setVisibility(View.GONE);
        CompoundButton switchWidget = (CompoundButton)itemView.findViewById(R.id.drawer_switch);
        switchWidget.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            Switch mSwitch = (Switch)switchWidget;
            // If either label is longer than five characters, both are replaced; e.g. a
            // 7-character on label gives " On " and " Off ".
            if (mSwitch.getTextOn().length() > 5 || mSwitch.getTextOff().length() > 5)
            {
                mSwitch.setTextOn(" On ");
                mSwitch.setTextOff(" Off ");
            }
        }

        // set the state
        switchWidget.setChecked(item.checked);

        // set the listener
        switchWidget.setOnCheckedChangeListener(item.checkedListener);

        // A new row is attached as a footer; a rebound row stays where it already is.
        if (current == null || current.view == null)
        {
            drawerList.addFooterView(itemView);
            drawerList.setAdapter(listAdapter);
        }

        notifyDataSetChanged();
    }

    /**
     * Adds an upper-cased section header as a footer; null or empty titles add nothing. Headers
     * are not kept in items, so removeItemView leaves them in the list.
     */
    private void addHeader(String headerTitle)
    {
        if (!AppUtils.isNotEmpty(headerTitle))
            return;

        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.list_item_header, null);
        ((TextView)itemView.findViewById(android.R.id.text1)).setText(headerTitle.toUpperCase());
        drawerList.addFooterView(itemView);
    }

    /**
     * Searches listAdapter only, so footer rows can never be selected here.
     */
    public void selectItem(String tag)
    {
        // Falls back to page 0 when no page has this tag.
        int idx = 0;
        for (int i = 0; i < listAdapter.getCount(); i++)
        {
            DrawerItem itm = (DrawerItem)listAdapter.getItem(i);
            if (itm.tag.equals(tag))
            {
                idx = i;
                break;
            }
        }
        // Fragment state is updated before the pager moves, so the updateFragmentState call in the
        // onPageSelected that follows finds the same position and returns at once.
        updateFragmentState(idx);
        currentIndex = idx;
        viewPager.setCurrentItem(idx);
    }

    /**
     * True only when the selected page is a TabFragment and the static TabFragment.isCheckable
     * returns true; with no selection, getItem returns null and the result is false.
     */
    private boolean isCurrentCheckable()
    {
        Fragment fragment = this.getItem(this.selectedPosition);
        if (fragment != null && fragment instanceof TabFragment)
        {
            return TabFragment.isCheckable();
        }

        return false;
    }

    /**
     * Handles only the home action, toggling the drawer and returning true; any other item returns
     * false so the caller can handle it.
     */
    public boolean handleHomeItem(MenuItem item)
    {
        if (item.getItemId() != android.R.id.home)
            return false;

        if (isDrawerOpen())
            drawerLayout.closeDrawers();
        else
            drawerLayout.openDrawer(drawerList);

        return true;
    }

    /**
     * Drops the item from items and its view from the list footers; a null item does nothing.
     */
    public void removeItemView(DrawerItem item)
    {
        if (item == null)
            return;
        items.remove(item);
        drawerList.removeFooterView(item.view);
        notifyDataSetChanged();
    }

    public void closeDrawer()
    {
        drawerLayout.closeDrawers();
    }

    /**
     * Linear scan for the first entry with an equal tag; a null tag never matches, since each
     * stored tag is non-empty and equals(null) is false.
     */
    private DrawerItem findItem(String tag)
    {
        for (DrawerItem i : items)
        {
            if (i.tag.equals(tag))
                return i;
        }

        return null;
    }

    private void openDrawer()
    {
        drawerLayout.openDrawer(drawerList);
    }

    public boolean isDrawerOpen()
    {
        return drawerLayout.isDrawerOpen(drawerList);
    }

    private Fragment getCurrentFragment()
    {
        return this.getItem(viewPager.getCurrentItem());
    }

    /**
     * getCurrentFocus returns null when no view has focus; the NullPointerException that follows
     * is caught, so nothing happens.
     */
    private void hideKeyboard()
    {
        try
        {
            final InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        // if something barfed then just do nothing
        catch (NullPointerException ignored)
        {
        }
    }

    public void setSwipeEnabled(boolean enabled)
    {
        // enabled is inverted for setSwipeDisabled, and false locks the drawer closed.
        viewPager.setSwipeDisabled(!enabled);
        if (!enabled)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        else
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public int getCount()
    {
        // listAdapter is still null while the constructor hands this adapter to the pager, so the
        // count reads 0 at that point.
        return listAdapter == null ? 0 : listAdapter.getCount();
    }

    /**
     * Returns null for positions outside 0 to getCount()-1, including the -1 of no selection;
     * otherwise it returns the cached fragment, or instantiates the item's fragment class without
     * arguments and caches it under that position.
     */
    @Override
    public Fragment getItem(int position)
    {
        if (position < 0 || position >= getCount())
            return null;

        Fragment fragment = null;

        if (fragments.get(position) != null)
            fragment = (Fragment)fragments.get(position);
        else
        {
            DrawerItem item = (DrawerItem)listAdapter.getItem(position);
            fragment = Fragment.instantiate(activity, item.fragmentClass.getName(), null);
            fragments.put(position, fragment);
        }

        return fragment;
    }

    private void refreshList()
    {
        listAdapter.notifyDataSetChanged();
    }

    public String getCurrentTag()
    {
        // currentIndex is a page position.
        return ((DrawerItem)listAdapter.getItem(currentIndex)).tag;
    }

    /**
     * Refreshes the pager and the drawer list together so both show the same entries.
     */
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the page with this tag from items, listAdapter and the fragment cache, then
     * reselects page 0; unknown tags do nothing.
     */
    public void removeItemByTag(String tag)
    {
        // Page positions follow listAdapter (items also holds the switch rows).
        for (int i = 0; i < listAdapter.getCount(); i++)
        {
            DrawerItem item = (DrawerItem)listAdapter.getItem(i);
            if (item.tag.equals(tag))
            {
                // The removed page is deactivated first; passing -1 leaves no page selected.
                if (i == this.selectedPosition)
                    updateFragmentState(-1);
                items.remove(item);
                listAdapter.remove(item);
                fragments.remove(i);

                // Shifts cached fragments down one key. With pages 0-3 and page 1 removed,
                // getCount() is now 3, so j runs from 2 to 3: key 2 moves to 1 and key 3 moves to
                // 2.
                for (int j = i + 1; j <= this.getCount(); j++)
                {
                    fragments.put(j - 1, fragments.get(j));
                    fragments.remove(j);
                }

                // After a removal the first page is selected and activated again.
                currentIndex = 0;
                drawerList.setItemChecked(currentIndex, true);
                updateFragmentState(currentIndex);
                viewPager.setCurrentItem(currentIndex);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Rows at or past the page count are footer rows, so the pager stays where it is; the drawer
     * closes 100 ms after any click.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int idx, long id)
    {
        if (idx < listAdapter.getCount())
        {
            currentIndex = idx;
            viewPager.setCurrentItem(idx);
        }

        drawerLayout.postDelayed(new CloseDrawerTask(this), 100);
    }

    /**
     * Runs for swipes and for setCurrentItem calls; it checks the matching drawer row and moves
     * the active mark.
     */
    public void onPageSelected(int idx)
    {
        currentIndex = idx;
        drawerList.setItemChecked(idx, true);

        updateFragmentState(idx);
    }

    public void onPageScrollStateChanged(int state)
    {
        // hide the keyboard once paging has settled
        if (state == ViewPager.SCROLL_STATE_IDLE)
            hideKeyboard();
    }

    /**
     * Nothing to do while scrolling; present for the listener interface.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }
}
