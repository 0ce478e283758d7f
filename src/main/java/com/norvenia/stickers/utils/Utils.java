/*
 * Gathers helpers for geometry, color, resources and threads. The only shared state is the
 * ToastInspector that showToast consults before building a toast, so a repeat of the same message
 * within its display window is dropped. movePointTowards builds on lerpPoint, and TileDrawable
 * relies on getDrawableResId throwing rather than returning 0.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;

import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import unnamed.CameraPreviewHelper;

@SuppressWarnings("UnusedParameters")
public class Utils extends UtilsCommon {

    public static final ToastInspector toastInspector = new ToastInspector();

    @SuppressWarnings("UnusedParameters")
    public static void showToast(Context context, int text, ToastType type) {
        // Text is passed as null, so only the resource id and the elapsed time decide; the same
        // TIP id requested 0.5 s after the last one is suppressed.
        if (toastInspector.shouldShow(null, text, type.isShort)) {
            ToastUtils.makeToast(context, context.getString(text), type).show();
        }
    }

    public static Uri contentUri(String name) {
        return Uri.parse("content://com.norvenia.stickers/".concat(name));
    }

    public static void checkCurrentThreadInterrupted() throws InterruptedException {
        checkThreadInterrupted(Thread.currentThread());
    }

    public static void checkThreadInterrupted(Thread task) throws InterruptedException {
        if (task != null && task.isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, unlike ==.
     */
    public static boolean rectsEqual(RectF rect1, RectF rect2) {
        if (rect1 == rect2) {
            return true;
        }

        if (rect2 == null || rect1 == null) {
            return false;
        }

        //noinspection SimplifiableIfStatement
        if (Float.compare(rect1.left, rect2.left) != 0
                || Float.compare(rect1.top, rect2.top) != 0
                || Float.compare(rect1.right, rect2.right) != 0
                || Float.compare(rect1.bottom, rect2.bottom) != 0) {
            return false;
        }

        return true;
    }

    public static double getColorDarkness(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Darkness is 1 minus the weighted luminance of the color
        final double RDark = 0.299;
        final double GDark = 0.587;
        final double BDark = 0.114;
        final double SGreyed = 255;
        // The weights sum to 1, so the result runs from 0 for white to 1 for black; pure red gives
        // 1 - 0.299 = 0.701.
        return 1 - (BDark * b + (GDark * g + RDark * r)) / SGreyed;
    }

    public static int getDrawableResId(Context context, String resName) throws Resources.NotFoundException {
        int id = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        // getIdentifier returns 0 when nothing matches; an exception is thrown instead so callers
        // never get an invalid id.
        if (id == 0) {
            throw new Resources.NotFoundException(resName);
        }

        return id;
    }

    public static int getBlurRadius(Context context) throws OutOfMemoryError {
        int radius = 3;

        try {
            int heapSize = UtilsCommon.getHeapSizeMb(context, false);

            // Heap in MB: 32 or less keeps 3, 48 gives 5, 100 gives 10, 256 gives 20; if reading
            // the heap size throws an Exception, 3 is kept.
            if (heapSize > 32) {
                if (heapSize <= 64) {
                    radius = 5;
                } else if (heapSize <= 128) {
                    radius = 10;
                } else {
                    radius = 20;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return radius;
    }

    public static void lerpPoint(PointF outputPoint, PointF finalPoint, float t, PointF pointToFill) {

        float x = CameraPreviewHelper.scaleOffsetFloat(finalPoint.x, outputPoint.x, t, outputPoint.x);
        // With y = start + (end - start) * t, t = 0 keeps the first point and t = 1 reaches the
        // final point.
        float y = (finalPoint.y - outputPoint.y) * t + outputPoint.y;
        pointToFill.set(x, y);
    }

    public static void movePointTowards(PointF inputPoint, PointF towardsPoint, float speed, PointF destPoint) {

        float xInput = inputPoint.x;
        float yInput = inputPoint.y;
        float xTowards = towardsPoint.x;
        float yTowards = towardsPoint.y;

        float deltaX = xTowards - xInput;
        float deltaY = yTowards - yInput;
        float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        // Steps by speed along the line but never past halfway: from (0,0) toward (0,10), speed 2
        // gives t = 0.2 and y = 2, while speed 8 is capped at t = 0.5 and y = 5.
        float lerpParam = Math.min(0.5f, speed / distance);
        lerpPoint(inputPoint, towardsPoint, lerpParam, destPoint);
    }

    @SuppressWarnings("FieldCanBeLocal")
    public static class ToastInspector {

        public long lastTime;
        public long durationNanos;
        public int key;
        public String text;

        public final boolean shouldShow(String text, int key, boolean isShort) {
            long nanoTime = System.nanoTime();
            long timeDiff = nanoTime - lastTime;
            // A null text or a key of -1 skips that comparison, so expiry of the window alone can
            // then let the call through.
            if (timeDiff > durationNanos || (text != null && !text.equals(this.text))
                    || (key != -1 && key != this.key)) {
                lastTime = System.nanoTime();
                // The window is 1 s for short toasts and 2 s for long ones, in nanoseconds;
                // 2,000,000,000 still fits in an int.
                durationNanos = (isShort ? 1000 : 2000) * 1000000;
                this.key = key;
                this.text = text;

                return true;
            }
            return false;
        }
    }

}
