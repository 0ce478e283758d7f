/*
 * Recognises a two-finger gesture and reports it to a StickersImageView as either a pinch scale or
 * a rotation. A second finger going down snapshots the event as prevEvent. If either finger sits
 * in the screen's edge-slop border, the detector waits in a tracking state; otherwise the gesture
 * starts at once. While active, each accepted move recomputes the finger vectors against
 * prevEvent, classifies the gesture from a running history and calls handleScale. It then makes
 * that move the new prevEvent, so each callback measures the change since the last one.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.norvenia.stickers.controls.StickersImageView;

import java.util.LinkedList;

public class ScaleAndRotateGestureDetector implements IBCScaleAndRotateGestureDetector {

    public final Context context;

    /**
     * True between handleScaleBegin and reset; selects which switch in onTouchEvent handles the
     * event.
     */
    public boolean gestureActive;
    /**
     * True while two fingers are down but at least one is in the edge border; each move re-checks
     * this. It is only set after prevEvent has been filled, which the later recycle relies on.
     */
    public boolean tracking;
    /**
     * Never called directly; every callback casts it to StickersImageView, so any other
     * implementation makes onTouchEvent throw, log and reset.
     */
    public final OnScaleAndRotateGestureListener listener;

    public Gesture gesture;
    public MotionEvent prevEvent;
    public MotionEvent currEvent;
    /**
     * Border width in pixels; a finger closer than this to the left or top edge counts as outside.
     */
    public final float edgeSlop;

    /**
     * Screen size minus edgeSlop, recomputed on each second-finger down; coordinates beyond these
     * count as outside.
     */
    public float maxX;
    public float maxY;

    public float pressure;
    public float prevPressure;

    /**
     * Set to -1 when both fingers are in the border; otherwise a view-local pointer position or
     * the midpoint of the two fingers.
     */
    public float focusX;
    public float focusY;

    /**
     * vector1 runs from pointer 0 to pointer 1 in the current event and vector0 does the same in
     * prevEvent; angle1 and angle0 are their atan2 angles.
     */
    public float vector1X;
    public float vector1Y;
    public float vector0X;
    public float vector0Y;

    public double angle1;
    public double angle0;

    /**
     * scaleFactor, span and prevSpan hold -1 after saveVectors until the getters fill them lazily.
     * Going by the code, prevSpan is the current finger distance and span is the previous one.
     */
    public float scaleFactor;

    /**
     * Scores from determineGesture, at most 31 of them, with rotationSum kept equal to their
     * total.
     */
    public final LinkedList<Double>  angleHistory = new LinkedList<>();
    public double rotationSum;

    public float span;
    public float prevSpan;

    public ScaleAndRotateGestureDetector(Context context, OnScaleAndRotateGestureListener listener) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);

        this.context = context;
        this.listener = listener;
        this.edgeSlop = viewConfiguration.getScaledEdgeSlop();
    }

    @Override
    public final float getScaleFactor() {
        // Computed once per saveVectors as current distance over previous distance, so fingers
        // moving from 100 px to 120 px apart give 1.2.
        if (scaleFactor == -1) {
            if (prevSpan == -1) {
                prevSpan = (float) Math.sqrt(vector1X * vector1X + vector1Y * vector1Y);
            }

            float l2 = prevSpan;

            if (span == -1) {
                span = (float) Math.sqrt(vector0X * vector0X + vector0Y * vector0Y);
            }

            scaleFactor = l2 / span;
        }

        // A rotate gesture reports no scaling; UNSPECIFIED and SCALE both report the measured
        // factor.
        return gesture == Gesture.ROTATE ? 1 : scaleFactor;
    }

    @Override
    public final float getFocusY() {
        return focusY;
    }

    @Override
    public final float getFocusX() {
        return focusX;
    }

    @Override
    public final double getRotationDegrees() {
        // Mirrors getScaleFactor: a scale gesture reports no rotation.
        return gesture == Gesture.SCALE ? 0 : angleDiffDegrees();
    }

    private double angleDiffDegrees() {
        // Wraps the difference into -180..180 so crossing the atan2 seam is not read as a
        // near-full turn: going from 170° to -170° gives -340, corrected to 20.
        double diff = Math.toDegrees(angle1) - Math.toDegrees(angle0);
        if (diff > 180) {
            diff -= 360;
        } else if (diff < -180) {
            diff += 360;
        }
        return diff;
    }

    public final Gesture determineGesture() {
        double degreeDiff = Math.abs(angleDiffDegrees());
        // if scale by 10%, subtract 10 degrees of rotation
        if (prevSpan == -1) {
            prevSpan = (float) Math.sqrt(vector1X * vector1X + vector1Y * vector1Y);
        }
        float prevSpanDiff = prevSpan;

        if (span == -1) {
            span = (float) Math.sqrt(vector0X * vector0X + vector0Y * vector0Y);
        }

        // Scores this move as rotation minus the percent change in distance: 3° of turn while the
        // distance goes from 100 to 105 scores 3 - 5 = -2.
        degreeDiff -= Math.abs(1.0f - prevSpanDiff / span) * 100;
        // Drops the oldest score once more than 30 are held, so the decision follows the most
        // recent moves.
        if (angleHistory.size() > 30) {
            rotationSum -= angleHistory.removeFirst();
        }
        angleHistory.addLast(degreeDiff);
        rotationSum += degreeDiff;

        // A zero or negative total counts as scale.
        return rotationSum > 0 ? Gesture.ROTATE : Gesture.SCALE;
    }

    public final boolean onTouchEvent(MotionEvent event) {
        try {
            int action = event.getAction();
            if (!gestureActive) {
                int index;
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE: {
                        if (tracking) {
                            // A finger lifted while tracking leaves one pointer, so moves are not
                            // consumed until another finger comes down.
                            if (event.getPointerCount() < 2) {
                                event.getPointerCount();
                                return false;
                            }
                            float maxX = this.maxX;
                            float maxY = this.maxY;
                            float x = event.getRawX();
                            float y = event.getRawY();
                            // Converts pointer 1 to screen coordinates by adding pointer 0's
                            // raw-minus-local offset: rawX 300, getX 100 and getX(1) 250 give 450.
                            float nx = x-event.getX()+event.getX(1);
                            float ny = y-event.getY()+event.getY(1);
                            boolean outside0 = x < edgeSlop || y < edgeSlop || x > maxX || y > maxY;
                            boolean outside1 = nx < edgeSlop || ny < edgeSlop || nx > maxX || ny > maxY;
                            // With one finger in the border, focus follows the other finger; with
                            // both in it, focus is -1.
                            if (outside0 && outside1) {
                                focusX = -1;
                                focusY = -1;
                            } else if (outside0) {
                                focusX = event.getX(1);
                                focusY = event.getY(1);
                            } else if (outside1) {
                                focusX = event.getX(0);
                                focusY = event.getY(0);
                            } else {
                                // Both fingers are now inside, so the current event replaces the
                                // older down snapshot and the first handleScale measures from here
                                // rather than from where the fingers started.
                                tracking = false;
                                prevEvent.recycle();
                                prevEvent = MotionEvent.obtain(event);
                                saveVectors(event);
                                ((StickersImageView) listener).handleScaleBegin(this);
                                gestureActive = true;
                            }
                        }
                    }
                    return true;
                    case MotionEvent.ACTION_POINTER_UP:
                        if (tracking) {
                            // focus on the pointer that stays down
                            index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                            // Example: when pointer 1 lifts the index is 1, so focus moves to
                            // pointer 0; tracking stays on.
                            focusX = event.getX(index == 0 ? 1 : 0);
                            focusY = event.getY(index == 0 ? 1 : 0);
                        }
                        return true;
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        if (event.getPointerCount() < 2) {
                            event.getPointerCount();
                            return false;
                        }
                        // maxX and maxY use the fields as scratch before they hold screen width
                        // and height minus the slop.
                        maxX = edgeSlop;
                        maxY = edgeSlop;

                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        maxX = dm.widthPixels - maxX;
                        maxY = dm.heightPixels - maxY;

                        // Clears any earlier gesture and recycles its events before the new
                        // snapshot is taken.
                        reset();
                        // saveVectors reads prevEvent, so it must be set first; comparing the
                        // event with itself gives zero rotation and a scale of 1.
                        prevEvent = MotionEvent.obtain(event);
                        saveVectors(event);

                        float maxX = this.maxX;
                        float maxY = this.maxY;
                        float x = event.getRawX();
                        float y = event.getRawY();
                        float nx = x-event.getX()+event.getX(1);
                        float ny = y-event.getY()+event.getY(1);
                        boolean outside0 = x < edgeSlop || y < edgeSlop || x > maxX || y > maxY;
                        boolean outside1 = nx < edgeSlop || ny < edgeSlop || nx > maxX || ny > maxY;
                        if (outside0 && outside1) {
                            focusX = -1;
                            focusY = -1;
                            tracking = true;
                        } else if (outside0) {
                            focusX = event.getX(1);
                            focusY = event.getY(1);
                            tracking = true;
                        } else if (outside1) {
                            focusX = event.getX(0);
                            focusY = event.getY(0);
                            tracking = true;
                        } else {
                            ((StickersImageView) listener).handleScaleBegin(this);
                            gestureActive = true;
                        }
                    }
                    return true;
                }
            } else {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE: {
                        saveVectors(event);

                        // Skips moves where the fingers' summed pressure is at most two thirds of
                        // prevEvent's, e.g. 0.6 against 1.0. prevEvent then stays put, so the next
                        // accepted move measures from the older event.
                        if ((pressure / prevPressure) > 0.67f) {
                            gesture = determineGesture();
                            ((StickersImageView) listener).handleScale(this);
                            prevEvent.recycle();
                            prevEvent = MotionEvent.obtain(event);
                        }
                    }
                    return true;
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        // appear more than two fingers - ignore
                    }
                    return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE: {
                        // Ends the gesture without a further listener call.
                        reset();
                    }
                    return true;
                    case MotionEvent.ACTION_POINTER_UP: {
                        // The lifting finger is still in this event, so both pointers can be read;
                        // the final vectors and focus survive reset.
                        saveVectors(event);

                        int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                        focusX = event.getX(index == 0 ? 1 : 0);
                        focusY = event.getY(index == 0 ? 1 : 0);

                        reset();
                    }
                    return true;
                }
                // Other actions, such as ACTION_UP, are consumed while active without changing
                // state.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            reset();
            return true;
        }
        // Reached only when inactive and the action is not a move or pointer change, such as the
        // first ACTION_DOWN, so the view can handle it.
        return false;
    }

    /**
     * Recycles held events and clears the flags and rotation history; focus, vectors and cached
     * spans are left as they were.
     */
    public final void reset() {
        if (prevEvent != null) {
            prevEvent.recycle();
            prevEvent = null;
        }
        if (currEvent != null) {
            currEvent.recycle();
            currEvent = null;
        }
        tracking = false;
        gestureActive = false;

        // special logic for rotation:
        gesture = Gesture.UNSPECIFIED;
        angleHistory.clear();
        rotationSum = 0;
    }

    /**
     * Requires prevEvent to be set and two pointers in both events. It keeps a copy of the event,
     * invalidates the cached spans and scale, then recomputes vectors, angles, focus and pressure.
     */
    public final void saveVectors(MotionEvent event) {
        if (currEvent != null) {
            currEvent.recycle();
        }
        currEvent = MotionEvent.obtain(event);
        prevSpan = -1;
        span = -1;
        scaleFactor = -1;
        {
            MotionEvent e0 = prevEvent;
            MotionEvent e1 = event;

            float vx0 = e0.getX(0), vx1 = e0.getX(1);
            float vy0 = e0.getY(0), vy1 = e0.getY(1);
            float vx3 = e1.getX(0), vx2 = e1.getX(1);
            float vy3 = e1.getY(0), vy2 = e1.getY(1);

            float dx0 = vx1 - vx0;
            float dy0 = vy1 - vy0;

            float dx1 = vx2 - vx3;
            float dy1 = vy2 - vy3;

            vector0X = dx0;
            vector0Y = dy0;
            vector1X = dx1;
            vector1Y = dy1;

            angle0 = Math.atan2(dy0, dx0);
            angle1 = Math.atan2(dy1, dx1);

            // midpoint between the current pointers
            focusX = dx1 * 0.5f + vx3;
            // Example: pointers at (100,200) and (300,400) put the focus at (200,300).
            focusY = dy1 * 0.5f + vy3;

            {
                MotionEvent e1a = e1;
                MotionEvent e0a = e0;

                //ptrsPressure
                float pu = e1a.getPressure(0);
                // Summed pressure of both fingers, compared with prevPressure by the ratio check
                // in onTouchEvent.
                pressure = pu + e1a.getPressure(1);
                float pd = e0a.getPressure(0);
                prevPressure = pd + e0a.getPressure(1);
            }
        }
    }

    /**
     * UNSPECIFIED lasts from reset until the first accepted move; while it holds, both getters
     * report their raw values.
     */
    public enum Gesture {
        UNSPECIFIED,
        SCALE,
        ROTATE
    }

    /**
     * Empty marker; the implementation must also be a StickersImageView because callbacks go
     * through that cast.
     */
    public interface OnScaleAndRotateGestureListener {
    }
}
