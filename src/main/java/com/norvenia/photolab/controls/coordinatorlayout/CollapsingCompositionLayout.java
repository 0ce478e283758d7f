/*
 * Moves, scales and fades a preview panel and an image that sit side by side, driven by the scroll
 * offset of the parent AppBarLayout. setImages sizes both views from a side length and two
 * width-to-height ratios, and it decides whether the pair fits the screen width.
 * OffsetUpdateListener stores each new offset in currentOffset and calls updateLayout.
 * updateLayout also runs on size changes and, while the start animation window is open, every 250
 * ms through updateRunnable. updateLayout splits the offset into bands around a middle position,
 * passes that position to the app bar's CustomBehavior, and drives the ViewVisibilitySwitcher and
 * the panel transformer.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.CustomBehavior;
import com.norvenia.photolab.controls.CollapsingView;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public class CollapsingCompositionLayout extends CollapsingToolbarLayout {

    public static final int INITIAL_STATE = 0;

    public final float dividerWidth;
    public ComboActionPanelTransformer panelTransformer;
    public ViewVisibilitySwitcher visibilitySwitcher;
    /**
     * Set in setImages when side * (panelRatio + widthRatio), less the divider, is narrower than
     * the screen. Nothing in this class sets it back to false.
     */
    public boolean fitsWidth;
    public int displayImageSideSize;
    public int previewHeight;
    public int previewWidth;
    public float widthRatio;
    public float panelRatio;
    public int scaledHeight;
    public int scaledWidth;
    public View imageView;
    public View previewView;
    public AppBarLayout.OnOffsetChangedListener offsetListener;
    /**
     * Latest app bar offset: 0 when fully expanded, and negative as the bar collapses.
     */
    public int currentOffset;
    public boolean disableOverlayPreview;
    public int bottomPanelHeight;
    /**
     * Uptime in ms until which an expanded layout counts as the start animation. It is 0 when
     * setImages was called without animate.
     */
    public long animationEndTime;
    public int middlePosition;
    public List<CollapsingView> collapsingViews;
    public boolean disableCorrection;

    public CollapsingCompositionLayout(Context context) {
        super(context);
        dividerWidth = UtilsCommon.dpToPx(2f);
    }

    public CollapsingCompositionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dividerWidth = UtilsCommon.dpToPx(2f);
    }

    public CollapsingCompositionLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dividerWidth = UtilsCommon.dpToPx(2f);
    }

    public void setBottomPanelHeight(int bottomPanelHeight) {
        this.bottomPanelHeight = bottomPanelHeight;
    }

    public final void updateLayout() {

        // Drops any queued updateRunnable so repeated calls don't stack delayed updates. One is
        // posted again below only while the start animation runs.
        removeCallbacks(updateRunnable);

        if (imageView == null || previewView == null || disableCorrection) {
            return;
        }

        float progress = 0;

        // The height at which both panels fit side by side in the current width, capped at the
        // full side. Example: width 1080, divider 4 and ratios 0.75 and 1 give (1080 - 2) / 1.75 =
        // 616. With side 1000, the overlay is 616.
        int currentOverlayWidth = fitsWidth ? displayImageSideSize : Math.min(displayImageSideSize, (int) ((getWidth() - dividerWidth / 2) / (panelRatio + widthRatio)));
        // With side 1000, overlay 616 and a bottom panel of 100, the middle position is 284.
        middlePosition = displayImageSideSize - currentOverlayWidth - bottomPanelHeight;

        if (getParent() instanceof AppBarLayout) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) ((AppBarLayout) getParent()).getLayoutParams();
            CoordinatorLayout.Behavior behavior = lp.getBehavior();
            if (behavior instanceof CustomBehavior) {
                ((CustomBehavior) behavior).setMiddlePosition(middlePosition);
            }
        }

        // The offset at which the pair reaches the overlay size: 616 - 1000 = -384. It is 0 when
        // the pair fits the width.
        int middleOffset = currentOverlayWidth - displayImageSideSize;

        // The offset past which the preview is gone and the second view takes over: 616 / 3 - 1000
        // = -795 with integer division. When the pair fits, it is minus the full side.
        int limit = fitsWidth ? -displayImageSideSize : (displayImageSideSize + middleOffset) / 3 - displayImageSideSize;
        int animationEnd = fitsWidth ? -displayImageSideSize : middleOffset;
        // Above middleOffset + bottomPanelHeight (-284 in the example), the bottom panel is
        // absorbed gradually. Offset -142 gives progress 0.5, and offset 0 gives 0. At or below
        // that bound, progress stays 1.
        if (fitsWidth) {
            progress = 0F;
        } else if (currentOffset > middleOffset + bottomPanelHeight) {
            progress = 1F * currentOffset / (middleOffset + bottomPanelHeight);
        } else {
            progress = 1;
        }

        int bottomOffset = (int) (progress * bottomPanelHeight);

        // Subtracting the absorbed bottom panel makes actualOffset reach middleOffset exactly when
        // currentOffset reaches middleOffset + bottomPanelHeight: -284 - 100 = -384.
        int actualOffset = currentOffset - bottomOffset;

        int visibleHeight = displayImageSideSize + actualOffset;

        if (panelTransformer != null) {
            // Half of the width left beside the full-size image, widened by the preview and
            // divider when the pair fits. It is never negative.
            float rad = Math.max(0, getWidth() + (fitsWidth ? previewWidth + dividerWidth : 0) - widthRatio * displayImageSideSize) / 2;
            panelTransformer.setProgress(progress, rad, fitsWidth);
            // Past the middle, the panel fades to 0 over a quarter of side - overlay. With 384
            // that is 96 px, so actualOffset -432 gives alpha 0.5. When the pair fits, side -
            // overlay is 0, the float division gives infinity, and any offset below 0 clamps alpha
            // to 0.
            float alpha = actualOffset < middleOffset ? Math.min(1F, Math.max(0, 1 - (middleOffset - actualOffset) * 4F / (displayImageSideSize - currentOverlayWidth))) : 1;
            panelTransformer.setAlpha(alpha);
        }

        // The start animation counts only while fully expanded. Posting again re-evaluates every
        // 250 ms until animationEndTime passes. Meanwhile the switcher and the image transforms
        // are left alone.
        boolean animationRunning = actualOffset == 0
                && animationEndTime > 0 && animationEndTime > SystemClock.uptimeMillis();
        if (animationRunning) {
            postOnAnimationDelayed(updateRunnable, 250);
        }

        float scale;
        if (actualOffset >= 0) {

            if (!animationRunning) {
                visibilitySwitcher.setVisibleView(true);
            }

            if (fitsWidth)
                previewView.setVisibility(View.VISIBLE);
            previewView.setAlpha(1F);
            previewView.setTranslationY(0);
            previewView.setScaleX(1F);
            previewView.setScaleY(1F);
            // When the pair fits, fullHeight equals the side. The preview is shifted left by the
            // image width plus half of what the width leaves after both panels and the divider.
            if (fitsWidth) {
                float fullHeight = displayImageSideSize + middleOffset;
                float fw = fullHeight * panelRatio;
                float fh = fullHeight * widthRatio;
                float rightMarginLeft = -fh;
                float f = getWidth() - fw - fh;
                rightMarginLeft -= (f + dividerWidth) / 2;
                previewView.setTranslationX(rightMarginLeft);
            } else {
                // (actualOffset / animationEnd - 1) is -1 at offset 0 and 0 at animationEnd. So at
                // offset 0 the preview starts three free widths (width - scaledWidth) left of its
                // resting spot, and it slides in as the offset nears animationEnd.
                float x;
                if (actualOffset < animationEnd) {
                    x = -dividerWidth - widthRatio * visibleHeight;
                } else {
                    x = ((float) actualOffset / animationEnd - 1) * (getWidth() - scaledWidth) * 3 - dividerWidth - widthRatio * visibleHeight;
                }
                previewView.setTranslationX(x);
            }

            if (!animationRunning) {
                imageView.setScaleX(1);
                imageView.setScaleY(1);
                imageView.setTranslationX(0);
                imageView.setTranslationY(0);
                imageView.setAlpha(1F);
            }

            if (!UtilsCommon.isEmpty(collapsingViews)) {
                for (CollapsingView view : collapsingViews) {
                    view.view.setScaleX(1);
                    view.view.setScaleY(1);
                    view.view.setAlpha(1F);
                }
            }
        } else {
            // Collapsing: fullHeight is the overlay size, and fw and fh are the preview and image
            // widths at that size.
            float fullHeight = displayImageSideSize + middleOffset;
            float fw = fullHeight * panelRatio;
            float fh = fullHeight * widthRatio;
            float alpha;
            float previewAlpha;

            float x;
            float y = 0;
            float previewScale;
            // Below the middle, both views stay at the overlay scale. y pushes them back down by
            // the distance scrolled past the middle, less the absorbed bottom panel. Alpha falls
            // linearly to 0 at limit: with middle -384 and limit -795, actualOffset -589.5 gives
            // 0.5.
            if (actualOffset < middleOffset) {
                x = (fitsWidth ? -dividerWidth / 2 : -dividerWidth) - fh;
                float f = getWidth() - fw - fh;
                x -= f / 2;
                y = middleOffset - actualOffset - bottomOffset;
                alpha = 1F - (float) (middleOffset - actualOffset) / (middleOffset - limit);
                // previewAlpha sets the image's alpha only when disableOverlayPreview is on.
                // Otherwise its 0 makes the switcher and collapsing-view updates below skip.
                previewAlpha = disableOverlayPreview ? alpha : 0;
                previewScale = (displayImageSideSize + middleOffset) / (float) displayImageSideSize;
            } else {
                // Between the middle and full expansion, both views scale with the visible height.
                // For example, actualOffset -192 with side 1000 gives 0.808.
                alpha = 1;
                previewAlpha = 1;
                previewScale = (float) visibleHeight / displayImageSideSize;
                // At exactly the middle, x matches the non-fitting value used below the middle, so
                // the preview does not jump when crossing it.
                if (actualOffset == middleOffset) {
                    x = -dividerWidth - fh - ((getWidth() - fw - fh) / 2);
                } else if (actualOffset < animationEnd) {
                    x = -dividerWidth - widthRatio * visibleHeight;
                } else {
                    x = ((float) actualOffset / animationEnd - 1) * (getWidth() - scaledWidth) * 3 - dividerWidth - widthRatio * visibleHeight;
                }
                y = -bottomOffset;
            }

            // The pivot at the bottom-right corner makes the preview shrink toward that corner.
            previewView.setPivotX(previewWidth);
            previewView.setPivotY(previewHeight);

            previewView.setScaleX(previewScale);
            previewView.setScaleY(previewScale);
            previewView.setTranslationX(x);
            previewView.setTranslationY(y);
            previewView.setAlpha(alpha);
            previewView.setVisibility(View.VISIBLE);

            if (disableOverlayPreview)
                imageView.setAlpha(previewAlpha);

            imageView.setPivotX(scaledWidth);
            imageView.setPivotY(scaledHeight);
            // Starts at half the free width, rounded up. Down to animationEnd it adds dx = free *
            // (actualOffset / animationEnd - 1) / 2, which is minus half the free width at offset
            // 0 and 0 at animationEnd.
            float translateX = (int) Math.ceil((getWidth() - scaledWidth) / 2F);
            if (actualOffset >= animationEnd) {
                float dx = (getWidth() - scaledWidth) * ((float) actualOffset / animationEnd - 1) / 2f;
                translateX += dx;
            }
            imageView.setTranslationX(translateX);
            imageView.setTranslationY(y);
            imageView.setScaleX(previewScale);
            imageView.setScaleY(previewScale);

            // Nonzero between the middle and full expansion. Below the middle it is nonzero only
            // while disableOverlayPreview is on and the fade has not reached 0.
            boolean isPreviewTransluent = previewAlpha != 0;
            if (isPreviewTransluent) {

                if (!animationRunning) {
                    visibilitySwitcher.setVisibleView(true);
                }

                if (!UtilsCommon.isEmpty(collapsingViews)) {
                    // Collapsing views get the inverse of previewScale. A previewScale of 0 would
                    // make this infinite.
                    scale = 1F / previewScale;
                    for (CollapsingView view : collapsingViews) {
                        view.updatePivot();
                        // For bottom-gravity views, view.view must be a ViewGroup with a child.
                        // The child's minimum width follows the scaled image. With a 900 px layout
                        // width and overlay 616 of side 1000, imSize is ceil(554.4) = 555. Halfway
                        // to the middle (-192 of -384), the minimum width is 277.
                        if ((view.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
                            View childAt = ((ViewGroup)view.view).getChildAt(0);
                            float imSize = imageView.getLayoutParams().width * ((float) (displayImageSideSize + middleOffset) / displayImageSideSize);
                            imSize = (int) Math.ceil(imSize);
                            int minWidth = (int) (imSize * (Math.abs((float) actualOffset / middleOffset)));
                            if (childAt.getMinimumWidth() != minWidth) {
                                childAt.setMinimumWidth(minWidth);
                            }
                        }
                        // If setting the scale throws IllegalArgumentException, the inputs are
                        // logged as a breadcrumb and the exception is rethrown. visibleHeight is
                        // included only above the middle and middleOffset only below it, matching
                        // whichever one set previewScale.
                        try {
                            view.view.setScaleX(scale);
                            view.view.setScaleY(scale);
                        } catch (IllegalArgumentException ex) {
                            AnalyticsUtils.logBreadcrumb("badgeScale=" + scale +
                                    ", resultScale=" + previewScale +
                                    (actualOffset >= middleOffset ? (", visibleHeight=" + visibleHeight) : "") +
                                    ", mDisplayImageSideSize=" + displayImageSideSize +
                                    (actualOffset < middleOffset ? (", middleOffset=" + middleOffset) : "")
                            );
                            throw ex;
                        }
                        if (view.view.getAlpha() != 1)
                            view.view.setAlpha(1F);
                    }
                }
            }
        }

        // Runs after both branches, so below limit it overrides any earlier setVisibleView(true).
        // The second view is shown and the preview is removed from layout.
        if (actualOffset < limit) {
            visibilitySwitcher.setVisibleView(false);
            previewView.setVisibility(View.GONE);
        }
    }

    public float getDividerWidth() {
        return dividerWidth;
    }

    public int getMiddlePosition() {
        return middlePosition;
    }

    /**
     * Adds the listener to the parent AppBarLayout on each attach, reusing one instance so detach
     * removes the same one.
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

    /**
     * Every position depends on getWidth, so a size change recomputes them.
     */
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout();
    }

    /**
     * Each view's height is displaySideSize minus that view's vertical margins. The image width is
     * widthRatio * height and the preview width is panelRatio * height. The method then lays out
     * once. With animate, expanded updates during the next 2 s count as the start animation.
     */
    public void setImages(ViewVisibilitySwitcher visibilitySwitcher, View imageView, View previewView,
                          List<CollapsingView> collapsingViews, float displaySideSize, float ratio,
                          float panelRatio, boolean animate, ComboActionPanelTransformer panelTransformer) {
        this.visibilitySwitcher = visibilitySwitcher;
        this.imageView = imageView;
        this.collapsingViews = collapsingViews;
        this.panelTransformer = panelTransformer;
        displayImageSideSize = (int) displaySideSize;
        this.panelRatio = panelRatio;
        widthRatio = ratio;

        ViewGroup.MarginLayoutParams imageViewLp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        float size = displaySideSize - imageViewLp.topMargin - imageViewLp.bottomMargin;
        scaledHeight = (int) size;
        imageViewLp.height = scaledHeight;
        scaledWidth = (int) (widthRatio * size);
        imageViewLp.width = scaledWidth;

        float originWidth = displaySideSize * (panelRatio + widthRatio);
        // Example: side 1000 with ratios 0.75 and 1 needs 1750 px, which does not fit a 1080 px
        // screen. When the pair fits, the image's left margin is half the scaled preview width
        // plus the divider, and the bottom panel height becomes 0.
        if (originWidth - dividerWidth < getResources().getDisplayMetrics().widthPixels) {
            fitsWidth = true;
            imageViewLp.leftMargin = (int) ((size * this.panelRatio + dividerWidth) / 2);
            bottomPanelHeight = 0;
        }

        imageView.setLayoutParams(imageViewLp);

        this.previewView = previewView;
        ViewGroup.MarginLayoutParams previewViewLp = (ViewGroup.MarginLayoutParams) previewView.getLayoutParams();
        float previewHeight = displaySideSize - previewViewLp.topMargin - previewViewLp.bottomMargin;
        previewViewLp.height = this.previewHeight = (int) previewHeight;
        previewViewLp.width = previewWidth = (int) (previewHeight * this.panelRatio);
        previewView.setLayoutParams(previewViewLp);

        animationEndTime = animate ? (SystemClock.uptimeMillis() + 2 * 1000) : 0;
        updateLayout();
    }

    public void setDisableCorrection(boolean disableCorrection) {
        this.disableCorrection = disableCorrection;
    }

    public void setDisableOverlayPreview(boolean disableOverlayPreview) {
        this.disableOverlayPreview = disableOverlayPreview;
    }

    /**
     * Posted by updateLayout while the start animation runs. updateLayout removes it first, so at
     * most one is queued.
     */
    public final Runnable updateRunnable = new Runnable() {
        @Override
        public final void run() {
            updateLayout();
        }
    };

    public class OffsetUpdateListener implements AppBarLayout.OnOffsetChangedListener {

        /**
         * MIN_VALUE lets the first callback through, and repeated offsets are ignored after that.
         * updateLayout runs only when the offset differs from currentOffset, so a first offset of
         * 0 triggers nothing.
         */
        public int lastOffset = Integer.MIN_VALUE;

        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            if (offset == lastOffset) {
                return;
            }
            lastOffset = offset;

            if (currentOffset != offset) {
                currentOffset = offset;
                updateLayout();
            }
        }
    }

}
