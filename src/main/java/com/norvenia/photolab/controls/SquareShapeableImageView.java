/*
 * A ShapeableImageView forced into a square. With both default dimensions positive it uses the
 * smaller, so 400 by 250 measures as 250 by 250, and if either side is zero it uses the larger.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.imageview.ShapeableImageView;

public class SquareShapeableImageView extends ShapeableImageView {

    public SquareShapeableImageView(Context context) {
        super(context);
    }

    public SquareShapeableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if(width > 0 && height > 0){
            width = Math.min(width, height);
        }else{
            width = Math.max(width, height);
        }
        height = width;
        setMeasuredDimension(width, height);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldW, int oldH) {
        // The superclass gets w as the height as well, so whatever it sizes in onSizeChanged is
        // computed for a w by w square.
        super.onSizeChanged(w, w, oldW, oldH);
    }

}
