package com.google.android.material.appbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * App bar behavior of the photo chooser that can stop the bar at a middle position, between
 * expanded and collapsed, where the preview overlay sits next to the content. It lives in the
 * Material appbar package to move the bar through the package-private setHeaderTopBottomOffset,
 * which also notifies the bar's offset listeners.
 */
public class CustomBehavior extends AppBarLayout.Behavior {
    /** Duration of the move to the middle position when the caller gives none. */
    public static final int MIDDLE_ANIMATION_DURATION = 300;

    /** How far, in px, the bar scrolls up from expanded to reach the middle position; 0 for none. */
    public int middlePosition;
    /** The bar's last offset: 0 when expanded, minus the total scroll range when collapsed. */
    public int offset;
    public ValueAnimator offsetAnimator;

    /** Named by the chooser layouts as the app bar's layout_behavior. */
    public CustomBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getMiddlePosition() {
        return middlePosition;
    }

    public void setMiddlePosition(int middlePosition) {
        this.middlePosition = middlePosition;
    }

    /** Told every offset change of the bar by its offset listener. */
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        this.offset = offset;
    }

    public boolean isExpanded() {
        return offset == 0;
    }

    public boolean isCollapsed(AppBarLayout appBarLayout) {
        return -offset >= appBarLayout.getTotalScrollRange();
    }

    public void goMiddlePosition(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout) {
        goMiddlePosition(coordinatorLayout, appBarLayout, MIDDLE_ANIMATION_DURATION);
    }

    /** Moves the bar to the middle position, animated over duration ms, or at once for 0. */
    public void goMiddlePosition(final CoordinatorLayout coordinatorLayout, final AppBarLayout appBarLayout, int duration) {
        if (offsetAnimator != null) {
            offsetAnimator.cancel();
        }
        int target = -middlePosition;
        if (duration <= 0) {
            setHeaderTopBottomOffset(coordinatorLayout, appBarLayout, target);
            return;
        }
        offsetAnimator = ValueAnimator.ofInt(getTopAndBottomOffset(), target).setDuration(duration);
        offsetAnimator.setInterpolator(new DecelerateInterpolator());
        offsetAnimator.addUpdateListener(animation ->
                setHeaderTopBottomOffset(coordinatorLayout, appBarLayout, (int) animation.getAnimatedValue()));
        offsetAnimator.start();
    }
}
