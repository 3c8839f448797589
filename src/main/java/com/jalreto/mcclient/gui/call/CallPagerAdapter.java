/*
 * Supplies a ViewPager on the call screen with three pages: dialpad, call details and features.
 * Each page is inflated through the owning CallCard's inflater. instantiateItem builds a page only
 * when CallCard does not already hold one for that position, and getPageTitle maps the same
 * positions to CallCard string resources. Nothing is destroyed or saved, so pages added to the
 * pager stay in it and no pager state is kept across restores.
 */
package com.jalreto.mcclient.gui.call;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalreto.mcclient.gui.R;
import com.jalreto.mcclient.service.Logger;
import com.jalreto.util.AppUtils;

final class CallPagerAdapter extends PagerAdapter {

    final CallCard callCard;

    CallPagerAdapter(CallCard cc) {
        super();
        callCard = cc;
    }

    /**
     * The byte argument is ignored and only delegates to the other constructor.
     */
    CallPagerAdapter(CallCard cc, byte ignored) {
        this(cc);
    }

    /**
     * Does nothing, so a page scrolled out of range stays attached to the pager.
     */
    @Override
    public final void destroyItem(View container, int position, Object object) {
    }

    @Override
    public final void finishUpdate(View container) {
    }

    @Override
    public final int getCount() {
        AppUtils.trace();
        // Fixed page count, so the pager only asks instantiateItem for positions 0, 1 and 2.
        return 3;
    }

    @Override
    public final Object instantiateItem(View container, int position) {
        /**
         * Create the main view for the specified page position. Once this method returns the
         * container will be refreshed so that changes to page content are displayed.
         */
        View view = null;
        
        // A page already held by CallCard is returned as it is and skips the addView below, so
        // these branches never add the same view to the container twice.
        switch (position) {
        case 0:
            // this is the DialPad view
            {
                if (callCard.dialerPage != null) {
                    return callCard.dialerPage;
                }
                view = callCard.layoutInflater.inflate(R.layout.call_card_dialpad, null);
                // Stores the dialer on CallCard and passes it the CallCard through setupDialer
                // before the page is returned.
                callCard.dialer = (DTMFTwelveKeyDialer)view.findViewById(R.id.call_card_twelve_key_dialer);
                callCard.dialer.setupDialer(callCard);
                Logger.log("JalretoCallCard", "instantiateItem: call_card_dialpad");
            }
            break;
        case 1:
            // this is the Call view
            if (callCard.callPage != null) {
                return callCard.callPage;
            }
            view = callCard.layoutInflater.inflate(R.layout.call_card_main, null);
            Logger.log("JalretoCallCard", "instantiateItem: call_card_main");
            break;
        case 2:
            // this is the Features view
            if (callCard.featuresPage != null) {
                return callCard.featuresPage;
            }
            view = callCard.layoutInflater.inflate(R.layout.call_card_features, null);
            Logger.log("JalretoCallCard", "instantiateItem: call_card_features");
            break;
        default:
            break;
        }
        ((ViewPager)container).addView(view, 0);
        return view;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // A plain identity check is enough because instantiateItem returns the page view itself as
        // its key.
        return view == ((View)object);
    }

    @Override
    public final void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public final Parcelable saveState() {
        // Null means the adapter has no state of its own to save, which matches the empty
        // restoreState.
        return null;
    }

    @Override
    public final void startUpdate(View container) {
        // Called when a change in the shown pages is going to start being made.
    }

    @Override
    public final String getPageTitle(int position) {
        String title;
        // Titles follow the page order used in instantiateItem; any position without its own case
        // falls back to the call details title.
        switch(position){
        case 0:
            title = callCard.getString(R.string.menu_dialer);
            break;
        case 1:
            title = callCard.getString(R.string.call_card_menu_call_details);
            break;
        case 2:
            title = callCard.getString(R.string.tab_features);
            break;
        case 3:
            title = callCard.getString(R.string.call_card_menu_mic_volume);
            break;
        default:
            title = callCard.getString(R.string.call_card_menu_call_details);
            break;
        }
        return title;
    }
}
