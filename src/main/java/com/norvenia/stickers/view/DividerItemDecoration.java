/*
 * getItemOffsets adds height pixels below each item except the last, and onDraw fills that gap
 * with a line from the left padding to the right padding.
 */
package com.norvenia.stickers.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Draws a thin line under every row of a vertical list except the last one, and leaves room for
 * it.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public final Paint paint = new Paint();
    /**
     * Half a dp, with integer division, and never less than 1 px. If dpToPx(1) is 3, the line is 1
     * px; if it is 4, the line is 2 px.
     */
    public final int height = Math.max(1, UtilsCommon.dpToPx(1) / 2);

    public DividerItemDecoration() {
        // Black at alpha 0x1F, a faint grey line.
        paint.setColor(0x1F000000);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        final RecyclerView.Adapter adapter = parent.getAdapter();
        // With no adapter every row counts as last, so no space is added.
        final boolean last = adapter == null || position == adapter.getItemCount() - 1;
        outRect.set(0, 0, 0, last ? 0 : height);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();
        final RecyclerView.Adapter adapter = parent.getAdapter();
        final int count = adapter != null ? adapter.getItemCount() : 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            // Children with no adapter position, such as rows being removed, get no line.
            if (position == RecyclerView.NO_POSITION || position == count - 1) {
                continue;
            }
            // Adding translationY keeps the line attached to a row while it is animating.
            final float top = child.getBottom() + child.getTranslationY();
            canvas.drawRect(left, top, right, top + height, paint);
        }
    }
}
