/*
 * Draws a toggle button with its text hidden (painted transparent) and marks the checked state
 * with a coloured bar along the bottom edge, inside the padding. onSizeChanged caches the size
 * that onDraw uses to place the bar, and setChecked invalidates so the bar appears or vanishes at
 * once.
 */
package com.jalreto.mcclient.gui.call;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.jalreto.mcclient.gui.R;

public class CustomToggleButton extends ToggleButton {

    private Paint indicatorPaint;
    private int indicatorHeight;
    private int viewHeight;
    private int viewWidth;

    public CustomToggleButton(Context context) {
        super(context);
        initView();
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Called by every constructor, so the paint and the bar height are set before any draw.
     */
    private void initView() {
        // hide the text
        setTextColor(getResources().getColor(android.R.color.transparent));
        // get indicator height in pixel size
        indicatorHeight = getResources().getDimensionPixelSize(
                R.dimen.default_title_indicator_footer_indicator_height);
        // paint indicator
        indicatorPaint = new Paint();
        indicatorPaint.setColor(getResources()
                .getColor(R.color.toggle_btn_indicator_color));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a 100 px tall view with a 4 px bar and 10 px bottom padding gets the bar from
        // y=86 to y=96, spanning from the left padding to the width minus the right padding.
        if (isChecked()) {
            // draw the indicator line at the bottom
            canvas.drawRect(getPaddingLeft(),
                    viewHeight - indicatorHeight - getPaddingBottom(),
                    viewWidth - getPaddingRight(),
                    viewHeight - getPaddingBottom(),
                    indicatorPaint);       
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both stay 0 until the first layout, so a draw before then puts the bar above the view.
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }    
    
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Forces a redraw so onDraw adds or removes the bar for the new state.
        invalidate();
    }

}
