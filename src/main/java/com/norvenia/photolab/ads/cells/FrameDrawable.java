/*
 * A ShapeDrawable that paints two vertical gradient bands, one at the top and one at the bottom of
 * a view behind ad content. Each band is 48dp tall, converted to pixels for the current display.
 * The top band fades from translucent black to transparent. The bottom band darkens toward its top
 * edge when group is true, and toward the bottom edge otherwise. The ad's aspect ratio is read
 * once at construction.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.util.TypedValue;

class FrameDrawable extends ShapeDrawable {

    public FrameDrawable(Context context, INativeAd ad, boolean group) {
        super(new FrameShape(ad, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, context.getResources().getDisplayMetrics()),
                new int[]{0x88000000, 0x00000000},
                new float[]{0f, 1f},
                new int[]{group ? 0x3c000000 : 0x00000000, group ? 0x00000000 : 0x3c000000},
                new float[]{0f, 1f}));
        getPaint().setStyle(Paint.Style.FILL);
    }

    public static class FrameShape extends Shape {

        public final float frameSize;
        public final float aspectRatio;

        public float lastFrameSize;
        private float lastHeight;

        public final int[] startColors;
        public final int[] endColors;
        public final float[] startPositions;
        public final float[] endPositions;

        public final Paint startPaint = new Paint(Paint.DITHER_FLAG);
        public final Paint endPaint = new Paint(Paint.DITHER_FLAG);

        public FrameShape(INativeAd ad, float frameSize, int[] startColors, float[] startPositions, int[] endColors, float[] endPositions) {
            this.aspectRatio = ad.getAspectRatio();
            this.frameSize = frameSize;

            this.startColors = startColors;
            this.startPositions = startPositions;
            this.endColors = endColors;
            this.endPositions = endPositions;
        }

        @Override
        public void draw(Canvas canvas, Paint dummy) {
            // A non-positive frame size would fall back to the letterbox band around content of
            // the ad's ratio. For example, width 1000, height 800 and aspect 2 give (800 - 500) /
            // 2 = 150.
            float frameSize = this.frameSize > 0 ? this.frameSize :
                    (getHeight() - (getWidth() / aspectRatio)) / 2f;

            // Shaders are rebuilt only when the band height or the shape height changes, which
            // avoids allocating per frame.
            if (lastFrameSize != frameSize || lastHeight != getHeight()) {
                // Width is not part of the check because both gradients vary only along y.
                startPaint.setShader(new LinearGradient(
                        0, 0, 0, frameSize, startColors, startPositions, Shader.TileMode.CLAMP));
                endPaint.setShader(new LinearGradient(
                        0, getHeight() - frameSize, 0, getHeight(), endColors, endPositions, Shader.TileMode.CLAMP));
                lastFrameSize = frameSize;
                lastHeight = getHeight();
            }

            // The paint passed in by ShapeDrawable is ignored. Each band uses its own shader
            // paint.
            canvas.drawRect(0, 0, getWidth(), frameSize, startPaint);
            canvas.drawRect(0, getHeight() - frameSize, getWidth(), getHeight(), endPaint);
        }
    }
}
