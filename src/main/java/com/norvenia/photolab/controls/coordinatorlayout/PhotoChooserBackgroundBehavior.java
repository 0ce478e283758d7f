/*
 * Shifts a child anchored to the app bar vertically by a share of the app bar's scroll offset,
 * scaled by range / scrollRangeDiff and never more than the full offset. It depends on every
 * AppBarLayout sibling. Both dependency changes and layout run updateTranslation, and layout then
 * places the child with the coordinator's default rules. A translation is written only when the
 * app bar uses AppBarLayout.Behavior and its first child is a CollapsingToolbarLayout whose first
 * child is a Toolbar.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import java.util.List;

public class PhotoChooserBackgroundBehavior extends AppBarLayout.ScrollingViewBehavior {

    public PhotoChooserBackgroundBehavior() {
        super();
    }

    public PhotoChooserBackgroundBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true only when a translation was written; any missing piece of that structure or a
     * non-positive range leaves the child untouched.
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
            // 0 when fully expanded and negative as the app bar scrolls up.
            float offset = ((AppBarLayout.Behavior) behavior).getTopAndBottomOffset();
            final View collapsingToolbarLayout = appBarLayout.getChildAt(0);
            if (!(collapsingToolbarLayout instanceof CollapsingToolbarLayout))
                return false;

            final View toolBar = ((CollapsingToolbarLayout) collapsingToolbarLayout).getChildAt(0);
            if (!(toolBar instanceof Toolbar))
                return false;

            final float toolbarHeight = toolBar.getHeight();
            final float scrollRangeDiff = appBarLayout.getHeight() - toolbarHeight;
            if (scrollRangeDiff <= 0)
                return false;

            // For an app bar 600px tall with a 100px toolbar: scrollRangeDiff is 500 and range is
            // 400, so offset -250 gives -250 * 400 / 500 = -200; both guards keep the divisor
            // positive.
            final float range = scrollRangeDiff - toolbarHeight;
            if (range <= 0)
                return false;

            child.setTranslationY(offset * range / scrollRangeDiff);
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
        // Returns false even after translating, telling the coordinator the child's size and
        // position are unchanged.
        return false;
    }

    @Override
    public final boolean onLayoutChild(final CoordinatorLayout coordinatorLayout, final View child, final int layoutDirection) {
        List<View> dependencies = coordinatorLayout.getDependencies(child);
        for (int i = 0, size = dependencies.size(); i < size; i++) {
            final View view = dependencies.get(i);
            if ((view instanceof AppBarLayout) && updateTranslation((AppBarLayout) view, child))
                break;
        }

        // Returning true means this behavior laid the child out, so the base class's placement
        // below the app bar is skipped.
        coordinatorLayout.onLayoutChild(child, layoutDirection);
        return true;
    }
}
