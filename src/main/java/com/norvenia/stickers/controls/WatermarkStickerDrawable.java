/*
 * Draws a watermark sticker in one corner of the image. fitToAspect places it in normalized
 * coordinates from gravity, size and margin, adjusted to the content's aspect ratio. drawContent
 * can draw a small blurred patch cut from the source image beneath it, then the base tinted
 * bitmap, then the loaded watermark image. The source arrives through setSourceDrawable or
 * setSourceBitmap, which mark the patch dirty so the next draw rebuilds it. A light/dark Style and
 * tint color are derived once from that patch and the source palette, then written by saveState
 * under the same keys the Bundle constructor reads.
 */
package com.norvenia.stickers.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.palette.graphics.Palette;

import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.models.SizeF;
import com.norvenia.stickers.models.StickerKind;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.BlurHelper;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.IAsyncImageLoader;
import com.norvenia.stickers.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class WatermarkStickerDrawable extends ImageStickerDrawable {

    /**
     * Sentinel URI; isNoWatermark compares the base imageUri against it.
     */
    public static final Uri noWatermarkUri = Uri.parse("sticker://watermark/no_watermark");
    public static final String logTag = UtilsCommon.getTag("WatermarkStickerDrawable");
    public static final StickerKind kind = StickerKind.Watermark;

    public final String gravity;
    public final boolean hasBlur;
    public final boolean noCropSquare;
    /**
     * srcRect, dstRect and tempRectF are scratch objects reused on every draw instead of being
     * allocated.
     */
    public final Rect srcRect = new Rect();
    public final Rect dstRect = new Rect();
    public final RectF tempRectF = new RectF();
    /**
     * Holds the corner rect before any scale enlargement. The blur patch samples the source
     * through this rect.
     */
    public final RectF targetRect = new RectF(rect);
    public final Matrix matrix = new Matrix();
    /**
     * A copy of paint that later carries a MULTIPLY filter in the style's tint color.
     */
    public final Paint tintPaint = new Paint(paint);
    public Uri watermarkUri; // watermark image uri
    public SizeF size;
    public PointF margin;
    public PointF blurPadding;
    public Bitmap blurPatch;
    public Bitmap sourceBitmap;
    public Bitmap loadedBitmap;
    public Style style;

    /**
     * Starts dirty so the first draw with a source builds the patch.
     */
    public boolean blurPatchDirty = true;
    public boolean isGifSource;
    public Drawable sourceDrawable;
    public float scale = 1f;

    public WatermarkStickerDrawable(
            Context context, Uri sourceUri,
            Uri imageUri, String gravity,
            SizeF size, PointF margin, PointF blurPadding,
            boolean hasBlur, boolean noCropSquare, IAsyncImageLoader imageLoader) {
        super(context, sourceUri, imageLoader);

        this.watermarkUri = imageUri;
        this.gravity = gravity;
        this.size = size;
        this.margin = margin;
        this.blurPadding = blurPadding;
        this.hasBlur = hasBlur;
        this.noCropSquare = noCropSquare;
        loadWatermarkImage();
    }

    public WatermarkStickerDrawable(Context context, Bundle params, IAsyncImageLoader imageLoader) {
        super(context, params, imageLoader);

        Object oImageUri = params.get("extra_image_uri");
        if (oImageUri instanceof Uri) {
            watermarkUri = (Uri) oImageUri;
        }

        Object oGravity = params.get("gravity");
        // Falls back to the bottom-right corner when no gravity string is stored.
        gravity = (oGravity instanceof String) ? (String) oGravity : "right-bottom";

        Object osize = params.get("size");
        if (osize instanceof SizeF) {
            size = (SizeF) osize;
        }
        Object oMargin = params.get("margin");
        if (oMargin instanceof PointF) {
            margin = (PointF) oMargin;
        }

        Object oBlurPadding = params.get("blur_padding");
        if (oBlurPadding instanceof PointF) {
            blurPadding = (PointF) oBlurPadding;
        }
        // Blur is on unless the bundle turns it off.
        hasBlur = params.getBoolean("has_blur", true);
        noCropSquare = params.getBoolean("no_crop_square", false);
        // A saved style is restored only when both keys exist; otherwise it is derived on the
        // first draw.
        if (params.containsKey("bg_light") && params.containsKey("tint_color")) {
            style = new Style(params.getBoolean("bg_light"), params.getInt("tint_color"));
        }

        loadWatermarkImage();
    }

    @Override
    public final void setImageLoader(IAsyncImageLoader value) {
        // Reloads the watermark only when a different loader is set.
        if (imageLoader == value) return;
        imageLoader = value;
        loadWatermarkImage();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void drawContent(Canvas canvas, Matrix concatMatrix, Matrix gPaintMatrix, PointF beginPoint) {
        // Nothing is drawn for the no-watermark sentinel.
        if (isNoWatermark()) {
            return;
        }
        RectF localRect = rect;

        if (contentSize != null) {
            Bitmap blurBitmap = blurPatch;

            // The patch is rebuilt only from a usable, non-empty source, and only when it is
            // dirty, missing or recycled.
            if (sourceBitmap != null && !sourceBitmap.isRecycled() && sourceBitmap.getWidth() != 0 && sourceBitmap.getHeight() != 0 && (blurPatchDirty || blurBitmap == null || blurBitmap.isRecycled())) {
                Rect srcRect = this.srcRect;
                RectF srcRectF = targetRect;

                // Scales targetRect's fractions by the source size. For example, a 1000x800 source
                // with targetRect (0.8, 0.85, 0.97, 0.98) gives (800, 680, 970, 784).
                srcRect.set(
                        (int) (sourceBitmap.getWidth() * srcRectF.left),
                        (int) (sourceBitmap.getHeight() * srcRectF.top),
                        (int) (sourceBitmap.getWidth() * srcRectF.right),
                        (int) (sourceBitmap.getHeight() * srcRectF.bottom)
                );
                // Clamps the region to the bitmap, since a margin can push the corner rect outside
                // it.
                srcRect.intersect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());

                float maxHeight = 70;
                // Caps the longer side at 70 px and never scales up. For example, a 140x100 region
                // gives a ratio of 0.5 and a 70x50 patch.
                float scaleRatio = Math.min(1, maxHeight / Math.max(srcRect.width(), srcRect.height()));
                // At least 1 px on each side, so createBitmap never receives zero.
                int width = Math.max(1, (int) (srcRect.width() * scaleRatio));
                int height = Math.max(1, (int) (srcRect.height() * scaleRatio));

                // A patch of the same size is reused and cleared; otherwise the old one is
                // recycled and a new one is allocated.
                if (blurBitmap != null && !blurBitmap.isRecycled() && blurBitmap.getWidth() == width && blurBitmap.getHeight() == height) {
                    blurBitmap.eraseColor(Color.TRANSPARENT);
                } else {
                    if (blurBitmap != null && !blurBitmap.isRecycled()) {
                        blurBitmap.recycle();
                    }
                    blurBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }

                Canvas blurCanvas = new Canvas(blurBitmap);
                // Non-GIF sources are copied into the patch and blurred with radius 4. GIF sources
                // leave the patch empty.
                if (!isGifSource) {
                    blurCanvas.drawBitmap(sourceBitmap, srcRect, new Rect(0, 0, blurBitmap.getWidth(), blurBitmap.getHeight()), null);
                    if (hasBlur) {
                        BlurHelper.blur(blurBitmap, 4);
                    }
                }

                if (style == null) {
                    // For GIF sources the crop is drawn only long enough to derive the style, then
                    // erased, so their patch stays transparent.
                    if (isGifSource) {
                        blurCanvas.drawBitmap(sourceBitmap, srcRect, new Rect(0, 0, blurBitmap.getWidth(), blurBitmap.getHeight()), null);
                    }
                    style = new Style(sourceBitmap, blurBitmap);
                    if (isGifSource) {
                        blurBitmap.eraseColor(Color.TRANSPARENT);
                    }
                }

                if (hasBlur) {
                    // Lays a roughly 10% (alpha 0x1A) white wash over light backgrounds and a
                    // black one over dark backgrounds.
                    blurCanvas.drawColor(style.isLight ? 0x1AFFFFFF : 0x1A000000);
                }
                // Everything later drawn with tintPaint is multiplied by the tint color.
                tintPaint.setColorFilter(new PorterDuffColorFilter(style.tintColor, PorterDuff.Mode.MULTIPLY));

                blurPatch = blurBitmap;
                blurPatchDirty = false;
            }
        }

        // Nothing is placed until the content size is known.
        if (contentSize == null) {
            return;
        }

        // Equals (width / contentSize.x) / (height / contentSize.y). For example, a 0.2 by 0.1
        // rect with content 1000x500 gives 1. insetToAspect then fits each bitmap to this value.
        float aspect =
                (localRect.width() / contentSize.x) /
                        (localRect.height() / contentSize.y);

        if (blurPatch != null && hasBlur) {
            // Fades the patch as scale moves away from 1: (1 - |scale² - 1|) * 255, floored at 0.
            // Scale 1 gives 255, scale 1.2 gives 142, and any scale of √2 or more gives 0.
            final int aboveScale25 = Math.max(0, (int) ((1f - Math.abs(scale * scale - 1)) * 0xff));
            this.tempRectF.set(0, 0, blurPatch.getWidth(), blurPatch.getHeight());
            // Stretches the patch over the whole sticker rect.
            matrix.setRectToRect(tempRectF, localRect, Matrix.ScaleToFit.FILL);
            canvas.save();
            canvas.concat(matrix);

            int alpha = paint.getAlpha();
            // The fade can only lower the paint's current alpha, which is restored right after
            // drawing.
            paint.setAlpha(Math.min(alpha, aboveScale25));

            srcRect.set(0, 0, blurPatch.getWidth(), blurPatch.getHeight());
            dstRect.set(0, 0, blurPatch.getWidth(), blurPatch.getHeight());
            // blurPadding is a fraction of each side, trimmed from both edges. For example, a
            // 70x50 patch with padding (0.1, 0.2) draws (7, 10, 63, 40).
            if (blurPadding != null && (blurPadding.x != 0 || blurPadding.y != 0)) {
                srcRect.inset(
                        (int) (srcRect.width() * blurPadding.x),
                        (int) (srcRect.height() * blurPadding.y)
                );
                dstRect.inset(
                        (int) (dstRect.width() * blurPadding.x),
                        (int) (dstRect.height() * blurPadding.y)
                );
            }

            canvas.drawBitmap(blurPatch, dstRect, srcRect, paint);
            paint.setAlpha(alpha);
            canvas.restore();
        }

        // The base bitmap is drawn through tintPaint after being fitted to aspect.
        if (bitmap != null && !bitmap.isRecycled()) {
            insetToAspect(aspect, tempRectF, bitmap);
            matrix.setRectToRect(tempRectF, localRect, Matrix.ScaleToFit.FILL);

            canvas.save();
            canvas.concat(matrix);
            // The tinted layer follows the sticker's current opacity.
            tintPaint.setAlpha(paint.getAlpha());
            canvas.drawBitmap(bitmap, 0, 0, tintPaint);
            canvas.restore();
        }
        // The loaded watermark image is drawn last, with the plain paint and no tint.
        if (loadedBitmap != null) {
            insetToAspect(aspect, tempRectF, loadedBitmap);
            matrix.setRectToRect(tempRectF, localRect, Matrix.ScaleToFit.FILL);

            canvas.save();
            canvas.concat(matrix);
            canvas.drawBitmap(loadedBitmap, 0, 0, paint);
            canvas.restore();
        }
    }

    /**
     * Loads watermarkUri into loadedBitmap and clears it on failure. Does nothing without both a
     * loader and a URI.
     */
    public final void loadWatermarkImage() {
        if (imageLoader != null && watermarkUri != null) {
            // This drawable is passed as the load target. Results delivered as drawables are
            // ignored.
            imageLoader.load(watermarkUri, this, new IAsyncImageLoader.OnLoaded() {
                @Override
                public boolean onBitmapLoading(Uri uri, Bitmap sourceBitmap) {
                    return false;
                }

                @Override
                public void onBitmapLoaded(Uri uri, Bitmap sourceBitmap) {
                    // The loaded bitmap appears at the next draw.
                    loadedBitmap = sourceBitmap;
                }

                @Override
                public void onLoadFailed() {
                    loadedBitmap = null;
                }

                @Override
                public void onDrawableLoaded(Drawable pSourceDrawable, Uri uri) {

                }
            });
        }
    }

    /**
     * Returns the first watermark in list order that is not the no-watermark sentinel, or null if
     * there is none.
     */
    public static WatermarkStickerDrawable findWatermark(ArrayList<StickerDrawable> stickerMovables) {
        for (StickerDrawable m : stickerMovables) {
            if (m instanceof WatermarkStickerDrawable && (!((WatermarkStickerDrawable) m).isNoWatermark())) {
                return (WatermarkStickerDrawable) m;
            }
        }
        return null;
    }

    /**
     * Sets out to the bitmap bounds and then adjusts one axis. In both branches the ratio is zero
     * or negative, so the rect grows and the bitmap ends up centered with padding. For example, a
     * 200x100 bitmap with aspect 1 gives (0, -50, 200, 150), and with aspect 4 it gives (-100, 0,
     * 300, 100).
     */
    public static void insetToAspect(float aspect, RectF out, Bitmap bitmap) {
        RectF localRect = out;
        localRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        float origAspect = localRect.width() / localRect.height();
        if (aspect > origAspect) { // The original is too tall
            float insetRatio = (1f - aspect / origAspect);
            localRect.inset(localRect.width() * insetRatio / 2f, 0);
        } else { // The original is too wide
            float insetRatio = (1f - origAspect / aspect);
            localRect.inset(0, localRect.height() * insetRatio / 2f);
        }
    }

    public final boolean isNoWatermark() {
        // True only when the base imageUri is the sentinel and the watermark URI is local.
        return noWatermarkUri.equals(imageUri) && UtilsCommon.isLocalUri(watermarkUri);
    }

    public final void setSourceBitmap(Bitmap value) {
        // Only a different bitmap marks the patch for rebuilding.
        if (sourceBitmap != value) {
            sourceBitmap = value;
            blurPatchDirty = true;
        }
    }

    @Override
    public final int fitToAspect(boolean silent) {
        // Without a positive size, the sticker defaults to 7/36 of each side.
        boolean hasSize = size != null && size.width > 0f && size.height > 0f;
        float vw = hasSize ? size.width : (7f / 36f);
        float vh = hasSize ? size.height : (7f / 36f);
        float cx = margin != null ? margin.x : 0;
        float cy = margin != null ? margin.y : 0;

        if (contentSize != null) {
            float aspect = contentSize.x / contentSize.y;

            // For portrait content, noCropSquare makes the sticker taller; otherwise it narrows
            // the width and shifts by (1 - aspect) / 2. For example, at aspect 0.5 the default
            // width becomes about 0.097 and cx gains 0.25.
            if (aspect < 1f) {
                if (noCropSquare) {
                    vh /= aspect;
                } else {
                    vw *= aspect; // padding or crop
                }
                cx *= aspect;
                cx += noCropSquare ? 0 : (1f - aspect) / 2f;
            } else if (aspect > 1f) {
                vh /= aspect; // padding or crop
                cy /= aspect;
                cy += noCropSquare ? 0 : (1f - 1 / aspect) / 2f;
            }
        }
        float xLeft, yTop, xRight, yBottom;

        // Margins are measured inward from the chosen corner's edges, and unknown strings fall
        // through to right-bottom. For example, with right-bottom, default size and margin 0.02,
        // the rect is about (0.786, 0.786, 0.98, 0.98).
        switch (gravity != null ? gravity : "right-bottom") {
            case "right-top":
                xLeft = 1f - cx - vw;
                xRight = 1f - cx;
                yTop = cy;
                yBottom = vh + cy;
                break;
            case "left-bottom":
                xLeft = cx;
                xRight = vw + cx;
                yTop = 1f - cy - vh;
                yBottom = 1f - cy;
                break;
            case "right-bottom":
            default:
                xLeft = 1f - cx - vw;
                xRight = 1f - cx;
                yTop = 1f - cy - vh;
                yBottom = 1f - cy;
                break;
            case "left-top":
                xLeft = cx;
                xRight = vw + cx;
                yTop = cy;
                yBottom = vh + cy;
                break;
        }

        if (targetRect != null) {
            // The corner rect is recorded before scaling, so blur sampling ignores enlargement.
            targetRect.set(xLeft, yTop, xRight, yBottom);
        }

        boolean imageLoaded = (bitmap != null && !bitmap.isRecycled()) || drawable != null;
        // Enlarges the rect only when the image is loaded and not loading, growing three times as
        // far up and left as down and right. For example, scale 1.2 with vw 0.2 moves left by 0.03
        // and right by 0.01.
        if (scale != 1f && !loading && imageLoaded) {
            float shiftWidthRatio = (scale - 1) * vw / 2;
            float shiftHeightRatio = (scale - 1) * vh / 2;
            shiftWidthRatio *= 0.5f;
            shiftHeightRatio *= 0.5f;
            xLeft -= 3 * shiftWidthRatio;
            yTop -= 3 * shiftHeightRatio;
            xRight += shiftWidthRatio;
            yBottom += shiftHeightRatio;
        }

        int changed;
        // Returns 2 and marks the drawable dirty, unless silent, when the rect changed; otherwise
        // it returns 0.
        if (xLeft != rect.left || yTop != rect.top || xRight != rect.right || yBottom != rect.bottom) {
            rect.set(xLeft, yTop, xRight, yBottom);
            changed = 2;
            if (!silent) {
                markDirty(changed);
            }
        } else {
            changed = 0;
        }
        return changed;
    }

    public final void setSourceDrawable(Drawable value, Uri imageUri) {
        if (sourceDrawable == value) return;
        // Once a GIF drawable or an mp4 URI is seen, the source stays a GIF source.
        isGifSource = isGifSource || value instanceof GifDrawable || FileExtension.isMp4(FileExtension.getExtension(imageUri));
        sourceDrawable = value;
        Bitmap bitmap = null;

        if (value instanceof BitmapDrawable && ((BitmapDrawable) value).getBitmap() != null) {
            bitmap = ((BitmapDrawable) value).getBitmap();
        } else if (value instanceof GifDrawable) {
            try {
                // Takes the current GIF frame; if that throws, a 1x1 placeholder is used.
                bitmap = ((GifDrawable) value).getCurrentFrame();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }
        }

        // Any other drawable is rendered into a bitmap at its intrinsic size, or 1x1 if that size
        // is unknown. Its bounds are restored afterwards.
        if (bitmap == null) {
            Log.i(logTag, "Drawable To Bitmap SLOW");

            if (value.getIntrinsicWidth() > 0 && value.getIntrinsicHeight() > 0) {
                bitmap = Bitmap.createBitmap(value.getIntrinsicWidth(), value.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } else {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            Rect bnds = value.getBounds();
            Canvas canvas = new Canvas(bitmap);
            value.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            value.draw(canvas);
            value.setBounds(bnds);
        }
        setSourceBitmap(bitmap);
    }

    @Override
    public final Bundle saveState() {
        RectF liveRect = new RectF(rect);
        // While the sticker is scaled or its rect is empty, the unit rect is saved instead. The
        // live rect is restored right after the base class saves.
        if (scale != 1f || (rect.right - rect.left) <= 0f || (rect.bottom - rect.top) <= 0f) {
            rect.set(0, 0, 1, 1);
        }
        Bundle out = super.saveState();
        rect.set(liveRect);

        out.putParcelable("extra_image_uri", watermarkUri);
        out.putString("gravity", gravity);
        out.putParcelable("size", size);
        out.putParcelable("margin", margin);
        out.putParcelable("blur_padding", blurPadding);
        out.putBoolean("has_blur", hasBlur);
        out.putBoolean("no_crop_square", noCropSquare);
        // The style is written only once it has been derived; the Bundle constructor reads it
        // back.
        if (style != null) {
            out.putBoolean("bg_light", style.isLight);
            out.putInt("tint_color", style.tintColor);
        }

        return out;
    }

    @Override
    public final StickerKind getKind() {
        return kind;
    }


    /**
     * A background classification paired with the color used to tint the watermark.
     */
    public static class Style {
        public final boolean isLight;
        public final int tintColor;

        public Style(boolean isLight, int tintColor) {
            this.isLight = isLight;
            this.tintColor = tintColor;
        }

        /**
         * Falls back to a dark style with a white tint. Any exception is reported and keeps these
         * defaults, or keeps isLight if it was already computed before the failure.
         */
        public Style(Bitmap sourceBitmap, Bitmap bitmap) {
            boolean isLight = false;
            int darkColor = Color.WHITE;
            int lightColor = Color.BLACK;
            StringBuilder sb = new StringBuilder();
            try {
                int samples = bitmap.getWidth() * bitmap.getHeight();
                float linit = samples * 0.45f;
                int[] pixels = new int[samples];
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

                int light = 0;
                for (int i = 0; i < samples; i++) {
                    int pixelType = Utils.getColorDarkness(pixels[i]) < 0.5 ? 0 : 1;
                    if (pixelType != 0) {
                        light++;
                    }
                }
                // The background is light when fewer than 45% of patch pixels have darkness of at
                // least 0.5. For example, 1600 of 3500 pixels against a limit of 1575 is dark.
                isLight = !(light >= linit);

                // The palette comes from the whole source bitmap, not the patch.
                List<Palette.Swatch> swatches = new Palette.Builder(sourceBitmap).generate().getSwatches();
                double darkMin = 1;
                double lightMax = 0;

                sb.append("swatches:");
                for (Palette.Swatch swatch : swatches) {

                    int color = swatch.getRgb();

                    double darkness = Utils.getColorDarkness(color);

                    sb.append("#").append(Integer.toHexString(color)).append(" ");
                    if (darkness < darkMin) {
                        darkMin = darkness;
                        darkColor = color;
                    }
                    if (darkness > lightMax) {
                        lightMax = darkness;
                        lightColor = color;
                    }
                }
            } catch (Throwable e) {
                AnalyticsHelper.reportError(e);
                e.printStackTrace();
            }
            this.isLight = isLight;
            // Light backgrounds take the swatch with the highest darkness and dark backgrounds the
            // lowest, falling back to black or white when there are no swatches.
            this.tintColor = isLight ? lightColor : darkColor;

            Log.i(logTag, "Find Style: "
                    + (isLight ? "Light" : "Dark") + " background."
                    + " Tint color: #" + Integer.toHexString(tintColor)
                    + " Info[" + sb.toString() + "]");
        }
    }
}
