/*
 * Both touch entry points wrap the ViewPager call and turn an IllegalArgumentException or an
 * IndexOutOfBoundsException into false. False means the event is neither intercepted nor consumed.
 * Exceptions of any other type still pass through.
 */
package com.jalreto.mcclient.gui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that ignores the touch events it cannot handle: ViewPager throws on a pointer index
 * that is out of range (a stray multi-touch event), which would close the call screen.
 */
public class SafeViewPager extends ViewPager {

	public SafeViewPager(Context context) {
		super(context);
	}

	public SafeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			return super.onInterceptTouchEvent(event);
		}
		catch (IllegalArgumentException e) {
			// Returning false leaves the event to the children, as if the pager had not wanted it.
			return false;
		}
		catch (IndexOutOfBoundsException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			return super.onTouchEvent(event);
		}
		catch (IllegalArgumentException e) {
			// Returning false tells the framework this event was not consumed, so the crash is
			// avoided without the pager acting on it.
			return false;
		}
		catch (IndexOutOfBoundsException e) {
			return false;
		}
	}
}
