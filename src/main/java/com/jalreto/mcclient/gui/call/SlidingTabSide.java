/*
 * Builds and positions one side of a sliding tab control: a background icon, a text label and a
 * hidden indicator image, all added to the given parent. layoutTabs places these views for a left
 * or right side and pushes the label outside the control's bounds. setState, showIndicator, hide
 * and reset switch between their pressed, active and visible looks. Positions are computed from
 * the drawables' intrinsic sizes.
 */
package com.jalreto.mcclient.gui.call;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalreto.mcclient.gui.R;

final class SlidingTabSide {

    /**
     * Values for the align argument of layoutTabs; any value other than ALIGN_LEFT is laid out as
     * the right side.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;

    final ImageView iconView;

    final TextView labelView;

    /**
     * States accepted by setState; reset always returns to STATE_NORMAL.
     */
    private static final int STATE_NORMAL = 0;

    private static final int STATE_PRESSED = 1;

    private static final int STATE_ACTIVE = 2;

    private final ImageView indicatorView;

    SlidingTabSide(ViewGroup parent, int iconBackground, int labelBackground,
            int iconResource, int indicatorResource) {
        // iconView shows indicatorResource and indicatorView shows iconResource, and setResources
        // crosses them the same way, so callers must pass resources in this parameter order.
        iconView = new ImageView(parent.getContext());
        iconView.setImageResource(indicatorResource);
        iconView.setBackgroundResource(iconBackground);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        iconView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        labelView = new TextView(parent.getContext());
        labelView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        labelView.setBackgroundResource(labelBackground);
        labelView.setTextAppearance(parent.getContext(), R.style.TextAppearance_SlidingTabNormal);

        indicatorView = new ImageView(parent.getContext());
        indicatorView.setImageResource(iconResource);
        indicatorView.setScaleType(ImageView.ScaleType.CENTER);
        indicatorView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Starts invisible; only showIndicator makes it visible, and hide or reset hides it again.
        indicatorView.setVisibility(View.INVISIBLE);

        // The order of addView sets the drawing order: the indicator is added first, so it is
        // drawn beneath the icon and the label.
        parent.addView(indicatorView);
        parent.addView(iconView);
        parent.addView(labelView);
    }

    private int getIconWidth() {
        return iconView.getDrawable().getIntrinsicWidth();
    }

    final void hide() {
        labelView.setVisibility(View.INVISIBLE);
        iconView.setVisibility(View.INVISIBLE);
        indicatorView.setVisibility(View.INVISIBLE);
    }

    final void setLabel(int resId) {
        labelView.setText(resId);
    }

    final void setResources(int indicatorResource, int iconResource, int labelBackground, int iconBackground) {
        iconView.setImageResource(indicatorResource);
        iconView.setBackgroundResource(iconBackground);
        labelView.setBackgroundResource(labelBackground);
        indicatorView.setImageResource(iconResource);
    }

    final void layoutTabs(int l, int t, int r, int b,
                              int align) {
        // Sizes come from intrinsic dimensions, so the background and images must already be set
        // before layout is called.
        final int bgWidth = iconView.getBackground().getIntrinsicWidth();
        final int bgHeight = iconView.getBackground().getIntrinsicHeight();
        final int iconWidth = indicatorView.getDrawable().getIntrinsicWidth();
        final int iconHeight = indicatorView.getDrawable().getIntrinsicHeight();
        // Only the size of the bounds is used; every position below is relative to the parent's
        // own origin, not offset by l or t.
        final int width = r - l;
        final int height = b - t;

        // The indicator sits near the thirds of the width. With width 300, bgWidth 60 and
        // iconWidth 20, iconRightEdge is 200 - 20 + 30 = 210 and iconLeftEdge is 100 - 30 = 70.
        final int iconRightEdge = (int) (width * (2.0f / 3.0f)) - iconWidth + (bgWidth/2);
        final int iconLeftEdge = (int) (width * (1.0f / 3.0f)) - (bgWidth/2);
        final int iconTop = (height - iconHeight) / 2;
        final int iconBottom = iconTop + iconHeight;
        // Centres the background vertically: height 100 and bgHeight 60 give bgTop 20 and bgBottom
        // 80.
        final int bgTop = (height - bgHeight) / 2;
        final int bgBottom = (height + bgHeight) / 2;

        if (align == ALIGN_LEFT) {
            // On the left side the icon is flush with the left edge, the label lies one full width
            // to its left, and the indicator is placed at iconRightEdge.
            iconView.layout(0, bgTop, bgWidth, bgBottom);
            labelView.layout(0 - width, bgTop, 0, bgBottom); // pushed text out
                                                                // of view to the
                                                                // left by
                                                                // decrementing
                                                                // width
            labelView.setGravity(Gravity.RIGHT);
            indicatorView.layout(iconRightEdge,
                    iconTop, iconRightEdge + iconWidth, iconBottom);
        } else {  // else assume it's ALIGN_RIGHT
            // The right side mirrors this: the icon is flush with the right edge, the label lies
            // one full width past it, and the indicator is placed at iconLeftEdge.
            iconView.layout(width - bgWidth, bgTop, width, bgBottom);
            labelView.layout(width, bgTop, width + width, bgBottom); // pushed
                                                                        // text
                                                                        // out
                                                                        // of
                                                                        // view
                                                                        // to
                                                                        // the
                                                                        // right
                                                                        // by
                                                                        // incrementing
                                                                        // width
            indicatorView.layout(iconLeftEdge,
                    iconTop, iconLeftEdge + iconWidth, iconBottom);
            labelView.setGravity(Gravity.TOP);
        }
    }

    final void showIndicator() {
        indicatorView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the state of the tab to STATE_NORMAL, STATE_PRESSED, or STATE_ACTIVE.
     * @param state the new state
     */
    final void setState(int state) {
        // Pressed is set only for STATE_PRESSED and cleared otherwise, so moving to active or
        // normal also releases the pressed look.
        labelView.setPressed(state == STATE_PRESSED);
        iconView.setPressed(state == STATE_PRESSED);
        if (state == STATE_ACTIVE) {
            int[] activeState = new int[1];
            activeState[0] = android.R.attr.state_active;
            // Only a stateful background takes the active state; a plain drawable is left
            // unchanged.
            if (labelView.getBackground().isStateful()) {
                labelView.getBackground().setState(activeState);
            }
            if (iconView.getBackground().isStateful()) {
                iconView.getBackground().setState(activeState);
            }
            labelView.setTextAppearance(labelView.getContext(), R.style.TextAppearance_SlidingTabActive);
        } else {
            labelView.setTextAppearance(labelView.getContext(), R.style.TextAppearance_SlidingTabNormal);
        }
    }

    /**
     * Restores the starting look: normal state, label and icon visible, and indicator hidden
     * again.
     */
    final void reset() {
        setState(STATE_NORMAL);
        labelView.setVisibility(View.VISIBLE);
        labelView.setTextAppearance(labelView.getContext(), R.style.TextAppearance_SlidingTabNormal);
        iconView.setVisibility(View.VISIBLE);
        indicatorView.setVisibility(View.INVISIBLE);
    }

    public final int getIconHeight() {
        return iconView.getDrawable().getIntrinsicHeight();
    }
}
