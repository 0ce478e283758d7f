/*
 * Keeps the radio button's drawable in its own field and paints it over the view after the normal
 * draw. Because setButtonDrawable does not call super, the base class never holds this drawable.
 * State changes, hotspot moves and invalidation checks are therefore forwarded to it by hand.
 */
package com.norvenia.photolab.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * Radio button that draws its button drawable centered in the view.
 */
public class CenteredRadioButton extends AppCompatRadioButton {

    /**
     * The drawable painted in onDraw; while set, this view is its callback.
     */
    public Drawable buttonDrawable;

    public CenteredRadioButton(Context context) {
        super(context);
    }

    public CenteredRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenteredRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        if (buttonDrawable != null) {
            // Moves the ripple origin to the touch point.
            buttonDrawable.setHotspot(x, y);
        }
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        if (buttonDrawable != null && buttonDrawable.isStateful()) {
            // Pushes pressed and checked states to the drawable, then redraws, because the base
            // class does not paint this drawable.
            buttonDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (buttonDrawable != null) {
            final int drawableHeight = buttonDrawable.getIntrinsicHeight();
            final int drawableWidth = buttonDrawable.getIntrinsicWidth();
            // Centers the intrinsic size with an arithmetic shift. Width 100 with a 40 px drawable
            // gives left 30 and right 70. A drawable larger than the view gets a negative offset:
            // 40 - 50 = -10, and -10 >> 1 = -5.
            final int left = getWidth() - drawableWidth >> 1;
            final int top = getHeight() - drawableHeight >> 1;
            int bottom = drawableHeight + top;
            int right = drawableWidth + left;
            buttonDrawable.setBounds(left, top, right, bottom);
            buttonDrawable.draw(canvas);
        }
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        if (buttonDrawable != null) {
            // Detaches the old drawable so its invalidations no longer reach this view.
            buttonDrawable.setCallback(null);
        }
        buttonDrawable = d;
        if (d != null) {
            d.setCallback(this);
        }
        if (d != null && d.isStateful()) {
            // Matches the new drawable to the current state right away instead of waiting for the
            // next state change.
            d.setState(getDrawableState());
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting its own drawable lets that drawable's invalidateDrawable calls redraw this
        // view, for example during animated state changes.
        return who == buttonDrawable || super.verifyDrawable(who);
    }

}
