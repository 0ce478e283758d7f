/*
 * Shrinks and shifts a title as the parent AppBarLayout collapses, and swaps the background of a
 * companion view. setRelativeView supplies both views. The listener added on attach maps the app
 * bar offset over a 70 dp range through an accelerating curve and applies the result to the
 * title's translation and scale.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.informe.barbify.R;
import com.norvenia.stickers.utils.UtilsCommon;

public class CollapsingDollToolbarLayout extends CollapsingToolbarLayout {

    /**
     * With factor 2 the curve is t to the fourth power. Movement stays small early and speeds up
     * near the end of the range.
     */
    public final AccelerateInterpolator iconInterpolator;

    public View relativeView;
    public TextView titleView;

    public final int iconTranslationPx;
    public final int scrollRangePx;

    public AppBarLayout.OnOffsetChangedListener offsetListener;

    public CollapsingDollToolbarLayout(Context context) {
        super(context);

        iconTranslationPx = UtilsCommon.dpToPx(16);
        iconInterpolator = new AccelerateInterpolator(2f);
        scrollRangePx = UtilsCommon.dpToPx(70);
    }

    public CollapsingDollToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        iconTranslationPx = UtilsCommon.dpToPx(16);
        iconInterpolator = new AccelerateInterpolator(2f);
        scrollRangePx = UtilsCommon.dpToPx(70);
    }

    public CollapsingDollToolbarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        iconTranslationPx = UtilsCommon.dpToPx(16);
        iconInterpolator = new AccelerateInterpolator(2f);
        scrollRangePx = UtilsCommon.dpToPx(70);
    }

    public void setRelativeView(TextView title, View view) {
        titleView = title;
        relativeView = view;
    }

    public class OffsetUpdateListener implements AppBarLayout.OnOffsetChangedListener {

        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {

            // Does nothing until setRelativeView has supplied both views.
            if (titleView == null || relativeView == null) {
                return;
            }

            boolean collapsed = offset < 0;

            // The scrolled distance as a fraction of scrollRangePx, capped at 1. Halfway through
            // the range p = 0.5^4 = 0.0625, so the title moves 1 dp of its 16 and scales to
            // 0.98125. At the end of the range it has moved 16 dp and scaled to 0.7. Offset 0
            // leaves it untouched.
            float p = iconInterpolator.getInterpolation(Math.min(1f, -((float) offset) / scrollRangePx));
            int translationX = (int) (iconTranslationPx * (p));

            titleView.setTranslationX(translationX);
            float scaleMax = 0.7f;
            float scale = 1 - (1 - scaleMax) * (p);
            // The pivot at the left edge, two-thirds down (integer division), makes the title
            // shrink toward its left side.
            titleView.setPivotX(0);
            titleView.setPivotY(titleView.getHeight() * 2 / 3);
            titleView.setScaleX(scale);
            titleView.setScaleY(scale);

            // Uses the borderless selector only when scrolled at all and the app bar does not lift
            // on scroll. Otherwise it uses the circle selector.
            relativeView.setBackgroundResource(collapsed && !appBarLayout.isLiftOnScroll() ? R.drawable.toolbar_btn_borderless_selector : R.drawable.toolbar_btn_circle_selector);
        }
    }

    /**
     * Adds the listener to the parent AppBarLayout, reusing one instance so detach removes the
     * same one.
     */
    @Override
    public final void onAttachedToWindow() {
        ViewParent parent = getParent();
        if (parent instanceof AppBarLayout) {
            if (offsetListener == null)
                offsetListener = new OffsetUpdateListener();
            ((AppBarLayout) parent).addOnOffsetChangedListener(offsetListener);
        }
        super.onAttachedToWindow();
    }

    @Override
    public final void onDetachedFromWindow() {
        ViewParent parent = getParent();
        if (offsetListener != null && parent instanceof AppBarLayout) {
            ((AppBarLayout) parent).removeOnOffsetChangedListener(offsetListener);
        }
        super.onDetachedFromWindow();
    }

}
