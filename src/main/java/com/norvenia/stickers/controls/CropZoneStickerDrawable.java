/*
 * Sticker of the CropZone kind with no visible content and no saved state: drawContent is empty
 * and saveState returns null. Its static block calls UtilsCommon.getTag once at class load and
 * discards the result, and the protected constructor passes null to the superclass.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;

import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.UtilsCommon;

public class CropZoneStickerDrawable extends StickerDrawable {

    static {
        UtilsCommon.getTag("CropZoneStickerDrawable");
    }

    protected CropZoneStickerDrawable() {
        super(null);
    }

    public CropZoneStickerDrawable(Context context, Bundle data) {
        super(context, data);
    }

    @Override
    public final Bundle saveState() {
        return null;
    }

    @Override
    public final void drawContent(Canvas canvas, Matrix imageMatrix, Matrix cropImageMatrix, PointF orientator) {
    }

    @Override
    public final StickerKind getKind() {
        return StickerKind.CropZone;
    }
}
