/*
 * An image view whose foreground can be set from a drawable or from a resource id, going through
 * View.setForeground. The overridden drawing, state and measuring hooks only pass through to the
 * superclass.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;


public class ForegroundImageView extends AppCompatImageView {
    public ForegroundImageView(Context context) {
        this(context, null);
    }

    public ForegroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean verifyDrawable(Drawable who) {
        // Also counts null as one of this view's drawables.
        return super.verifyDrawable(who) || who == null;
    }

    @Override
    public final void dispatchDrawableHotspotChanged(float x, float y) {
        super.dispatchDrawableHotspotChanged(x, y);
    }

    @Override
    public final void drawableStateChanged() {
        super.drawableStateChanged();
    }

    @Override
    public final void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);
    }

    public void setSupportForegroundResource(int resId) {
        // Resource id 0 clears the foreground; any other id is loaded through AppCompatResources.
        setSupportForeground(resId != 0 ? AppCompatResources.getDrawable(getContext(), resId) : null);
    }

    public void setSupportForeground(Drawable drawable) {
        setForeground(drawable);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
