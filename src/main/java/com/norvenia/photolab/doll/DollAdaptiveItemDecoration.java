/*
 * Spaces items so a row shows whole items plus part of the next: if width / itemWidth leaves a
 * fraction between 0.3 and 0.6 the gap is 0, otherwise each item gets left and right offsets so it
 * spans about width / (count + 0.6). Example: width 1000, itemWidth 240 gives 4.17, count drops to
 * 3, (int)(277.8 − 240) = 37, offset 18.
 */
package com.norvenia.photolab.doll;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DollAdaptiveItemDecoration extends RecyclerView.ItemDecoration {

    public final int spacing;

    public DollAdaptiveItemDecoration(int width, int itemWidth) {
        float itemsPerRow = (float) width / itemWidth;
        int nextFullRowItemsCount = (int) Math.floor(itemsPerRow);
        double nextRowProgress = itemsPerRow - nextFullRowItemsCount;
        if (nextRowProgress > 0.3 && nextRowProgress < 0.6) {
            spacing = 0;
            return;
        }
        boolean up = nextRowProgress > 0.5;
        if (!up) {
            nextFullRowItemsCount--;
        }
        int spacing = (int) ((float) width / (nextFullRowItemsCount + 0.6f) - itemWidth);
        this.spacing = spacing / 2;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(spacing, 0, spacing, 0);
    }

}
