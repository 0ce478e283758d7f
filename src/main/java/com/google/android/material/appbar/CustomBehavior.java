package com.google.android.material.appbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.NestedScrollingChild2;
import androidx.core.view.ViewCompat;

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

    /** A nested scroll of the list that ends without a fling of its own settles the bar. */
    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout, View target, int type) {
        super.onStopNestedScroll(coordinatorLayout, appBarLayout, target, type);
        // (ViewCompat.hasNestedScrollingParent(View, int) drops NestedScrollingChild2's answer, so the list is asked itself)
        if (type == ViewCompat.TYPE_NON_TOUCH || !(target instanceof NestedScrollingChild2)
                || !((NestedScrollingChild2) target).hasNestedScrollingParent(ViewCompat.TYPE_NON_TOUCH)) {
            settle(coordinatorLayout, appBarLayout);
        }
    }

    /** Told by HeaderBehavior when the user's drag of the bar, and its fling, ends. */
    @Override
    void onFlingFinished(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout) {
        super.onFlingFinished(coordinatorLayout, appBarLayout);
        settle(coordinatorLayout, appBarLayout);
    }

    /** Moves a bar left between expanded and collapsed, and not moving, to the nearest of them or the middle position. */
    private void settle(CoordinatorLayout coordinatorLayout, AppBarLayout appBarLayout) {
        int scrolled = -getTopAndBottomOffset();
        int range = appBarLayout.getTotalScrollRange();
        if (middlePosition == 0 || scrolled <= 0 || scrolled >= range || scrolled == middlePosition
                || isOffsetAnimatorRunning() || (offsetAnimator != null && offsetAnimator.isRunning())) {
            return;
        }
        if (scrolled < middlePosition / 2) {
            appBarLayout.setExpanded(true, true);
        } else if (scrolled < (middlePosition + range) / 2) {
            goMiddlePosition(coordinatorLayout, appBarLayout);
        } else {
            appBarLayout.setExpanded(false, true);
        }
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
