/*
 * When swipeDisabled is set, both touch methods return false before ViewPager sees the event. No
 * drag starts and the children get all touches, while page changes made in code still work.
 */
package com.jalreto.mcclient.gui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by swipe can be switched off (while the favourites are edited); pages
 * can still be selected from the drawer.
 */
public class SuspendableViewPager extends ViewPager {

	private boolean swipeDisabled = false;

	public SuspendableViewPager(Context context) {
		super(context);
	}

	public SuspendableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeDisabled(boolean disabled) {
		this.swipeDisabled = disabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// With swipe disabled, super is not called, so ViewPager does not track the gesture at
		// all.
		return !swipeDisabled && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return !swipeDisabled && super.onTouchEvent(event);
	}
}
