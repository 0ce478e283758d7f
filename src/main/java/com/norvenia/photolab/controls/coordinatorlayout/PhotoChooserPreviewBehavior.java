/*
 * Moves a child anchored to the app bar vertically faster than the app bar scrolls, by a factor
 * set by the child's top margin. Dependency changes and layout both run updateTranslation. Layout
 * then places the child with the coordinator's default rules and reports it as handled.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

public class PhotoChooserPreviewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public PhotoChooserPreviewBehavior() {
        super();
    }

    public PhotoChooserPreviewBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true whenever the app bar uses AppBarLayout.Behavior, even when no translation is
     * written because the height is 0 or not above the top margin.
     */
    public final boolean updateTranslation(final AppBarLayout appBarLayout, final View child) {
        final ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (!(lp instanceof CoordinatorLayout.LayoutParams) || ((CoordinatorLayout.LayoutParams) lp).getAnchorId() != appBarLayout.getId())
            return false;

        final ViewGroup.LayoutParams alp = appBarLayout.getLayoutParams();
        if (!(alp instanceof CoordinatorLayout.LayoutParams))
            return false;

        final CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) alp).getBehavior();
        if (behavior instanceof AppBarLayout.Behavior) {
            int offset = ((AppBarLayout.Behavior) behavior).getTopAndBottomOffset();
            int height = appBarLayout.getHeight();
            if (height > 0) {
                // This cast cannot fail, since the first check already required coordinator layout
                // params.
                final CoordinatorLayout.LayoutParams childLp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
                if (height > childLp.topMargin) {
                    // With a height of 600px and a top margin of 200px, the factor is 800 / 400 =
                    // 2, so offset -100 moves the child by -200.
                    float ty = (float) offset * (height + childLp.topMargin) / (height - childLp.topMargin);
                    child.setTranslationY(ty);
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public final boolean layoutDependsOn(final CoordinatorLayout parent, final View child, final View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public final boolean onDependentViewChanged(final CoordinatorLayout coordinatorLayout, final View child, final View dependency) {
        if (dependency instanceof AppBarLayout)
            updateTranslation((AppBarLayout) dependency, child);
        // False tells the coordinator the child's size and position are unchanged.
        return false;
    }

    @Override
    public final boolean onLayoutChild(final CoordinatorLayout coordinatorLayout, final View child, final int layoutDirection) {
        final List<View> dependencies = coordinatorLayout.getDependencies(child);
        for (int i = 0, count = dependencies.size(); i < count; i++) {
            final View dependency = dependencies.get(i);
            if (dependency instanceof AppBarLayout && updateTranslation((AppBarLayout) dependency, child))
                break;
        }

        // Default placement; returning true means the base class's layout below the app bar is
        // skipped.
        coordinatorLayout.onLayoutChild(child, layoutDirection);
        return true;
    }
}
