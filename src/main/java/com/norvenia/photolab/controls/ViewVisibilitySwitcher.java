/*
 * Keeps one of two views shown at a time. setVisibleView records which view is wanted and makes it
 * VISIBLE. On the next global layout pass of either view's tree, the other view is set GONE, but
 * only if both are then VISIBLE. So the newly shown view is laid out before the old one
 * disappears.
 */
package com.norvenia.photolab.controls;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.cardview.widget.CardView;

public class ViewVisibilitySwitcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View firstView;
    public final View secondView;

    public boolean firstVisible = true;

    public ViewTreeObserver firstObserver;
    public ViewTreeObserver secondObserver;

    public boolean firstListenerAdded;
    public boolean secondListenerAdded;

    public ViewVisibilitySwitcher(View firstView, CardView secondView) {
        this.firstView = firstView;
        this.secondView = secondView;

        registerListeners();
    }

    public final void registerListeners() {
        // Observers are fetched once and kept. The constructor's call may find them not yet alive,
        // so setVisibleView runs this again. The flags stop this listener from being added to the
        // same observer twice.
        if (firstObserver == null)
            firstObserver = firstView.getViewTreeObserver();

        if (secondObserver == null)
            secondObserver = secondView.getViewTreeObserver();

        if (!firstListenerAdded && firstObserver != null && firstObserver.isAlive()) {
            firstObserver.addOnGlobalLayoutListener(this);
            firstListenerAdded = true;
        }

        if (!secondListenerAdded && secondObserver != null && secondObserver.isAlive()) {
            secondObserver.addOnGlobalLayoutListener(this);
            secondListenerAdded = true;
        }
    }

    public final void setVisibleView(boolean first) {
        registerListeners();

        firstVisible = first;
        View view = first ? firstView : secondView;
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onGlobalLayout() {
        View visibleView = firstVisible ? firstView : secondView;
        View invisibleView = firstVisible ? secondView : firstView;

        // Acts only when both views are visible, so a view that is already hidden or invisible is
        // left as it is.
        if (invisibleView.getVisibility() == View.VISIBLE && visibleView.getVisibility() == View.VISIBLE) {
            invisibleView.setVisibility(View.GONE);
        }
    }
}
