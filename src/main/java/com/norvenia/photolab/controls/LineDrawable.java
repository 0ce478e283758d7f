/*
 * A drawable that draws a 1-pixel horizontal line in the given color along the top edge of its
 * bounds.
 */
package com.norvenia.photolab.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class LineDrawable extends ShapeDrawable {

    public LineDrawable(int color) {
        super(new Shape() {
            public final int strokeWidth = 1;
            public final int lineColor = color;

            @Override
            public final void draw(Canvas canvas, Paint paint) {
                paint.setStrokeWidth(strokeWidth);
                paint.setColor(lineColor);
                // The shape's width follows the size the ShapeDrawable resizes it to from its
                // bounds.
                canvas.drawLine(0, 0, getWidth(), 0, paint);
            }
        });
    }
}
