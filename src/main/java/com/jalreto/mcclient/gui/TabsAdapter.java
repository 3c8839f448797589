/*
 * Keeps a TabHost and a ViewPager on the same position: picking a tab moves the pager, and
 * selecting a page picks the tab. Each tab has a TabInfo holding its tag, fragment class,
 * arguments and keyboard flag, and its index in tabs equals both its tab index and its page index.
 * getItem builds fragments from those entries. The keyboard is hidden on page selection unless the
 * tab asks to keep it. An optional extra listener is told about tab changes after the pager has
 * moved, and exceptions there are logged.
 */
package com.jalreto.mcclient.gui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalreto.util.AppUtils;

import java.util.ArrayList;

public final class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener
{
    private static final String TAG = "TabsAdapter";

    private final Context context;
    private final TabHost tabHost;
    private final ViewPager viewPager;
    private final ArrayList tabs;
    /**
     * Optional extra listener, called after the pager has followed a tab change.
     */
    private TabHost.OnTabChangeListener listener;

    private TabsAdapter(final SherlockFragmentActivity activity, final TabHost tabHost, final ViewPager viewPager)
    {
        super(activity.getSupportFragmentManager());
        this.tabs = new ArrayList();
        this.context = activity;
        this.tabHost = tabHost;
        this.viewPager = viewPager;
        this.tabHost.setOnTabChangedListener(this);
        this.viewPager.setAdapter(this);
        this.viewPager.setOnPageChangeListener(this);
    }

    public static void hideKeyboard()
    {
        try
        {
            final InputMethodManager inputMethodManager = (InputMethodManager)MCClient.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(MCClient.getInstance().getCurrentFocus().getWindowToken(), 0);
        }
        // if something barfed then just do nothing
        catch (NullPointerException ignored)
        {
        }
    }

    private void setListener(final TabHost.OnTabChangeListener onTabChangeListener)
    {
        this.listener = onTabChangeListener;
    }

    /**
     * Each tab gets a TabFactory content view, and its TabInfo is appended so the list index, tab
     * index and page index stay equal. This version passes Boolean.FALSE as TabInfo's last
     * argument.
     */
    private void addTab(final TabHost.TabSpec tabSpec, final Class fragmentClass, final Bundle bundle)
    {
        tabSpec.setContent(new TabFactory(this.context));
        final String tag = tabSpec.getTag();
        final TabInfo tabInfo = new TabInfo(tag, fragmentClass, bundle, Boolean.FALSE);
        tabs.add(tabInfo);
        tabHost.addTab(tabSpec);
        notifyDataSetChanged();
    }

    /**
     * This adds a customized Tab without auto hiding keyboard the click
     *
     * @param tabSpec
     * @param fragmentClass
     * @param bundle
     * @param hideKeyboard
     */
    private void addTab(final TabHost.TabSpec tabSpec, final Class fragmentClass, final Bundle bundle, final Boolean hideKeyboard)
    {
        tabSpec.setContent(new TabFactory(this.context));
        final String tag = tabSpec.getTag();
        final TabInfo tabInfo = new TabInfo(tag, fragmentClass, bundle, hideKeyboard);
        tabs.add(tabInfo);
        tabHost.addTab(tabSpec);
        notifyDataSetChanged();
    }

    /**
     * Removes the first TabInfo with this tag and the tab view at the same index, then shows tab
     * 0; unknown tags change nothing. The loop stops right after the removal, so the count taken
     * before the loop never reads past the shorter list.
     */
    private void removeTab(final String tabTag)
    {
        final TabWidget widget = tabHost.getTabWidget();
        final int count = this.tabs.size();

        for (int i = 0; i < count; i++)
        {
            final TabInfo tab = (TabInfo)this.tabs.get(i);

            if (!tab.tag.equals(tabTag))
                continue;

            this.tabs.remove(i);
            widget.removeView(widget.getChildTabViewAt(i));
            tabHost.setCurrentTab(0);
            notifyDataSetChanged();
            break;
        }
    }

    /**
     * Builds a fragment from the tab's class and arguments; position must lie within the tabs
     * list.
     */
    public final Fragment getItem(int position)
    {
        final TabInfo tab = (TabInfo)this.tabs.get(position);
        return Fragment.instantiate(this.context, tab.fragmentClass.getName(), tab.args);
    }

    public final int getCount()
    {
        return this.tabs.size();
    }

    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    public final void onPageSelected(int position)
    {
        final TabWidget widget = this.tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        // While the tab is switched, no view inside the tab widget can take focus; the old setting
        // is restored right after.
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);

        // give up the keyboard unless the selected tab asked to keep it
        final TabInfo tabInfo = (TabInfo)this.tabs.get(position);
        if (!tabInfo.keepKeyboard.booleanValue())
            hideKeyboard();
    }

    public final void onPageScrollStateChanged(int state)
    {
    }

    /**
     * The tab host's current index is used as the page index; when the change came from
     * onPageSelected, the pager is already on that page. Exceptions from moving the pager or from
     * the extra listener are logged, so one failure does not stop the other step.
     */
    public final void onTabChanged(String tabTag)
    {
        final int position = this.tabHost.getCurrentTab();
        try
        {
            this.viewPager.setCurrentItem(position);
        }
        catch (Exception e)
        {
            AppUtils.logException(TAG, e);
        }

        if (this.listener != null)
        {
            try
            {
                this.listener.onTabChanged(tabTag);
            }
            catch (Exception e)
            {
                AppUtils.logException(TAG, "Exception when invoking OnTabChangeListener callback: ", e);
            }
        }
    }
}
