/*
 * An image view that measures itself as a square. It takes the smaller default dimension when both
 * are positive and the larger one otherwise, so 300 by 500 becomes 300 by 300 and 0 by 200 becomes
 * 200 by 200.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.AttributeSet;

public class SquareImageView extends ForegroundImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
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
        // Passes the width as the new height too, so the superclass's size-change handling sees a
        // square.
        super.onSizeChanged(w, w, oldW, oldH);
    }

}
