/*
 * Turns a one-finger drag of a corner edit icon into scale, rotation and focus values through the
 * two-finger detector interface. The caller sets pivot, downEvent and started. Each updateRotation
 * mirrors the touch through the pivot to act as a virtual second finger, then caches vectors,
 * angles and focus. getScaleFactor derives its ratio lazily from those vectors, and reset recycles
 * the held events.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.norvenia.stickers.R;

public class OneTouchScaleAndRotateGestureDetector implements IBCScaleAndRotateGestureDetector {

    public final Context context;
    public final ScaleAndRotateGestureDetector.OnScaleAndRotateGestureListener listener;

    /**
     * Every touch coordinate is shifted up and left by this half icon size.
     */
    public final float iconHalfSize;

    public MotionEvent downEvent;
    public MotionEvent lastEvent;

    public boolean started;

    public PointF pivot;

    public float vector1X;
    public float vector1Y;
    public float vector2X;
    public float vector2Y;

    public double angle1;
    public double angle2;

    public float focusX;
    public float focusY;

    public float scale;
    public float currentLength;
    public float previousLength;
    public final PointF currentPoint = new PointF();
    public final PointF previousPoint = new PointF();
    public float threshold = 5f;

    public OneTouchScaleAndRotateGestureDetector(Context context,
            ScaleAndRotateGestureDetector.OnScaleAndRotateGestureListener listener) {

        this.context = context;
        this.listener = listener;

        iconHalfSize = context.getResources().getDimension(R.dimen.stckr_stickers_right_bottom_edit_icon_size) * 0.5F;
    }

    /**
     * A value of -1 marks a cache as stale. updateRotation resets all three, so each is recomputed
     * once per event. Example: vector lengths 50 then 75 give a scale of 1.5.
     */
    @Override
    public float getScaleFactor() {
        if (scale == -1F) {
            float currentLength;
            if ((currentLength = this.currentLength) == -1F) {
                currentLength = (float) Math.sqrt(vector2X * vector2X + vector2Y * vector2Y);
                this.currentLength = currentLength;
            }

            float previousLength;
            if ((previousLength = this.previousLength) == -1F) {
                previousLength = (float) Math.sqrt(vector1X * vector1X + vector1Y * vector1Y);
                this.previousLength = previousLength;
            }

            scale = currentLength / previousLength;
        }

        return scale;
    }

    @Override
    public float getFocusX() {
        return focusX;
    }

    @Override
    public float getFocusY() {
        return focusY;
    }

    /**
     * This is a difference of two atan2 angles, so it lies between -360 and 360 degrees and is not
     * wrapped.
     */
    @Override
    public double getRotationDegrees() {
        return Math.toDegrees(angle2) - Math.toDegrees(angle1);
    }

    /**
     * Mirrors the touch through pivot, keeping it at least threshold * 4 (20 by default) away. A
     * touch 40 away gives the exact reflection; one 10 away gets normH 0.5 and lands 20 away on
     * the opposite side.
     */
    public void updateTouchPoint(MotionEvent event) {
        if (pivot == null) {
            return;
        }

        final float x = event.getX(0) - iconHalfSize;
        final float y = event.getY(0) - iconHalfSize;

        float distH = Math.abs(x - pivot.x);
        float distV = Math.abs(y - pivot.y);

        float vectorLength = (float) Math.sqrt(distH * distH + distV * distV);
        float normH = Math.min(1F, vectorLength / (threshold * 4F));

        float distHNorm = distH / normH;
        float distVNorm = distV / normH;

        float fX = pivot.x + (x > pivot.x ? -distHNorm : distHNorm);
        float fY = pivot.y + (y > pivot.y ? -distVNorm : distVNorm);

        this.currentPoint.set(fX, fY);
    }

    public boolean isActive() {
        return started && pivot != null;
    }

    public void reset() {
        if (downEvent != null) {
            downEvent.recycle();
            downEvent = null;
        }

        if (lastEvent != null) {
            lastEvent.recycle();
            lastEvent = null;
        }

        started = false;
    }

    /**
     * downEvent must be set whenever pivot is. vector1 joins the down touch to the previous
     * mirrored point, which is the origin before the first call. vector2 joins the current touch
     * to the new mirrored point, and the focus is its midpoint.
     */
    public void updateRotation(MotionEvent event) {
        if (pivot == null) {
            return;
        }

        if (lastEvent != null) {
            lastEvent.recycle();
        }

        lastEvent = MotionEvent.obtain(event);

        currentLength = -1F;
        previousLength = -1F;
        scale = -1F;

        final MotionEvent currentEvent = event;
        final MotionEvent previousEvent = this.downEvent;

        updateTouchPoint(event);

        final float previousFocusX = previousPoint.x;
        final float previousFocusY = previousPoint.y;

        final float previousX = previousEvent.getX(0) - iconHalfSize;
        final float previousY = previousEvent.getY(0) - iconHalfSize;

        final float currentFocusX = currentPoint.x;
        final float currentFocusY = currentPoint.y;

        final float currentX = currentEvent.getX(0) - iconHalfSize;
        final float currentY = currentEvent.getY(0) - iconHalfSize;
        previousPoint.set(currentFocusX, currentFocusY);

        vector1X = previousX - previousFocusX;
        vector1Y = previousY - previousFocusY;
        vector2X = currentX - currentFocusX;
        vector2Y = currentY - currentFocusY;

        angle1 = Math.atan2(vector1Y, vector1X);
        angle2 = Math.atan2(vector2Y, vector2X);

        focusX = currentFocusX + vector2X * 0.5F;
        focusY = currentFocusY + vector2Y * 0.5F;

        currentEvent.getEventTime();
        previousEvent.getEventTime();
    }
}
