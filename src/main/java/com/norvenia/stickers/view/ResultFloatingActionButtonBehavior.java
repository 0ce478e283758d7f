/*
 * Lifts a floating action button inside a CoordinatorLayout by changing its translation, so it
 * clears a bottom panel, snackbars and a collage container. layoutDependsOn makes those views and
 * any CollageView dependencies. When one of them changes, onDependentViewChanged works out the
 * lift over all dependencies and animates translationY to that value with one reused
 * ValueAnimator. targetTranslationY keeps the last target, so callbacks that give the same result
 * don't restart the animation.
 */
package com.norvenia.stickers.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public class ResultFloatingActionButtonBehavior extends FloatingActionButton.Behavior
{
    public float targetTranslationY;
    public ValueAnimator animator;
    /**
     * When false, the collage container is neither a dependency nor a source of lift.
     */
    public boolean enabled;
    /**
     * Bottom panels no taller than this, 2dp in pixels, don't lift the button.
     */
    public final int minOverlapHeight;

    public ResultFloatingActionButtonBehavior()
    {
        this.enabled = true;
        this.minOverlapHeight = UtilsCommon.dpToPx(2);
    }

    /**
     * CoordinatorLayout uses this two-argument constructor to create a behavior named in layout
     * XML. The attributes are ignored.
     */
    public ResultFloatingActionButtonBehavior(Context context, AttributeSet attrs)
    {
        this();
    }

    public final boolean isCollageContainer(@NonNull View view)
    {
        return enabled && (view instanceof FrameLayout && view.getId() == R.id.collageViewContainer);
    }

    @Override
    public final boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton child, @NonNull View dependency)
    {
        boolean isBottomContainer = dependency instanceof FrameLayout && dependency.getId() == R.id.bottom_panel;
        if(isBottomContainer || dependency instanceof Snackbar.SnackbarLayout
                || isCollageContainer(dependency) || dependency instanceof CollageView)
        {
            return true;
        }
        return false;
    }

    @Override
    public final boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull final FloatingActionButton child,
                                                @NonNull View dependency)
    {
        boolean isBottomContainer =  dependency instanceof FrameLayout && dependency.getId() == R.id.bottom_panel;
        // This test only decides which changes trigger a recount. CollageView changes trigger one,
        // but a CollageView adds no lift in the loop.
        if (isBottomContainer || dependency instanceof Snackbar.SnackbarLayout
                || isCollageContainer(dependency) || dependency == child
                || dependency instanceof CollageView)
        {
            // A hidden button returns before its translation or targetTranslationY is touched.
            if(child.getVisibility() != View.VISIBLE) return false;
            // The value starts at 0 and only takes minima, so it is never positive. The button is
            // only raised, and it goes back to its laid-out place when nothing overlaps.
            float newTarget = 0;
            List<View> dependencies = parent.getDependencies(child);
            for(int i = 0, size = dependencies.size(); i < size; i++)
            {
                View view = dependencies.get(i);
                if(((view instanceof FrameLayout && view.getId() == R.id.bottom_panel)
                        || view instanceof Snackbar.SnackbarLayout)
                        && parent.doViewsOverlap(child, view))
                {
                    if((view instanceof FrameLayout && view.getId() == R.id.bottom_panel))
                    {
                        if(view.getHeight() > minOverlapHeight)
                        {
                            // Gives the overlap depth as a negative number. For example, a panel
                            // top of 1500 and a button bottom of 1560 give -60.
                            newTarget = Math.min(newTarget, view.getTop() - child.getBottom());
                        }
                    }
                    else
                    {
                        // A snackbar at rest with translationY 0 and height 144 gives -144. While
                        // it slides in, its positive translationY reduces the lift.
                        newTarget = Math.min(newTarget,
                                ViewCompat.getTranslationY(view) - view.getHeight());
                    }
                }
                else if(isCollageContainer(view))
                {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    // This uses integer division and no overlap test. A bottomMargin of 101 gives
                    // -50.
                    newTarget = Math.min(newTarget, -lp.bottomMargin / 2);
                }
            }

            if(targetTranslationY != newTarget)
            {
                // The current translation is read before any cancel, so the new animation starts
                // from where the button is now.
                final float currentTranslationY = child.getTranslationY();
                if(animator != null && animator.isRunning()) animator.cancel();

                // The listener captures child from the first call that creates the animator, and
                // later animations keep moving that same button.
                if (animator == null) {
                    animator = new ValueAnimator();
                    animator.setInterpolator(new FastOutSlowInInterpolator());
                    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
                    {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator)
                        {
                            ViewCompat.setTranslationY(child, (Float) animator.getAnimatedValue());
                        }
                    });
                }
                animator.setFloatValues(currentTranslationY, newTarget);
                animator.start();

                targetTranslationY = newTarget;
            }
        }
        // Returning false tells CoordinatorLayout this method changed neither the child's size nor
        // its position. The shift is done only through the animated translation.
        return false;
    }
}
