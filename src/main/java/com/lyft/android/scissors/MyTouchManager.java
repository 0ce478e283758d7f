/*
 * Holds the pan-and-zoom state for MyCropView. This is the image centre position in view
 * coordinates, the current scale and its limits, and a viewport size derived from the view size
 * and an aspect ratio. handleTouchEvent turns one-finger drags into translation and two-finger
 * pinches into scaling. update recomputes viewport, scale and position after a size or image
 * change, and applyTransform turns the state into an image matrix. lastManualScale and
 * lastManualPoint keep the latest choice so later updates can restore it; a point of -1,-1 means
 * none is stored.
 */
package com.lyft.android.scissors;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.Objects;

class MyTouchManager {

    public int viewportWidth;
    public int viewportHeight;
    /**
     * Per-slot positions from the previous event. A null entry means that pointer has just arrived
     * or is not down.
     */
    public final TouchPoint[] previousPoints;
    public final CropViewConfig config;
    /**
     * Runs from the origin to half the view size, so its right and bottom are the view centre.
     * This is the home position and the clamp centre.
     */
    public RectF cropBounds;
    /**
     * Per-slot positions from the latest event; a null slot means no pointer is down at that
     * index.
     */
    public final TouchPoint[] currentPoints;
    public float viewportRatio;
    public float minScale;
    public final float maxScale;
    /**
     * -1 until updateScale first runs.
     */
    public float scale = -1f;
    // where the image center lies, in view coordinates
    public final TouchPoint position = new TouchPoint();
    public float lastManualScale;
    public final PointF lastManualPoint = new PointF(-1f,-1f);

    public int imageWidth;
    public int imageHeight;
    /**
     * Half of how much the scaled image exceeds the viewport, which is how far the centre may move
     * from the view centre. The value is negative when the image is smaller than the viewport.
     */
    public int maxOffsetX;
    public int maxOffsetY;

    public MyTouchManager(CropViewConfig config) {
        // Only two slots are tracked, so pointers at index 2 or above have nowhere to be stored.
        pointerCount = 2;
        this.config = config;
        this.currentPoints = new TouchPoint[pointerCount];
        this.previousPoints = new TouchPoint[pointerCount];
        this.minScale = config.c;
        this.maxScale = config.b;
    }

    public final int pointerCount;

    /*
     * Called when user makes presses on the screen with one or more fingers
     * We will handle all the touches and again handle scale and viewport changes.
     **/
    public final void handleTouchEvent(MotionEvent motionEvent) {
        // ignore events that are for higher than expected pointer ids / indices -> like second finger on a single-touch
        int pointerIndex = motionEvent.getActionIndex();

        // An event with an action index of 2 or more returns before anything is updated, including
        // lastManualPoint.
        if (pointerIndex >= pointerCount) {
            return;
        }

        //before switch pointer down or up, update current pointer coordinates to latest position
        int actionMasked = motionEvent.getActionMasked();
        // When a pointer lifts, its slot is cleared without reading the pointer's last
        // coordinates.
        boolean pointerRemoved = actionMasked == MotionEvent.ACTION_POINTER_UP || actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL;

        TouchPoint[] currentPoints = this.currentPoints;
        TouchPoint[] previousPoints = this.previousPoints;
        if (pointerRemoved) {
            previousPoints[pointerIndex] = null;
            currentPoints[pointerIndex] = null;
        } else {
            for (int i = 0; i < pointerCount; i++) {
                // Slots follow the pointer index order within the event.
                if (i < motionEvent.getPointerCount()) {
                    float x = motionEvent.getX(i);
                    float y = motionEvent.getY(i);

                    if (currentPoints[i] == null) {
                        currentPoints[i] = new TouchPoint(x, y);
                        // A pointer that has just been placed has no previous point, so its first
                        // event does not move the image.
                        previousPoints[i] = null;
                    } else {
                        if (previousPoints[i] == null) {
                            previousPoints[i] = new TouchPoint();
                        }
                        previousPoints[i].a = currentPoints[i].a;
                        previousPoints[i].b = currentPoints[i].b;

                        currentPoints[i].a = x;
                        currentPoints[i].b = y;
                    }
                } else {
                    previousPoints[i] = null;
                    currentPoints[i] = null;
                }
            }
        }

        int oneOfPointersPressed = 0;

        for (TouchPoint currentPoint : currentPoints) {
            if (currentPoint != null) {
                oneOfPointersPressed++;
            }
        }

        TouchPoint position = this.position;

        if (oneOfPointersPressed == 1) {

            boolean isCurrentPointNotNull = currentPoints[0] != null;
            // If only slot 1 is filled, for example just after the first finger lifts, the move is
            // zero. The next event re-files the remaining finger into slot 0 as a fresh point.
            TouchPoint moveVector = isCurrentPointNotNull ? TouchPoint.b(currentPoints[0], previousPoints[0] == null ? currentPoints[0] : previousPoints[0]) : new TouchPoint();
            // drag
            position.a += moveVector.a;
            position.b += moveVector.b;
        }


        int twoOfPointersPressed = 0;

        for (TouchPoint currentPoint : currentPoints) {
            if (currentPoint != null) {
                twoOfPointersPressed++;
            }
        }

        if (twoOfPointersPressed == 2) {
            // pinch
            TouchPoint currentVector = TouchPoint.b(currentPoints[1], currentPoints[0]);
            // When either previous point is missing, the current pair is used on both sides, so
            // the factor becomes 1 unless the pair's value is 0.
            TouchPoint originalPinchVector = previousPoints[0] == null || previousPoints[1] == null ? TouchPoint.b(currentPoints[1], currentPoints[0]) : TouchPoint.b(previousPoints[1], previousPoints[0]);
            float currentPinchDistance = currentVector.a();
            float originalPinchDistance = originalPinchVector.a();
            // A zero original value falls back to a factor of 1 to avoid dividing by zero.
            float scaleFactor = originalPinchDistance == 0
                    ? 1f
                    : currentPinchDistance / originalPinchDistance;
            float scale = this.scale;
            float newScale = scaleFactor * scale;
            float minScale = this.minScale;
            // The result is clamped to the range minScale to maxScale. For example, scale 2 with
            // factor 1.5 gives 3, which becomes 2.5 if maxScale is 2.5.
            if (newScale < minScale) {
                newScale = minScale;
            }
            float maxScale = this.maxScale;
            if (newScale > maxScale) {
                newScale = maxScale;
            }

            // This is the relative change with the sign flipped. For example, a scale going from 2
            // to 2.5 gives -0.25.
            float changeInScale = (scale - newScale) / scale;
            this.scale = newScale;
            lastManualScale = newScale;

            // keep the point between the fingers in place while scaling
            TouchPoint position2 = TouchPoint.b(new TouchPoint((currentPoints[0].a + currentPoints[1].a) / 2.0F, (currentPoints[0].b + currentPoints[1].b) / 2.0F), position);

            position.a += position2.a * changeInScale;
            position.b += position2.b * changeInScale;

            // Offsets depend on scale, so they are refreshed before a later release clamps against
            // them.
            updateOffsets();
        }

        int pointerUp = actionMasked;
        boolean release = pointerUp == MotionEvent.ACTION_POINTER_UP || pointerUp == MotionEvent.ACTION_UP || pointerUp == MotionEvent.ACTION_CANCEL;

        // Position is clamped only when a pointer lifts or the gesture is cancelled. During the
        // gesture the image can move past its limits, and it snaps back on release.
        if (release) {
            this.clampPosition();
        }

        // Every handled event records the position as the manual point, so a later update restores
        // it instead of recentring.
        lastManualPoint.set(position.a, position.b);
    }

    public final void clampPosition() {

        RectF cropRect = this.cropBounds;
        // Before the first update there are no bounds, and the position is left as it is.
        if (cropRect == null) {
            return;
        }

        TouchPoint position = this.position;
        {
            float y = position.b;
            // cropBounds.bottom and cropBounds.right are the view centre, so each axis stays
            // within maxOffset of the centre. For example, a centre y of 960 with maxOffsetY 100
            // limits y to 860..1060.
            float top = cropRect.bottom;
            int maxOffsetY = this.maxOffsetY;
            if (top - y >= maxOffsetY) {
                y = top - maxOffsetY;
            } else if (y - top >= maxOffsetY) {
                y = top + maxOffsetY;
            }
            float x = position.a;
            float left = cropRect.right;
            int maxOffsetX = this.maxOffsetX;
            if (x <= left -  maxOffsetX) x =  left - maxOffsetX;
            else if (x > left + maxOffsetX ) x = left + maxOffsetX;
            position.a = x;
            position.b = y;
        }
    }

    public final void applyTransform(Matrix matrix) {
        // The steps are: move the image centre to the origin, scale, then translate to position.
        // As a result, position is where the image centre lands in view coordinates.
        matrix.postTranslate(-this.imageWidth / 2.0F, -this.imageHeight / 2.0F);

        float scale = this.scale;

        matrix.postScale(scale, scale);

        TouchPoint position = this.position;

        matrix.postTranslate(position.a, position.b);
        Objects.toString(position);
    }

    public final void update(int width, int height, int imageWidth, int imageHeight) {
        CropViewConfig config = this.config;
        // Copying the config ratio here means a value written directly to viewportRatio only lasts
        // until the next update.
        viewportRatio = config.a;

        cropBounds = new RectF(0, 0, width / 2.0F, height / 2.0F);

        float ratio = imageWidth / (float) imageHeight;
        float originalRatio = width / (float) height;
        float viewportRatio = config.a;

        // A config ratio of 0 means the image's own ratio is used.
        if (Float.compare(0.0F, viewportRatio) != 0) {
            ratio = viewportRatio;
        }
        // If the target is wider than the view, the viewport takes the full width minus config.d
        // on each side and derives its height; otherwise it is limited by height. For example, a
        // 1080x1920 view with ratio 1 and d 20 gives 1040x1040.
        if (ratio > originalRatio) {
            viewportWidth = width - config.d * 2;
            viewportHeight = (int) ((1 / ratio) * viewportWidth);
        } else {
            viewportHeight = height - config.d * 2;
            viewportWidth = (int) (viewportHeight * ratio);
        }

        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        // When the image size is unknown, only the viewport is set, and scale, offsets and
        // position keep their old values.
        if (imageWidth <= 0 || imageHeight <= 0) return;

        // The order matters: offsets need the new scale, and restorePosition clamps against those
        // offsets.
        updateScale();
        updateOffsets();
        restorePosition();
        clampPosition();
    }

    public final void updateOffsets() {
        // For example, an image 1000 wide at scale 1.2 with a 1040-wide viewport gives (1200 -
        // 1040) / 2 = 80.
        maxOffsetX = ((int) (imageWidth * scale) - viewportWidth) / 2;
        maxOffsetY = ((int) (imageHeight * scale) - viewportHeight) / 2;
    }

    public final void updateScale() {
        // This is the smallest scale at which the image covers the viewport on both axes. For
        // example, a 1040x1040 viewport and a 2000x1000 image give max(0.52, 1.04) = 1.04.
        minScale = Math.max((float)viewportWidth/(float)imageWidth, (float)viewportHeight/(float)imageHeight);
        // A stored manual scale below minScale, such as 0 or -1, yields minScale.
        scale = Math.max(lastManualScale, minScale);
    }

    public final void restorePosition() {
        // A stored manual point wins; otherwise the image centre goes to the view centre.
        if (lastManualPoint.x != -1f && lastManualPoint.y != -1f) {
            position.a = lastManualPoint.x;
            position.b = lastManualPoint.y;
        } else {
            position.a = cropBounds.right;
            position.b = cropBounds.bottom;
        }

        clampPosition();
    }

    public final void applyManualScale(float scale, PointF point) {
        // A null point falls back to the last manual scale and point; restorePosition recentres
        // only when no manual point is set.
        if (point != null) {
            // With an explicit point, the given scale becomes the manual scale, still raised to at
            // least minScale, and the given position is clamped.
            lastManualScale = scale;
            updateScale();
            updateOffsets();
            float x = point.x;
            float y = point.y;

            TouchPoint position = this.position;
            position.a = x;
            position.b = y;

            clampPosition();
        } else {
            // This -1 is overwritten straight away by updateScale, which takes the stored manual
            // scale or minScale.
            this.scale = -1f;
            updateScale();
            updateOffsets();
            restorePosition();
        }
    }

}
