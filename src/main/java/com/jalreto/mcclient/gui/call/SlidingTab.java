/*
 * Two-handle slide control: the left handle is dragged right and the right handle left, and
 * dragging past a fraction of the view width calls CallFinisher.onCallAction with 1 or 2.
 * onInterceptTouchEvent starts a drag when a down event lands on either handle icon, hides the
 * other handle and records the threshold. onTouchEvent then moves the handle on each move event
 * and resets both handles on release, on cancel, or when the finger leaves the handle's height.
 * The two SlidingTabSide objects do the layout, which onLayout redoes only when changed is true,
 * so the reset paths call it directly with true.
 */
package com.jalreto.mcclient.gui.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalreto.mcclient.gui.R;

public class SlidingTab extends ViewGroup {
    private Vibrator vibrator;

    /**
     * Durations in milliseconds passed to Vibrator.vibrate, one for touching a handle and a
     * slightly longer one for a trigger.
     */
    private static final long TOUCH_VIBRATE_MS = 30;
    private static final long TRIGGER_VIBRATE_MS = 40;

    // Fraction of the total width the left tab has to be dragged past to trigger
    private static final float LEFT_THRESHOLD = (float) 2 / 3;
    /**
     * Makes sure each drag dispatches at most one trigger; it is cleared on down, up and cancel.
     */
    private boolean triggered = false;

    /**
     * True from a down event on a handle until a trigger or release; while true, every event is
     * intercepted and handled in onTouchEvent.
     */
    private boolean tracking;

    private final float density = getResources().getDisplayMetrics().density;

    private final SlidingTabSide leftTab = new SlidingTabSide(this, R.drawable.jog_tab_left_answer,
            R.drawable.jog_tab_bar_left_answer, R.drawable.jog_tab_target_green, R.drawable.ic_jog_dial_answer);

    private final SlidingTabSide rightTab = new SlidingTabSide(this, R.drawable.jog_tab_right_decline,
            R.drawable.jog_tab_bar_right_decline, R.drawable.jog_tab_target_red, R.drawable.ic_jog_dial_decline);

    // Tab currently being dragged
    private SlidingTabSide activeTab;

    // Listener notified when a tab is triggered
    public interface CallFinisher {
        /**
         * Called when a tab has been dragged past its threshold.
         * 
         * @param whichHandle
         *            1 for the left tab, 2 for the right tab.
         */

        void onCallAction(int whichHandle);
    }

    /**
     * Constructor used when this widget is created from a layout file.
     */
    public SlidingTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingTab(Context context) {
        this(context, null);
    }

    private void positionTab(float touchX) {

        final View handle = activeTab.iconView;
        final View content = activeTab.labelView;

        // Offsets the handle so its centre lands on the touch: with left 20, width 80 and touchX
        // 300 the offset is 240, giving left 260 and centre 300.
        int left = (int) touchX - handle.getLeft() - handle.getWidth() / 2;

        handle.offsetLeftAndRight(left);
        content.offsetLeftAndRight(left);

        invalidate();
    }

    private void dispatchTrigger(int whichHandle) {
        vibrate(TRIGGER_VIBRATE_MS);

        // The vibration happens even with no listener set.
        if (triggerListener != null) {
            triggerListener.onCallAction(whichHandle);
        }
    }

    private CallFinisher triggerListener;

    /**
     * Fraction of the view width chosen for the current drag: LEFT_THRESHOLD for the left handle,
     * one third for the right.
     */
    private float threshold;

    /**
     * The Vibrator service is looked up on first use and kept for later calls.
     */
    private synchronized void vibrate(long duration) {
        if (vibrator == null) {
            vibrator = (Vibrator) getContext().getSystemService(
                    Context.VIBRATOR_SERVICE);
        }
        vibrator.vibrate(duration);
    }

    @SuppressLint("WrongCall")
    private void resetView() {
        this.leftTab.reset();
        this.rightTab.reset();
        // Passing changed as true is required, because onLayout does nothing when it is false.
        onLayout(true, getLeft(), getTop(), getLeft() + getWidth(), getTop() + getHeight());
    }

    public final void clearTriggerListener() {
        // Later triggers still vibrate but notify nobody.
        triggerListener = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean result = false;

        final int action = event.getAction();

        final float x = event.getX();
        final float y = event.getY();

        // We intercept the touch if it's "inside" the left tab or right tab
        Rect r = new Rect();
        this.leftTab.iconView.getHitRect(r);
        final boolean leftHit = r.contains((int) x, (int) y);
        this.rightTab.iconView.getHitRect(r);
        final boolean rightHit = r.contains((int) x, (int) y);

        // Once tracking, any action is claimed, so the rest of the gesture goes to onTouchEvent;
        // only ACTION_DOWN changes state here.
        if (tracking || leftHit || rightHit) {
            switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Vibrate for the user
                tracking = true;
                triggered = false;
                vibrate(TOUCH_VIBRATE_MS);

                // When a touch falls inside both icons, the left handle wins.
                if (leftHit) {
                    activeTab = leftTab;
                    threshold = LEFT_THRESHOLD;
                    this.rightTab.hide();
                } else {
                    activeTab = rightTab;
                    // With a width of 900 the left handle fires past x 600 and the right handle
                    // below x 300.
                    threshold = 0.3333333F;
                    this.leftTab.hide();
                }

                // State value 1 is set on press here, and 2 on trigger in onTouchEvent.
                activeTab.setState(1);

                activeTab.showIndicator();
                break;
            }
            }

            result = true;
        }

        return result;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        if (changed) {

            // update leftTab params
            leftTab.layoutTabs(left, top, right, bottom, SlidingTabSide.ALIGN_LEFT);

            // update rightTab params
            rightTab.layoutTabs(left, top, right, bottom, SlidingTabSide.ALIGN_RIGHT);

            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is two and a half icon heights, for example 160 for a 64 pixel icon; width takes
        // the spec size whatever its mode.
        final int thisHeight = (int) (leftTab.getIconHeight() * 2.5);
        setMeasuredDimension(width, thisHeight);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (tracking) {
            final int action = event.getAction();

            final float x = event.getX();
            final float y = event.getY();

            View vwActive = activeTab.iconView;

            switch (action) {
            case MotionEvent.ACTION_MOVE:
                positionTab(x);

                // See if we've reached a trigger threshold
                final float touchTarget = threshold * this.getWidth();

                boolean thresholdReached;
                {
                    // Left handle moving right, right handle moving left
                    if (activeTab == leftTab) {
                        thresholdReached = x > touchTarget;
                    } else {
                        thresholdReached = x < touchTarget;
                    }
                }
                // Clearing tracking on trigger ends the drag, so later events of the gesture go to
                // the base class.
                if (!triggered && thresholdReached) {
                    triggered = true;

                    tracking = false;

                    activeTab.setState(2);

                    final int whichHandle = (activeTab == leftTab) ? 1 : 2;
                    dispatchTrigger(whichHandle);
                }

                // Inside the icon's vertical band the method returns here; outside it, the flow
                // falls through into the release branch and resets both handles, even right after
                // a trigger in the same event.
                if (y <= vwActive.getBottom() && y >= vwActive.getTop()) {
                    return tracking || super.onTouchEvent(event);
                }
                // Moved outside the tab: reset like on release

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                triggered = false;
                this.leftTab.reset();
                this.rightTab.reset();
                
                // Relaying out with changed as true puts both handles back at their aligned rest
                // positions.
                onLayout(true, getLeft(), getTop(), getLeft() + getWidth(), getTop() + getHeight());
                break;
            }

            return tracking || super.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Sets the resources of the left tab.
     */

    public void setLeftTabResources(int tabId, int tabBackgroundId,
            int targetId, int barTargetId) {
        this.leftTab.setResources(tabId, tabBackgroundId, targetId, barTargetId);
    }

    public void setRightTabResources(int tabId, int tabBackgroundId,
            int targetId, int barTargetId) {
        this.rightTab.setResources(tabId, tabBackgroundId, targetId, barTargetId);
    }

    public void setOnTriggerListener(CallFinisher listener) {
        triggerListener = listener;
    }

    public void setLeftHintText(int resId) {
        this.leftTab.setLabel(resId);
    }

    public void setRightHintText(int resId) {
        this.rightTab.setLabel(resId);
    }
}
