/*
 * Keeps the standard scrolling-view layout of an app bar sibling but drops its handling of a
 * child's request to bring a rectangle on screen.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

public class CustomScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public CustomScrollingViewBehavior() {
        super();
    }

    public CustomScrollingViewBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean onRequestChildRectangleOnScreen(final CoordinatorLayout coordinatorlayout, final View child, final Rect rect, final boolean immediate) {
        // Reports the request as unhandled, so the base class does not move the app bar for it.
        return false;
    }
}
