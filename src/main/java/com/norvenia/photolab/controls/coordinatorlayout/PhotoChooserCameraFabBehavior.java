/*
 * Pushes a floating button down by half its height plus the tabs height and the grid divider. The
 * translation does not depend on the app bar's offset: app bar changes and layout only trigger a
 * re-check, and layout then uses the coordinator's default placement.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.informe.barbify.R;

import java.util.List;

public class PhotoChooserCameraFabBehavior extends CoordinatorLayout.Behavior {

    public float fabOffset = -1;

    public PhotoChooserCameraFabBehavior(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        // fabOffset, in pixels, is the sum of two dimension resources and replaces the initial -1.
        fabOffset = res.getDimensionPixelSize(R.dimen.photo_chooser_tabs_height);
        fabOffset += res.getDimensionPixelSize(R.dimen.photo_chooser_image_grid_divider);
    }

    @Override
    public final boolean layoutDependsOn(final CoordinatorLayout parent, final View child, final View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public final boolean onDependentViewChanged(final CoordinatorLayout coordinatorLayout, final View child, final View dependency) {
        // The child must be an ImageButton, or this cast throws.
        ImageButton fab = (ImageButton) child;
        if (dependency instanceof AppBarLayout) {
            updateVisibilityForOffset(fab);
        }

        return false;
    }

    @Override
    public final boolean onLayoutChild(final CoordinatorLayout coordinatorLayout, final View child, final int layoutDirection) {
        ImageButton fab = (ImageButton) child;
        final List<View> dependencies = coordinatorLayout.getDependencies(child);
        for (int i = 0, count = dependencies.size(); i < count; i++) {
            final View dependency = dependencies.get(i);
            if (dependency instanceof AppBarLayout) {
                boolean needUpdate = updateVisibilityForOffset(fab);
                if (needUpdate)
                    break;
            }
        }

        // Returning true tells the coordinator this behavior handled the child's layout.
        coordinatorLayout.onLayoutChild(child, layoutDirection);
        return true;
    }

    private boolean updateVisibilityForOffset(final ImageButton child) {
        if (child == null)
            return false;

        // Halving uses integer division: a 57px button with a 50px offset gets 28 + 50 = 78.
        final float targetTY = child.getHeight() / 2 + fabOffset;
        // Writes only on a change; returning true makes the layout loop stop after the first app
        // bar.
        if (targetTY != child.getTranslationY()) {
            child.setTranslationY(targetTY);
            return true;
        }

        return false;
    }
}
