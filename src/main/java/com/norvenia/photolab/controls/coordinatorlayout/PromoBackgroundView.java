/*
 * Turns vertical drags on a framed container into nested-scroll events for an enclosing parent,
 * while still letting taps reach a click listener. Each touch passes through onTouchEvent into a
 * GestureDetector that calls back onDown, onScroll and onSingleTapUp on this same object. onDown
 * opens a vertical touch-type nested scroll, and onScroll forwards each vertical step through the
 * NestedScrollingChildHelper. The fields scrollStarted, cancelPending and lastTouchY are shared
 * between those callbacks and onTouchEvent, so the detector must see each event before
 * onTouchEvent decides what the superclass receives.
 */
package com.norvenia.photolab.controls.coordinatorlayout;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.stickers.utils.UtilsCommon;

public class PromoBackgroundView extends StatedFrameLayout implements NestedScrollingChild, GestureDetector.OnGestureListener {

    private static final String TAG = UtilsCommon.getTag("PromoBackgroundView");

    /**
     * Listener handed to the superclass in place of the real one, so the superclass still treats
     * the view as clickable while the real listener runs only from onSingleTapUp.
     */
    public final View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };
    /**
     * Created in init; every NestedScrollingChild method below delegates to it.
     */
    public NestedScrollingChildHelper nestedScrollingHelper;
    /**
     * Raw screen Y of the last forwarded touch point, or null when no gesture baseline exists; it
     * is boxed so that null can mark the missing baseline.
     */
    public Float lastTouchY;
    public GestureDetector gestureDetector;
    public View.OnClickListener clickListener;

    /**
     * Set by onScroll and cleared on up or cancel; while it is set, real events no longer reach
     * the superclass.
     */
    public boolean scrollStarted = false;
    /**
     * Set on each onScroll call; onTouchEvent then gives the superclass a synthetic ACTION_CANCEL
     * in place of that event and clears the flag.
     */
    public boolean cancelPending = false;

    public PromoBackgroundView(Context context) {
        super(context);
        init(context);
    }

    public PromoBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PromoBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PromoBackgroundView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Called by every constructor after the superclass is built; the helper must exist before
     * setNestedScrollingEnabled runs, because that override delegates to it.
     */
    public final void init(Context context) {
        nestedScrollingHelper = new NestedScrollingChildHelper(this);
        gestureDetector = new GestureDetector(context, this);

        // Without this the helper's startNestedScroll finds no parent, and onDown opens nothing.
        setNestedScrollingEnabled(true);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        nestedScrollingHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public final boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return nestedScrollingHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public final boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return nestedScrollingHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * Checks only a touch-type parent, matching the type used by startNestedScroll,
     * dispatchNestedPreScroll and stopNestedScroll here.
     */
    @Override
    public final boolean hasNestedScrollingParent() {
        return nestedScrollingHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    @Override
    public final boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow, ViewCompat.TYPE_TOUCH);
    }

    @Override
    public final boolean startNestedScroll(int axes) {
        return nestedScrollingHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    /**
     * The helper overload without a type argument targets the touch-type parent, the same one
     * opened by onDown.
     */
    @Override
    public final boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return nestedScrollingHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public final void stopNestedScroll() {
        nestedScrollingHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

    /**
     * Lets the helper end any nested scroll that is still open when the view leaves the window.
     */
    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        nestedScrollingHelper.onDetachedFromWindow();
    }

    @Override
    public final boolean isNestedScrollingEnabled() {
        return nestedScrollingHelper.isNestedScrollingEnabled();
    }

    /**
     * The real listener is kept in clickListener; the superclass gets only the empty listener, or
     * null when null is passed.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
        super.setOnClickListener(clickListener == null ? null : emptyClickListener);
    }

    /**
     * Clears both flags for the new gesture and records the raw Y as the baseline for the first
     * onScroll delta. Returns false without changes while the view is unavailable.
     */
    @Override
    public final boolean onDown(MotionEvent e) {
        if (UtilsCommon.isViewUnavailable(this)) {
            return false;
        }

        scrollStarted = false;
        cancelPending = false;
        if (e != null) {
            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
            lastTouchY = e.getRawY();
        }
        return true;
    }

    /**
     * Reports the fling as handled without dispatching any nested fling to the parent.
     */
    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return true;
    }

    /**
     * Ignores the detector's distanceY and derives its own delta from raw Y, which stays fixed
     * even when the parent moves this view. Example: lastTouchY 500 and e2 raw Y 470 give diff 30,
     * a positive dy sent to the parent as a pre-scroll.
     */
    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (UtilsCommon.isViewUnavailable(this)) {
            return false;
        }

        scrollStarted = true;
        cancelPending = true;
        if (e1 != null) {
            if (e2 == null) {
                lastTouchY = e1.getY();
            } else {
                if (lastTouchY == null) {
                    lastTouchY = e1.getY();
                }
                float eventY = e2.getRawY();
                float diff = lastTouchY - eventY;
                lastTouchY = eventY;
                // The cast truncates toward zero, so a diff of 2.7 is sent as 2.
                dispatchNestedPreScroll(0, (int) diff, null, null);
                // An all-zero nested scroll follows each pre-scroll, so the parent also gets an
                // onNestedScroll call for every step.
                dispatchNestedScroll(0, 0, 0, 0, null);
            }
        } else {
            // Without a down event there is no baseline, so it is cleared.
            lastTouchY = null;
        }
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
    }

    @Override
    public final void onShowPress(MotionEvent e) {
    }

    /**
     * With a listener, it runs the listener and consumes the tap. Without one, it closes the
     * nested scroll and drops the baseline.
     */
    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        if (UtilsCommon.isViewUnavailable(this)) {
            return false;
        }

        if (clickListener != null) {
            clickListener.onClick(this);
            return true;
        } else {
            stopNestedScroll();
            lastTouchY = null;
            return false;
        }
    }

    /**
     * Feeds the detector first, so its callbacks update the flags for this same event. Before a
     * drag, the superclass sees every event. Once dragging, the superclass sees only synthetic
     * cancels. Returns true whenever the view is available, so the rest of the gesture keeps
     * arriving.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (UtilsCommon.isViewUnavailable(this)) {
            return false;
        }

        int action = event.getAction();
        gestureDetector.onTouchEvent(event);
        if (!scrollStarted) {
            super.onTouchEvent(event);
        } else if (cancelPending) {
            // create cancel event if scroll handling was started
            cancelPending = false;
            int count = event.getPointerCount();
            // Copy the pointers of the input event.
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[count];
            for (int i = 0; i < count; ++i) {
                properties[i] = new MotionEvent.PointerProperties();
                event.getPointerProperties(i, properties[i]);
                coordinates[i] = new MotionEvent.PointerCoords();
                event.getPointerCoords(i, coordinates[i]);
            }

            // The cancel keeps the original times, pointers, state and flags, so the superclass
            // treats it as part of the same gesture; only the action differs.
            MotionEvent cancel = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                    MotionEvent.ACTION_CANCEL, count, properties, coordinates, event.getMetaState(),
                    event.getButtonState(), event.getXPrecision(), event.getYPrecision(),
                    event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());
            try {
                super.onTouchEvent(cancel);
            } finally {
                // Recycled in finally, so the pooled event is returned even if the superclass
                // throws.
                cancel.recycle();
            }
        }

        // Finger up or a cancel closes the nested scroll and clears per-gesture state. cancelPending
        // is reset in onDown instead.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            stopNestedScroll();
            lastTouchY = null;
            scrollStarted = false;
        }
        return true;
    }
}
