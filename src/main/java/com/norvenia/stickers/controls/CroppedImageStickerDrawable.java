/*
 * Wraps an image sticker with a crop rectangle given as fractions of the image, kept inside the
 * unit square and saved to and restored from the state Bundle under the "crop" key. Scaling,
 * rotation, movement and drawing are passed unchanged to ImageStickerDrawable, and the kind
 * reported is CroppedImage.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.UtilsCommon;

public class CroppedImageStickerDrawable extends ImageStickerDrawable {
    /**
     * Crop bounds in 0..1, where (0, 0, 1, 1) is the whole image; the instance is final and only
     * its values change.
     */
    public final RectF cropRect = new RectF(0, 0, 1, 1);

    static {
        UtilsCommon.getTag("CroppedImageStickerDrawable");
    }

    /**
     * The loader goes to the superclass as null and is attached with setImageLoader only after the
     * crop has been read from state; a missing "crop" entry gives the full image.
     */
    public CroppedImageStickerDrawable(Context context, Bundle state, IAsyncImageLoader imageLoader) {
        super(context, state, null);
        new RectF();
        new RectF();
        Paint borderPaint = new Paint(paint);
        setCropRect(state.containsKey("crop") ? (RectF) state.getParcelable("crop") : null);
        setImageLoader(imageLoader);

        borderPaint.setColor(0x80ffffff);
        borderPaint.setStyle(Paint.Style.STROKE);
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                Resources.getSystem().getDisplayMetrics());
    }

    @Override
    public boolean scaleTo(float oldSize, float scale, float newSize, boolean workOnCopy) {
        return super.scaleTo(oldSize, scale, newSize, workOnCopy);
    }

    @Override
    public boolean rotateAround(float centerX, float centerY, float deltaDeg, boolean workOnCopy) {
        return super.rotateAround(centerX, centerY, deltaDeg, workOnCopy);
    }

    @Override
    public boolean moveBy(float centerX, float centerY, @Nullable MotionEvent event, Matrix baseMatrix) {
        return super.moveBy(centerX, centerY, event, baseMatrix);
    }

    @NonNull
    @Override
    public RectF getCropRect() {
        // Returns the live field, so edits to the returned rect change this sticker's crop without
        // the range check in setCropRect.
        return cropRect;
    }

    public void setCropRect(RectF cropRect) {
        // A null argument or any edge outside 0..1 resets to the full image; e.g. (0.2, 0.1, 1.2,
        // 0.9) has right above 1 and becomes (0, 0, 1, 1). Values are copied, so the caller's rect
        // is not kept.
        if (cropRect == null || cropRect.left < 0 || cropRect.top < 0 ||
                cropRect.right > 1 || cropRect.bottom > 1)
            this.cropRect.set(0, 0, 1, 1);
        else
            this.cropRect.set(cropRect);
    }

    @NonNull
    @Override
    public Bundle saveState() {
        final Bundle state = super.saveState();
        // Same key the constructor reads, so the crop survives a save and restore.
        state.putParcelable("crop", cropRect);
        return state;
    }

    @Override
    public boolean isRotationAllowed() {
        return needsLayout;
    }

    @Override
    public void drawContent(Canvas canvas, Matrix baseMatrix, Matrix tempMatrix,
                            PointF midCoords) {
        super.drawContent(canvas, baseMatrix, tempMatrix, midCoords);
    }

    @NonNull
    @Override
    public StickerKind getKind() {
        return StickerKind.CroppedImage;
    }
}
