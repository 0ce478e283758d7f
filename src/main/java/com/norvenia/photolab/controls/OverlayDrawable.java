/*
 * Draws two layers within its bounds: the fetched bitmap stretched to fill them, then, when there
 * is text, a bottom strip sized to the text with the text centred on it. Text and colours are
 * resolved once in the constructor. A Glide target later sets or clears the bitmap and asks for a
 * redraw each time. Alpha scales all the paints.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.models.config.Overlay;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Foreground of a special combo's feed cell, drawn from its config overlay: the overlay image
 * scaled over the whole cell, and the localized text on a strip along the bottom in the overlay's
 * colours. The image is fetched in the background and drawn once it arrives.
 */
public class OverlayDrawable extends Drawable {

    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint stripPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect textBounds = new Rect();
    public final RectF strip = new RectF();
    public final String text;
    /**
     * True when a strip colour is configured or there is text. However, draw still needs text, so
     * a colour alone draws no strip.
     */
    public final boolean hasStrip;
    public Bitmap bitmap;
    /**
     * The configured strip alpha, kept so that setAlpha scales it instead of overwriting it.
     */
    private final int stripAlpha;

    public OverlayDrawable(Context context, Overlay overlay) {
        text = overlay.text != null ? LocalizedString.getLocalized(context, overlay.text) : null;
        // White text on a translucent black strip unless the config gives colours.
        textPaint.setColor(UtilsCommon.parseColor(0xFFFFFFFF, overlay.textColor));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(UtilsCommon.dpToPx(14));
        textPaint.setFakeBoldText(true);
        Integer background = UtilsCommon.parseColor(overlay.backgroundColor);
        hasStrip = background != null || !TextUtils.isEmpty(text);
        stripPaint.setColor(background != null ? background : 0x99000000);
        stripAlpha = stripPaint.getAlpha();

        if (!TextUtils.isEmpty(overlay.image)) {
            // Loads through the application context, so the request is not tied to an activity's
            // lifecycle.
            Glide.with(context.getApplicationContext()).asBitmap().load(overlay.image)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            bitmap = resource;
                            invalidateSelf();
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            bitmap = null;
                            invalidateSelf();
                        }
                    });
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        // Read once into a local variable, so the check and the draw use the same bitmap.
        Bitmap bitmap = this.bitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            // A null source rectangle draws the whole bitmap, scaled to the bounds without keeping
            // its aspect ratio.
            canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
        }
        if (hasStrip && !TextUtils.isEmpty(text)) {
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            // The strip is 2.2 times the text's measured height. For example, text 15 px tall
            // gives a 33 px strip at the bottom.
            float height = textBounds.height() * 2.2f;
            strip.set(bounds.left, bounds.bottom - height, bounds.right, bounds.bottom);
            canvas.drawRect(strip, stripPaint);
            // The text's vertical centre sits on the strip's centre.
            canvas.drawText(text, strip.centerX(), strip.centerY() - textBounds.exactCenterY(), textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        // The strip keeps its own translucency: the default strip alpha of 153 at alpha 128
        // becomes 153*128/255 = 76.
        stripPaint.setAlpha(stripAlpha * alpha / 255);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // Only the bitmap is filtered; the strip and text keep their colours.
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
