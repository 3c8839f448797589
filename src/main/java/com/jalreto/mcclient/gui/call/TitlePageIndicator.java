/*
 * Subclasses the library indicator only to gate touch input with a flag that starts enabled and
 * that the call card switches through setSwipingEnabled.
 */
package com.jalreto.mcclient.gui.call;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager titles of the call card: ViewPagerIndicator's title indicator, whose swiping (dragging
 * the titles or tapping a neighbour's title to change the page) the card can switch off while the
 * call state allows only the call page.
 */
public class TitlePageIndicator extends com.viewpagerindicator.TitlePageIndicator {

    private boolean swipingEnabled = true;

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setSwipingEnabled(boolean enabled) {
        swipingEnabled = enabled;
    }

    /**
     * When swiping is disabled, returning true tells the view system the event was handled, so
     * nothing acts on it; when enabled, the superclass decides.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While swiping is off the touch is consumed, so the page does not change.
        return !swipingEnabled || super.onTouchEvent(ev);
    }
}
