/*
 * Horizontal layout manager that, when all items fit, spreads them across the width and disables
 * scrolling, and otherwise falls back to LinearLayoutManager's normal layout. onLayoutChildren
 * measures items in order, reusing attached children and fetching the rest from the recycler,
 * until their widths exceed the width left after two dividers. The result sets scrollDisabled,
 * which both canScroll methods read. The three collections are scratch state for one layout pass
 * and are cleared in finally.
 */
package com.norvenia.photolab.controls.recycler;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.PostprocessingActivity;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class FilledLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = UtilsCommon.getTag("FilledLinearLayoutManager");

    /**
     * Recomputed on every layout pass that has at least one item.
     */
    public boolean scrollDisabled = false;
    public final boolean isTablet;
    public final int dividerWidth;
    public final int minItemWidth;
    /**
     * Position-to-child map of children attached at the start of a pass; entries are removed as
     * positions are laid out, and those left over are detached.
     */
    public final @NonNull SparseArray<View> attachedViews = new SparseArray<>();
    /**
     * Views fetched from the recycler during measuring, keyed by adapter position.
     */
    public final @NonNull SparseArray<View> recycledViews = new SparseArray<>();
    public final @NonNull ArrayList<Integer> itemWidths = new ArrayList<>();
    public final @NonNull Rect decorRect = new Rect();

    public FilledLinearLayoutManager(PostprocessingActivity context) {
        super(context, LinearLayoutManager.HORIZONTAL, false);
        Resources resources = context.getResources();
        dividerWidth = resources.getDimensionPixelSize(R.dimen.postprocessing_tab_item_horizontal_divider);
        isTablet = resources.getBoolean(R.bool.tablet);
        minItemWidth = resources.getDimensionPixelSize(R.dimen.postprocessing_tab_min_width);
    }

    @Override
    public final boolean canScrollHorizontally() {
        return !scrollDisabled && super.canScrollHorizontally();
    }

    @Override
    public final boolean canScrollVertically() {
        return !scrollDisabled && super.canScrollVertically();
    }

    @Override
    public final RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The child's own width and height params are not consulted; it always gets the container spec
     * shrunk by its margins plus its decoration insets.
     */
    public final void measureItemView(@NonNull View item, int widthSpace, int heightSpace) {
        Rect decor = decorRect;
        final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) item.getLayoutParams();
        calculateItemDecorationsForChild(item, decor);
        widthSpace = adjustMeasureSpec(widthSpace, lp.leftMargin + decor.left, lp.rightMargin + decor.right);
        heightSpace = adjustMeasureSpec(heightSpace, lp.topMargin + decor.top, lp.bottomMargin + decor.bottom);
        item.measure(widthSpace, heightSpace);
    }

    /**
     * Example: an AT_MOST 300 spec with insets 8 and 8 becomes AT_MOST 284. An UNSPECIFIED spec is
     * returned as is.
     */
    public final int adjustMeasureSpec(int parentSize, int padding, int margin) {
        if (padding == 0 && margin == 0) {
            return parentSize;
        }
        int size = padding + margin;
        final int mode = View.MeasureSpec.getMode(parentSize);
        switch (mode) {
            // AT_MOST and EXACTLY specs are shrunk by the insets
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.EXACTLY:
                return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(parentSize) - size, mode);
            // if MeasureSpec.UNSPECIFIED we should return old parentSize.
            default:
                return parentSize;
        }
    }

    @Override
    public final void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {

        final int dividerWidth = this.dividerWidth;

        final ArrayList<Integer> itemWidths = this.itemWidths;
        final SparseArray<View> recycledViews = this.recycledViews;
        final SparseArray<View> attachedViews = this.attachedViews;

        final int itemCount = state.getItemCount();
        // With no items, every view is removed and the method returns without calling the
        // superclass.
        if (itemCount == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }

        try {

            final int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                attachedViews.put(getPosition(child), child);
            }

            // Example: width 1080 with dividerWidth 16 leaves 1048, since the shift doubles the
            // divider.
            final int containerWidth = getWidth() - (dividerWidth << 1);
            final int containerHeight = getHeight();
            // The same object as attachedViews, not a copy, so removing entries while laying out
            // shrinks the set that is detached at the end.
            final SparseArray<View> removingViews = attachedViews;
            final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(containerWidth, View.MeasureSpec.AT_MOST);
            final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(containerHeight, View.MeasureSpec.AT_MOST);
            int totalItemWidth = 0;
            int maxItemWidth = minItemWidth;

            // Measuring stops once the total exceeds the container width. itemWidths covers every
            // item only when they all fit.
            for (int i = 0; i < itemCount && totalItemWidth <= containerWidth; i++) {

                View child = removingViews.get(i);
                if (child == null) {
                    child = recycler.getViewForPosition(i);
                    recycledViews.put(i, child);
                }

                // Zeroing the minimum width lets the measured width come from content alone.
                if (child.getMinimumWidth() != 0) {
                    child.setMinimumWidth(0);
                }

                measureItemView(child, widthMeasureSpec, heightMeasureSpec);

                // Includes decoration insets, so itemWidths and totalItemWidth count them.
                final int measuredWidth = getDecoratedMeasuredWidth(child);
                itemWidths.add(measuredWidth);
                totalItemWidth += measuredWidth;
                if (measuredWidth > maxItemWidth) {
                    maxItemWidth = measuredWidth;
                }
            }

            // Example: a container of 1048 with items 300, 300 and 300 totals 900 and disables
            // scrolling; a fourth item of 300 gives 1200 and keeps scrolling on.
            scrollDisabled = totalItemWidth <= containerWidth;
            if (!scrollDisabled) {

                // In the scrolling case the fetched views go back to the recycler, and after
                // finally the superclass lays out the attached children normally.
                for (int i = recycledViews.size() - 1; i >= 0; i--) {
                    // recycledViews were measured but not layouted res out of the screen
                    removeAndRecycleView(recycledViews.valueAt(i), recycler);
                }

            } else {

                // On tablets where every item fits at the widest width, all items get that width
                // and the row is centered. Example: maxItemWidth 200, 4 items and container 1048
                // give 800, a gutter of 124, and a first left edge of 140 after the divider.
                if (isTablet && Math.max(maxItemWidth, minItemWidth) * itemCount <= containerWidth) {
                    final int gutterSize = (containerWidth - maxItemWidth * itemCount) >> 1;
                    int curWidth = gutterSize + dividerWidth;
                    for (int i = 0; i < itemCount; i++) {
                        View child = removingViews.get(i);
                        if (child == null) {
                            child = recycledViews.get(i);
                            // Inserted at index i, so children stay in position order.
                            addView(child, i);
                        } else {
                            attachedViews.remove(i);
                        }
                        final int childHeight = getDecoratedMeasuredHeight(child);
                        final int childWidth = maxItemWidth;
                        final int right = curWidth + childWidth;
                        // Each item gets maxItemWidth, which can be wider than its own
                        // measurement, and its own decorated height from top 0; the next item
                        // starts at right.
                        layoutDecorated(child, curWidth, 0, right - 1, childHeight);
                        curWidth = right;
                    }
                } else {
                    // Leftover width is split into equal space on both sides of every item.
                    // Example: container 1048, total 900 and 3 items give 148 / 8 = 18, so the
                    // first item starts at 34 and each item takes its width plus 36.
                    final int space = (containerWidth - totalItemWidth) / ((itemCount + 1) << 1);
                    int curWidth = space + dividerWidth;
                    for (int i = 0; i < itemCount; i++) {
                        View child = removingViews.get(i);
                        if (child == null) {
                            child = recycledViews.get(i);
                            addView(child);
                        } else {
                            attachedViews.remove(i);
                        }

                        final int childHeight = getDecoratedMeasuredHeight(child);
                        final int measuredWidth = itemWidths.get(i);
                        final int right = curWidth + measuredWidth + space + space;
                        layoutDecorated(child, curWidth, 0, right - 1, childHeight);
                        curWidth = right;
                    }
                }

                // Attached children whose positions were not matched during layout are still in
                // the map and are detached here without recycling.
                final int attachedCount = removingViews.size();
                for (int i = attachedCount - 1; i >= 0; i--) {
                    detachView(removingViews.valueAt(i));
                }

                // Skips the superclass layout; finally still clears the scratch collections.
                return;
            }

        } catch (Throwable e) {
            // Any failure in the custom pass is printed, and the method falls through to the
            // superclass layout.
            e.printStackTrace();
        } finally {
            attachedViews.clear();
            recycledViews.clear();
            itemWidths.clear();
        }

        super.onLayoutChildren(recycler, state);
    }
}
