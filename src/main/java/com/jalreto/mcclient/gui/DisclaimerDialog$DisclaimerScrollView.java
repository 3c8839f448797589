package com.jalreto.mcclient.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class DisclaimerDialog$DisclaimerScrollView extends ScrollView {
	
	EulaScrollListener bottomListener;

	public DisclaimerDialog$DisclaimerScrollView(Context context) {
		super(context);
	}

	public DisclaimerDialog$DisclaimerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisclaimerDialog$DisclaimerScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private EulaScrollListener getBottomListener()
	{
		return bottomListener;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		View view = this.getChildAt(this.getChildCount()-1);
		int diff = (view.getBottom() - (this.getHeight() + this.getScrollY()));
		
		if(diff == 0 && bottomListener != null)
			bottomListener.onBottomReached();
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	public void setOnBottomReachedListener(EulaScrollListener eulascrolllistener)
	{
		bottomListener = eulascrolllistener;
	}
}
