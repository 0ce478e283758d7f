/*
 * Base class for frame stickers, which are fixed in place with no focus border and keep the Frame
 * spec they were built from. Subclasses supply drawScaled, which drawContent forwards to, along
 * with drawInBounds and getPadding.
 */
package com.norvenia.stickers.frames;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.models.StickerKind;

public abstract class FrameDrawable extends StickerDrawable {

    public Frame frame;

    public FrameDrawable(Context context, Frame frame) {
        super(context);

        this.frame = frame;

        hasFocusBorder = false;
        movable = false;
    }

    public abstract void drawScaled(Canvas canvas, Matrix matrix, Matrix imageRoundMatrix, PointF destTopLeft);

    public abstract void drawInBounds(Canvas canvas, RectF bounds);

    @Override
    public void drawContent(Canvas canvas, Matrix matrix, Matrix imageRoundMatrix, PointF destTopLeft) {
        drawScaled(canvas, matrix, imageRoundMatrix, destTopLeft);
    }

    @Override
    public Bundle saveState() {
        Bundle state = super.saveState();

        // Stored under "frame" so the saved state carries the spec, which is readable back through
        // Frame.CREATOR.
        state.putParcelable("frame", this.frame);

        return state;
    }

    @Override
    public StickerKind getKind() {
        // Subclasses may override this; ColorFrameDrawable returns Image.
        return null;
    }

    public abstract Rect getPadding();
}
