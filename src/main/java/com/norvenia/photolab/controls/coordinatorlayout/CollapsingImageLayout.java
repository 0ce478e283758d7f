/*
 * Sizes an image view for a collapsing app bar, and switches a ViewVisibilitySwitcher as the bar
 * moves. The first view shows while the bar is fully expanded, and the second from the moment it
 * starts to collapse. setImage supplies the view and the switcher. The offset listener is added to
 * the parent AppBarLayout on attach and removed on detach.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;

public class CollapsingImageLayout extends CollapsingToolbarLayout {

    public AppBarLayout.OnOffsetChangedListener offsetListener;
    public int imageSize;
    public View imageView;
    public ViewVisibilitySwitcher visibilitySwitcher;

    public CollapsingImageLayout(Context context) {
        super(context);
    }

    public CollapsingImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollapsingImageLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public class OffsetUpdateListener implements AppBarLayout.OnOffsetChangedListener {

        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            // Ignores offsets until setImage has run.
            if (imageView == null || visibilitySwitcher == null)
                return;

            // Offset 0 means fully expanded. Any negative offset selects the second view.
            boolean expanded = offset >= 0;
            visibilitySwitcher.setVisibleView(expanded);
        }
    }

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

    public void setImage(ViewVisibilitySwitcher visibilitySwitcher, View imageView, float displaySideSize, float ratio) {
        // Layout params are rewritten only when the view or the truncated size changes, so
        // repeated calls with the same values skip a relayout. The switcher is replaced on every
        // call.
        if (this.imageView != imageView || imageSize != (int) displaySideSize) {
            this.imageView = imageView;
            imageSize = (int) displaySideSize;
            float s = (int) displaySideSize;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
            // Height is the side truncated to an int, and width is that height times ratio. For
            // example, side 300.7 and ratio 1.5 give 300 by 450.
            lp.height = (int) s;
            lp.width = (int) (s * ratio);
            imageView.setLayoutParams(lp);
        }
        this.visibilitySwitcher = visibilitySwitcher;
    }

}
