/*
 * Declares a touch-driven painting contract: onDown, onMove and onRelease feed points, drawSticker
 * renders with a matrix and its inverse, and Callback reports updates.
 */
package com.norvenia.stickers.controls;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

public interface StickersPainter {
    interface Callback {
        void onPainterUpdate();
        void onPainterStart();
        void onPainterStop();
    }

    void reset();

    void onDown(PointF p);
    void onRelease();
    void onMove(PointF p);

    void drawSticker(Canvas canvas, Matrix matrix, Matrix inverse);
}
