/*
 * Drives a collapsing photo chooser from the app bar's scroll offset. Each offset first updates a
 * three-way state, notifying the listener only when it changes, and is then passed on to a
 * CustomBehavior if the app bar has one. Once the scroll passes a reserved distance, a card
 * holding an image is scaled and moved between a preview area and a square whose right edge sits
 * at the toolbar's width. The image matrix is reworked on each pass, and extra views are faded in
 * or out. The public view fields are read without null checks, so they must be set before offsets
 * arrive.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.CustomBehavior;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.controls.CollapsingView;
import com.norvenia.photolab.controls.ViewVisibilitySwitcher;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PhotoChooserOverlayOffsetChangedListener
        implements AppBarLayout.OnOffsetChangedListener {

    public final BaseActivity activity;

    /**
     * Scratch array reused for the screen positions of the coordinator and the preview.
     */
    public final int[] location = new int[2];
    public final RectF previewRect = new RectF();
    public final RectF targetRect = new RectF(-1, -1, -1, -1);
    public final int maxRadius;
    public final int shadowOffset = UtilsCommon.dpToPx(8);
    public final int sideOffset;

    public AppBarLayout appBar;
    public CollapsingToolbarLayout collapsingToolbar;
    public ViewVisibilitySwitcher visibilitySwitcher;
    public ArrayList<CollapsingView> collapsingViews;
    public CardView card;
    public ImageView image;
    public CoordinatorLayout coordinator;
    public View previewView;
    public int scrollRange;
    public AtomicBoolean useCenterCrop;
    public boolean isDisabled;
    public int overlapWidth;
    public int paddingTop;
    public int paddingBottom;

    public final int tabsHeight;
    /**
     * Integer.MIN_VALUE so the first offset is never mistaken for a repeat.
     */
    public int lastOffset = Integer.MIN_VALUE;
    public final Matrix matrix = new Matrix();
    public final FastOutSlowInInterpolator interpolator = new FastOutSlowInInterpolator();
    public State state;
    public OnStateChangeListener stateListener;

    public boolean useTabsOffset;

    public static enum State {COLLAPSED, EXPANDED, IDLE}

    public static interface OnStateChangeListener {
        void onStateChanged(State state);
    }

    public PhotoChooserOverlayOffsetChangedListener(BaseActivity activity, boolean sideMakerMode) {
        this.activity = activity;
        maxRadius = UtilsCommon.dpToPx(8);
        Resources res = activity.getResources();
        // Only side-maker mode adds this extra distance to the target square's top.
        sideOffset = sideMakerMode
                ? res.getDimensionPixelOffset(R.dimen.selected_preview_container_side_size)
                : 0;
        tabsHeight = res.getDimensionPixelOffset(R.dimen.tabs_height);
    }

    @Override
    public final void onOffsetChanged(AppBarLayout layout, int offset) {
        if (Utils.isActivityDestroyed(activity))
            return;

        if (offset == 0) {
            // state starts null, so the first offset always notifies; after that, only real
            // transitions do.
            if (stateListener != null && state != State.EXPANDED)
                stateListener.onStateChanged(State.EXPANDED);
            state = State.EXPANDED;
        } else if (Math.abs(offset) >= layout.getTotalScrollRange()) {
            if (stateListener != null && state != State.COLLAPSED)
                stateListener.onStateChanged(State.COLLAPSED);
            state = State.COLLAPSED;
        } else {
            if (stateListener != null && state != State.IDLE)
                stateListener.onStateChanged(State.IDLE);
            state = State.IDLE;
        }

        // Scroll distance before the card starts moving: the middle position of a
        // CollapsingCompositionLayout, otherwise 0.
        float imageReservedOffset = collapsingToolbar instanceof CollapsingCompositionLayout ? ((CollapsingCompositionLayout) collapsingToolbar).getMiddlePosition() : 0;

        int panelBoundsWidth = collapsingToolbar.getWidth();
        final CoordinatorLayout.LayoutParams clp = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
        if (clp.getBehavior() instanceof CustomBehavior) {
            ((CustomBehavior) clp.getBehavior()).onOffsetChanged(appBar, offset);
        }

        // Before that distance, with no toolbar width, or when disabled, the switcher shows its
        // view unless the card is GONE, and nothing is animated.
        if (-offset <= imageReservedOffset || panelBoundsWidth == 0 || isDisabled) {
            if (card.getVisibility() != View.GONE) {
                visibilitySwitcher.setVisibleView(true);
            }
            return;
        }

        coordinator.getLocationOnScreen(location);
        int originTop = location[1];
        int toX = panelBoundsWidth;
        int toY = originTop
                + layout.getMeasuredHeight() - layout.getTotalScrollRange()
                + sideOffset + (useTabsOffset ? tabsHeight : 0);
        // Skips work when neither the offset nor the target's top has changed since the last pass.
        if (offset == lastOffset && targetRect.top == toY)
            return;
        lastOffset = offset;

        // A square of side overlapWidth whose right edge is at the toolbar's width, since toX -
        // overlapWidth + overlapWidth is toX.
        targetRect.set(toX - overlapWidth, toY, toX - overlapWidth + overlapWidth, toY + overlapWidth);
        visibilitySwitcher.setVisibleView(false);
        previewView.getLocationOnScreen(location);

        // The preview's left edge is its screen x, but its top is taken as paddingTop +
        // paddingBottom below the coordinator's top, not its own screen y.
        location[1] = paddingTop + paddingBottom;
        location[1] += originTop;
        previewRect.set(location[0], location[1],
                location[0] + previewView.getWidth() * previewView.getScaleX(),
                location[1] + previewView.getHeight() * previewView.getScaleY()
        );

        float progressReverse = targetRect.top - originTop;
        float progress = scrollRange + offset;
        float progressDivider = scrollRange - imageReservedOffset;
        // With scrollRange 600, reserved 200 and offset -400, this gives 200 / 400 = 0.5; offset
        // -600 gives 0. The early return keeps the value below 1 whenever the divisor is positive.
        float progressNormal = Math.max(0, progress / progressDivider);
        float translationX = overlapWidth / 2;
        float translationY = overlapWidth / 2;
        // Radius falls from maxRadius at progress 0 to 1px from 0.2 on; alpha rises from 0.8 to 1
        // by progress 0.04.
        float previewCardRadius = Math.max(1, (int) (maxRadius * Math.max(0f, 1f - (5f * progressNormal))));
        float previewCardAlpha = 0.8f + Math.min(0.2f, progressNormal * 5f);
        // With overlapWidth 160px and a 16px shadowOffset, this is 0.2 at progress 0, so the card
        // starts at scale 0.8; at progress 1 the scale reaches the preview-to-target size ratio.
        final float shadowTranslation = 2 * (1f - progressNormal) * shadowOffset / overlapWidth;
        float scaleX = 1 - shadowTranslation + ((previewRect.width() / targetRect.width()) - 1) * progressNormal;
        float scaleY = 1 - shadowTranslation + ((previewRect.height() / targetRect.height()) - 1) * progressNormal;
        // The horizontal shift is the smaller of the shadow-inset amount and the progress-scaled
        // distance between centres; the vertical shift adds the target's distance below the
        // coordinator top.
        translationX = Math.min(translationX * (1 - scaleX - shadowTranslation), progressNormal * (previewRect.centerX() - targetRect.centerX()));
        translationY = ((previewRect.centerY() - targetRect.centerY()) * progressNormal) + progressReverse;

        card.setRadius(previewCardRadius);
        card.setAlpha(previewCardAlpha);
        card.setClickable(progressNormal < 0.3);
        card.setTranslationX(translationX);
        card.setTranslationY(translationY);
        card.setPivotX(overlapWidth / 2);
        card.setPivotY(overlapWidth / 2);
        card.setScaleX(scaleX);
        card.setScaleY(scaleY);

        Drawable drawable = image.getDrawable();
        if (drawable != null) {
            int dw = drawable.getIntrinsicWidth();
            int dh = drawable.getIntrinsicHeight();

            int vw = image.getWidth();
            int vh = image.getHeight();

            if (dw != 0 && dh != 0 && vw != 0 && vh != 0) {

                // CENTER_CROP
                float sx, sy, dx, dy;
                // Centre-crop mode fades the image out by progress 0.5 and shrinks it to (1 - p)^2
                // of its intrinsic size, centred in the view.
                if (useCenterCrop.get()) {
                    image.setAlpha(Math.max(0f, Math.min(1f, 1f - progressNormal * 2f)));

                    sx = sy = (1f - progressNormal) * (1f - progressNormal);
                    dx = (vw - dw * sx) / 2;
                    dy = (vh - dh * sx) / 2;
                } else {
                    // Otherwise progress 0 is a centre crop and progress 1 stretches the drawable
                    // to fill the view: a 200x100 drawable in a 100x100 view starts at scale 1
                    // with dx -50 and ends at sx 0.5, sy 1, dx 0.
                    if (dw * vh > vw * dh) {
                        sx = sy = (float) vh / (float) dh;
                        dx = 0.5f * (vw - dw * sy) * (1f - progressNormal);
                        dy = 0;
                        sx = sx - progressNormal * (sx - vw / (float) dw);
                    } else {
                        sx = sy = (float) vw / (float) dw;
                        dx = 0;
                        dy = 0.5f * (vh - dh * sy) * (1f - progressNormal);
                        sy = sy - progressNormal * (sy - vh / (float) dh);
                    }

                    image.setAlpha(1f);
                }

                matrix.setScale(sx, sy);
                matrix.postTranslate(Math.round(dx), Math.round(dy));
                image.setScaleType(ImageView.ScaleType.MATRIX);
                image.setImageMatrix(matrix);
            }
        }

        if (!UtilsCommon.isEmpty(collapsingViews)) {

            // Extra views are GONE below progress 0.5 and VISIBLE from 0.5.
            int fadeStartProgress = progressNormal < 0.5f ? View.GONE : View.VISIBLE;

            for (CollapsingView item : collapsingViews) {
                if (item.view.getVisibility() != fadeStartProgress) {
                    item.view.setVisibility(fadeStartProgress);
                }
                if (fadeStartProgress == View.VISIBLE) {
                    // Alpha is eased from 0 at progress 0.5 towards 1, and each view is scaled by
                    // the reciprocal of the card's scale.
                    float p = interpolator.getInterpolation((progressNormal - 0.5f) / 0.5f);
                    item.updatePivot();
                    item.view.setScaleX(1 / scaleX);
                    item.view.setScaleY(1 / scaleY);
                    item.view.setAlpha(p);
                }
            }
        }
    }
}
