/*
 * Base CoordinatorLayout behavior that turns vertical nested scrolls from a descendant into
 * callbacks for subclasses. The first fires once pre-scroll movement in one direction reaches the
 * touch slop. The second fires on each fling with a direction, and the third after each nested
 * scroll step, with the unconsumed distance summed. It accepts any nested scroll that includes the
 * vertical axis. Its counters live on the behavior instance and are not reset when a scroll stops,
 * so they carry over between gestures.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public abstract class VerticalScrollingBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    /**
     * Direction is 1 for positive dy and -1 for negative dy. It is called again on every further
     * pre-scroll while the running sum stays at or beyond the slop.
     */
    public abstract void onScrollThreshold(View child, int direction);

    /**
     * Direction is 1 for positive velocityY and -1 otherwise, including zero.
     */
    public abstract void onFlingScroll(View child, int direction);

    /**
     * Called after accumulatedScroll is updated, so subclasses can read the new sum.
     */
    public abstract void onScrollUpdate();

    /**
     * Two pixels when built with the no-argument constructor; the XML constructor replaces it with
     * the system's scaled touch slop.
     */
    public int touchSlop = 2;
    /**
     * Signed sum of pre-scroll dy since the last direction reversal.
     */
    public int pendingScroll = 0;
    /**
     * Last direction seen, written by both onNestedPreScroll and onNestedFling.
     */
    public int scrollDirection = 0;
    /**
     * Signed sum of unconsumed dy since the last reversal, read by subclasses in onScrollUpdate.
     */
    public int accumulatedScroll = 0;

    public VerticalScrollingBehavior() {
        super();
    }

    public VerticalScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public final boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public final void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);

        //collecting a touchSlop scrolling threshold for fire a callback

        if (dy > 0 && pendingScroll <= 0) {
            pendingScroll = 0;
            scrollDirection = 1;
        } else if (dy < 0 && pendingScroll >= 0) {
            pendingScroll = 0;
            scrollDirection = -1;
        }

        // Example with touchSlop 8: dy 5 then 4 sums to 9 and fires direction 1. A following dy -3
        // meets a positive sum, so the sum resets to 0, the direction becomes -1, and -3 stays
        // below the slop. A dy of zero changes neither the sum nor the direction.
        pendingScroll += dy;
        // The sum is not reset after firing, so every later pre-scroll in the same direction fires
        // again.
        if (Math.abs(pendingScroll) >= touchSlop) {
            onScrollThreshold(child, scrollDirection);
        }
    }

    @Override
    public final boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(CoordinatorLayout coordinatorLayout, V child, WindowInsetsCompat insets) {
        return super.onApplyWindowInsets(coordinatorLayout, child, insets);
    }

    @Override
    public final void onNestedScrollAccepted(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
        super.onNestedScrollAccepted(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public final void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target) {
        super.onStopNestedScroll(coordinatorLayout, child, target);
    }

    @Override
    public final void onNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // The sum resets only when the direction reverses. A zero value leaves the sum in
        // place.
        if (dyUnconsumed > 0 && accumulatedScroll < 0) {
            accumulatedScroll = 0;
        } else if (dyUnconsumed < 0 && accumulatedScroll > 0) {
            accumulatedScroll = 0;
        }

        // Example: a sum of 40 followed by dyUnconsumed -10 resets to 0 and then becomes -10.
        accumulatedScroll += dyUnconsumed;
        onScrollUpdate();
    }

    @Override
    public final boolean onNestedFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY, boolean consumed) {
        super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);

        // velocityX plays no part.
        scrollDirection = velocityY > 0 ? 1 : -1;
        onFlingScroll(child, scrollDirection);

        // Returning true tells the CoordinatorLayout that this behavior consumed the fling.
        return true;
    }

    @Override
    public final Parcelable onSaveInstanceState(CoordinatorLayout parent, V child) {
        return super.onSaveInstanceState(parent, child);
    }
}
