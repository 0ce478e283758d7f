/*
 * Paints everything outside a view-sized rounded rectangle in one color and leaves the rounded
 * inside clear, like a mask over the corners. The path is rebuilt whenever the size or radius
 * changes, and onDraw fills it with the paint's color.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class InvertedRoundedRectView extends View {
    public final RectF rect;
    public final Path path;
    public final Paint paint;
    public float radius;

    public InvertedRoundedRectView(Context context) {
        super(context);
        this.rect = new RectF();
        this.path = new Path();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A plain View skips onDraw by default; this flag makes it draw.
        this.setWillNotDraw(false);
    }

    public InvertedRoundedRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.rect = new RectF();
        this.path = new Path();
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.setWillNotDraw(false);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(this.path, this.paint);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        RectF rect = this.rect;
        rect.set(0, 0, w, h);
        Path path = this.path;
        path.reset();
        float r = this.radius;
        // Inverse even-odd fill paints the area outside the rounded rectangle, here the corner
        // regions beyond the arcs.
        path.addRoundRect(rect, r, r, Path.Direction.CW);
        path.setFillType(Path.FillType.INVERSE_EVEN_ODD); //never show in the center
    }

    public void setColor(int color) {
        this.paint.setColor(color);
    }

    public void setRadius(float radius) {
        this.radius = radius;
        RectF rect = this.rect;
        // Uses the current size, which is 0 x 0 before the first layout; onSizeChanged rebuilds
        // the path with the real size.
        rect.set(0, 0, getWidth(), getHeight());
        Path path = this.path;
        path.reset();

        float r = this.radius;
        path.addRoundRect(rect, r, r, Path.Direction.CW);
        path.setFillType(Path.FillType.INVERSE_EVEN_ODD); //never show in the center
    }
}
