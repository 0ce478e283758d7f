/*
 * A RecyclerView with four additions: a switch that stops it handling touches, a listener that
 * sees key events before the input method, padding offsets that reach over the padding when
 * clip-to-padding is off, and a setLayoutManager that enables recycle-on-detach for three layout
 * manager types. Everything else is left to RecyclerView.
 */
package com.norvenia.photolab.controls.recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

public class ExtendedRecyclerView extends RecyclerView {

    /**
     * When false, onTouchEvent and onInterceptTouchEvent both return false without calling the
     * superclass, so the list neither scrolls nor steals touches from its children.
     */
    public boolean scrollingEnabled = true;
    /**
     * Set through setOnDispatchKeyEventPreImeListener; null means keys go straight to the
     * superclass.
     */
    public OnKeyListener dispatchKeyListener;

    public ExtendedRecyclerView(Context context) {
        super(context);
    }

    public ExtendedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return scrollingEnabled && super.onTouchEvent(e);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent e) {
        return scrollingEnabled && super.onInterceptTouchEvent(e);
    }

    public void setScrollingEnabled(boolean enabled) {
        scrollingEnabled = enabled;
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Asks View to apply the offsets below only when clip-to-padding is off.
     */
    @Override
    public final boolean isPaddingOffsetRequired() {
        return !getClipToPadding();
    }

    @Override
    public int getTopPaddingOffset() {
        // Example: with paddingTop 24, the offset is -24, which moves the top edge from the padded
        // edge out to the view's own edge; bottom and right use positive values to move outward
        // the same way.
        return getClipToPadding() ? super.getTopPaddingOffset() : -getPaddingTop();
    }

    @Override
    public int getBottomPaddingOffset() {
        return getClipToPadding() ? super.getBottomPaddingOffset() : getPaddingBottom();
    }

    @Override
    public int getLeftPaddingOffset() {
        return getClipToPadding() ? super.getLeftPaddingOffset() : -getPaddingLeft();
    }

    @Override
    public int getRightPaddingOffset() {
        return getClipToPadding() ? super.getRightPaddingOffset() : getPaddingRight();
    }

    /**
     * The flag is set before the manager is handed to the superclass.
     * FixStaggeredGridLayoutManager has no such setter, so its own recycleOnDetach field is set
     * instead and read in its onDetachedFromWindow.
     */
    @Override
    public void setLayoutManager(LayoutManager layout) {
        if (layout instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layout).setRecycleChildrenOnDetach(true);
        } else if (layout instanceof FlexboxLayoutManager) {
            ((FlexboxLayoutManager) layout).setRecycleChildrenOnDetach(true);
        } else if (layout instanceof FixStaggeredGridLayoutManager) {
            ((FixStaggeredGridLayoutManager) layout).recycleOnDetach = true;
        }
        super.setLayoutManager(layout);
    }

    @Override
    public final boolean dispatchKeyEventPreIme(KeyEvent event) {
        // The listener runs first and gets -1 as the key code for a null event. The superclass
        // handles the event only when there is no listener or the listener returns false.
        return (dispatchKeyListener != null && dispatchKeyListener.onKey(this,
                event != null ? event.getKeyCode() : -1, event)) || super.dispatchKeyEventPreIme(event);
    }

    public void setOnDispatchKeyEventPreImeListener(OnKeyListener dispatchKeyListener) {
        this.dispatchKeyListener = dispatchKeyListener;
    }
}
