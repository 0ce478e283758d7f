/*
 * Stacks several frame drawables, parsed from a comma-separated list of "type|value" specs and
 * built through FrameDrawableFactory. Rect values, rotation, alpha and drawing calls are forwarded
 * to every layer in list order, so later layers paint over earlier ones. Padding is the per-side
 * maximum across the layers.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class LayerFrameDrawable extends FrameDrawable {

    public final FrameDrawable[] layers;
    /**
     * Accumulates the combined padding that getPadding returns.
     */
    public final Rect padding = new Rect();

    public LayerFrameDrawable(Context context, Frame frame, String value) {
        super(context, frame);

        final ArrayList<Frame> list = new ArrayList<>();
        try {
            int index1 = 0, index2;
            // "2|#FF0000,1|frame_a" yields two Frames and a value with no comma yields one;
            // because the split happens at every comma, no layer's value can contain one.
            do {
                index2 = value.indexOf(",", index1);

                String type = index2 == -1 ? value.substring(index1) : value.substring(index1, index2);

                list.add(new Frame(type));

                index1 = index2 + 1;
            } while (index2 != -1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        layers = new FrameDrawable[list.size()];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = FrameDrawableFactory.create(context, list.get(i));
        }
    }

    @Override
    public int setRectValues(float topLeftX, float topLeftY, float bottomRightX, float bottomRightY, boolean isTracking) {
        int result = super.setRectValues(topLeftX, topLeftY, bottomRightX, bottomRightY, isTracking);
        // layers is still null if this runs before the constructor assigns it, for example from
        // the superclass constructor; the check prevents a NullPointerException in that case.
        if (layers != null) {
            for (FrameDrawable layer : layers) {
                layer.setRectValues(topLeftX, topLeftY, bottomRightX, bottomRightY, isTracking);
            }
        }

        return result;
    }

    @Override
    public boolean setRotation(float rotation) {
        super.setRotation(rotation);

        if (layers == null) return true;

        for (FrameDrawable layer : layers) {
            layer.setRotation(rotation);
        }

        return true;
    }

    @Override
    public void drawScaled(Canvas canvas, Matrix matrix, Matrix imageRoundMatrix, PointF destTopLeft) {
        for (FrameDrawable layer : layers) {
            layer.drawScaled(canvas, matrix, imageRoundMatrix, destTopLeft);
        }
    }

    @Override
    public void drawInBounds(Canvas canvas, RectF bounds) {
        if (layers == null) return;

        for (FrameDrawable layer : layers) {
            layer.drawInBounds(canvas, bounds);
        }
    }

    @Override
    public Rect getPadding() {
        Rect result = this.padding;

        if (layers == null) return result;

        // Example: layer paddings of 3,3,3,3 and 0,5,0,5 give 3,5,3,5. Because the field is never
        // reset, a side never shrinks between calls.
        for (FrameDrawable layer : layers) {
            Rect r = layer.getPadding();
            result.set(Math.max(result.left, r.left),
                    Math.max(result.top, r.top),
                    Math.max(result.right, r.right),
                    Math.max(result.bottom, r.bottom)
            );
        }

        return result;
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha is passed only to the layers.
        if (layers == null) return;

        for (FrameDrawable layer : layers) {
            layer.setAlpha(alpha);
        }
    }
}
