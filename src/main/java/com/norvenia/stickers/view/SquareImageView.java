/*
 * Image view that always measures square, using the smaller of the available width and height, and
 * passes its width as both sides to onSizeChanged.
 */
package com.norvenia.stickers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = View.getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int size;
        // For example, 600 by 400 gives 400. When either side is 0, the larger side wins, so 0 by
        // 400 gives 400.
        if (width > 0 && height > 0) {
            size = Math.min(width, height);
        } else if (width > height) {
            size = width;
        } else {
            size = height;
        }
        setMeasuredDimension(size, size);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The height is replaced by w, so the superclass sees a square size.
        super.onSizeChanged(w, w, oldw, oldh);
    }
}
