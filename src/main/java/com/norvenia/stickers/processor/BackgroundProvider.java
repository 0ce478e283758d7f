/*
 * Prepares a collage background and renders it into bitmaps one rectangle at a time. The
 * constructor picks the source from the background URI: a sized tile drawable for patterns and
 * colors, a sticker-built drawable for the default URI, a downscaled bitmap drawable when a
 * background rotate value is set, or otherwise a BitmapRegionDecoder plus the image's orientation.
 * drawRegion then fills a bitmap for one layout-space rectangle, either by decoding only the
 * matching part of the image or by drawing the drawable shifted up. Between calls, the computed
 * crop and the previous source rectangle live in a map the caller passes in, and the matrix and
 * rect fields are scratch objects reused by each call.
 */
package com.norvenia.stickers.processor;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.stickers.controls.StickersBackground;
import com.norvenia.stickers.controls.WatermarkStickerDrawable;
import com.norvenia.stickers.models.Adjustable;
import com.norvenia.stickers.models.Collage;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.BitmapUtils;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.PicassoHelper;
import com.norvenia.stickers.utils.TileDrawable;
import com.norvenia.stickers.utils.UriHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import unnamed.CameraPreviewHelper;

public class BackgroundProvider {

    public final Collage collage;
    /**
     * Set for pattern, color, sticker and rotated-image backgrounds; it stays null on the region
     * decoder path.
     */
    public Drawable background;
    /**
     * Created only for an image background whose rotate value is 0, and read from
     * backgroundStream.
     */
    public BitmapRegionDecoder regionDecoder;
    public InputStream backgroundStream;
    /**
     * Orientation in degrees, from EXIF for file URIs and from the content resolver otherwise; it
     * is only assigned on the region decoder path, so it stays 0 elsewhere.
     */
    public int backgroundRotation;

    public BackgroundProvider(Context context, Collage collage, ArrayList stickers) throws Exception {
        this.collage = collage;

        if (UriHelper.isPatternUri(collage.getBackgroundUri()) || UriHelper.isColorUri(collage.getBackgroundUri())) {
            background = TileDrawable.createSizedDrawable(context, collage.getBackgroundUri(), collage.getLayout());
        } else if (UriHelper.defaultUri.equals(collage.getBackgroundUri())) {
            final Size size = collage.getLayout().getSize();

            final StickersBackground stickersBackground = new StickersBackground(new StickersBackground
                    .ListStickersProvider(context, stickers, size.getWidth() / (float) size.getHeight()), 500);
            stickersBackground.setGravity(Gravity.FILL);
            stickersBackground.setBounds(0, 0, size.getWidth(), size.getHeight());
            background = stickersBackground;
        } else {
            final Uri backgroundUri = collage.getBackgroundUri();

            // A rotate value of 0 selects piecewise decoding; any other value loads the whole
            // image once as a drawable.
            if (collage.getBackgroundRotate() == 0f) {
                ContentResolver resolver = context.getContentResolver();

                this.backgroundRotation = UriHelper.isFileUri(backgroundUri) ? BitmapUtils.getExifRotation(backgroundUri.getPath())
                        : BitmapUtils.getOrientation(resolver, backgroundUri);
                this.backgroundStream = resolver.openInputStream(backgroundUri);
                this.regionDecoder = BitmapRegionDecoder.newInstance(backgroundStream, true);
            } else {
                // Requested size is clamped: with screenSize 2400 and max 2000, max(1200, 2000) =
                // 2000, then min(3840, 2000) = 2000.
                final int max = BitmapUtils.computeMaxDimension(ProcessorWrapper.quality, 1);
                background = new BitmapDrawable(context.getResources(),
                        PicassoHelper.loadBitmap(context, backgroundUri, Math.min(3840, Math.max(DisplayDimension.screenSize / 2, max))));
                final Size size = collage.getLayout().getSize();
                background.setBounds(0, 0, size.getWidth(), size.getHeight());
            }
        }

        // Only drawables implementing Adjustable get the image adjustment; the region decoder
        // output is not adjusted here.
        if (background instanceof Adjustable) {
            ((Adjustable) background).setValue(collage.getImageAdjustment());
        }

        final WatermarkStickerDrawable watermark = WatermarkStickerDrawable.findWatermark(stickers);

        // The watermark samples the background drawable directly, or on the decoder path a
        // separately loaded small bitmap.
        if (watermark != null) {
            if (background != null) {
                watermark.setSourceDrawable(background, null);
            } else if (regionDecoder != null) {
                try {
                    // Loads synchronously at 500×500 with both caches bypassed and a random
                    // signature, so each call does a fresh load; any failure is printed and the
                    // watermark keeps no source.
                    watermark.setSourceBitmap(GlideUtils.createBitmapRequest(Glide.get(context).getRequestManagerRetriever().get(context), collage.getBackgroundUri())
                            .dontTransform()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .signature(new ObjectKey(UUID.randomUUID().toString()))
                            .submit(500, 500)
                            .get());
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * Rotates counter to rotation and shifts the result back to positive coordinates, so a
     * width×height rect maps onto a height×width one for 90 and 270. For 90 with width 400, point
     * (400, 0) becomes (0, 0) and (0, 0) becomes (0, 400). Values other than 90, 180 and 270 leave
     * the matrix unchanged.
     */
    public static void applyRotation(Matrix matrix, int rotation, int width, int height) {
        switch (rotation) {
            case 90:
                matrix.postRotate(-rotation);
                matrix.postTranslate(0, width);
                break;
            case 180:
                matrix.postRotate(-rotation);
                matrix.postTranslate(width, height);
                break;
            case 270:
                matrix.postRotate(-rotation);
                matrix.postTranslate(height, 0);
                break;
        }
    }

    /**
     * Shared scratch state for drawRegion, so concurrent calls on one instance would overwrite
     * each other.
     */
    public final Matrix matrix = new Matrix();
    public final RectF mappedRect = new RectF();
    public final Rect decodeRect = new Rect();

    /**
     * Expects successive strips of the layout from top to bottom with the same cache map, because
     * each decode rectangle is aligned to the previous one. The passed bitmap may be recycled and
     * replaced, so callers must keep the returned bitmap.
     */
    public final Bitmap drawRegion(Rect region, HashMap cache, Bitmap samplingBitmap) throws Exception {

        final Canvas canvas;

        // A bitmap is reused only if its width matches exactly and it is at least as tall as the
        // region.
        if (samplingBitmap == null || samplingBitmap.isRecycled()
                || samplingBitmap.getWidth() != region.width() || samplingBitmap.getHeight() < region.height()) {

            if (samplingBitmap != null && !samplingBitmap.isRecycled()) {
                samplingBitmap.recycle();
            }

            samplingBitmap = Bitmap.createBitmap(region.width(), region.height(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(samplingBitmap);
        } else {
            canvas = new Canvas(samplingBitmap);
            // Reused bitmaps are cleared to transparent, matching newly created ones.
            samplingBitmap.eraseColor(Color.TRANSPARENT);
        }

        if (regionDecoder != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inMutable = true;

            // For 90 and 270 the decoder's stored width and height are swapped to get the upright
            // image size.
            final boolean swapSize = backgroundRotation == 90 || backgroundRotation == 270;

            final int width = collage.getLayout().getSize().getWidth();
            final int height = collage.getLayout().getSize().getHeight();
            final int baseWidth = swapSize ? regionDecoder.getHeight() : regionDecoder.getWidth();
            final int baseHeight = swapSize ? regionDecoder.getWidth() : regionDecoder.getHeight();

            final Rect crop;
            // The crop depends only on the image and layout, so it is computed once per cache map.
            if (cache.containsKey("crop")) {
                crop = (Rect) cache.get("crop");
            } else {
                crop = new Rect();
                final RectF rect = collage.getBackgroundCrop() != null ? collage.getBackgroundCrop()
                        : new RectF(0, 0, 1, 1);

                matrix.reset();

                // center-crop the image to the layout's aspect ratio
                final float baseWidthTimesHeight = baseWidth * (float) height;
                final float baseHeightTimesWidth = baseHeight * (float) width;
                // Squeezes the full image onto a centered window with the layout's aspect ratio.
                // Example: a 4000×3000 image and a 1000×1000 layout give scaleX 0.75 and shift
                // (4000 − 3000) × 0.5 = 500, so the default crop becomes (500, 0, 3500, 3000).
                if (baseWidthTimesHeight > baseHeightTimesWidth) {
                    matrix.postScale(baseHeightTimesWidth / baseWidthTimesHeight, 1);
                    matrix.postTranslate((baseWidth - baseHeightTimesWidth / height) * 0.5f, 0);
                } else {
                    matrix.postScale(1, baseWidthTimesHeight / baseHeightTimesWidth);
                    matrix.postTranslate(0, (baseHeight - baseWidthTimesHeight / width) * 0.5f);
                }

                // The stored crop holds fractions of the upright image, scaled to pixels before
                // the window matrix is applied.
                mappedRect.set(rect.left * baseWidth, rect.top * baseHeight, rect.right * baseWidth, rect.bottom * baseHeight);
                matrix.mapRect(mappedRect);
                mappedRect.round(crop);
                cache.put("crop", crop);
            }

            final Rect srcRect;
            if (cache.containsKey("lastSrcRect")) {
                srcRect = (Rect) cache.get("lastSrcRect");
            } else {
                srcRect = new Rect();
            }

            // Each layout-space edge of region is placed inside crop using the crop's extent and
            // offset and the layout's extent, giving upright-image coordinates.
            final int left = CameraPreviewHelper.scaleIntOffset(crop.width(), region.left, width, crop.left);
            final int top = CameraPreviewHelper.scaleIntOffset(crop.height(), region.top, height, crop.top);
            final int right = CameraPreviewHelper.scaleIntOffset(crop.width(), region.right, width, crop.left);
            final int bottom = CameraPreviewHelper.scaleIntOffset(crop.height(), region.bottom, height, crop.top);

            decodeRect.set(left, top, right, bottom);

            // Moves the upright rectangle into the decoder's stored orientation, since
            // decodeRegion works on the unrotated file.
            matrix.reset();
            applyRotation(matrix, backgroundRotation, baseWidth, baseHeight);
            mappedRect.set(decodeRect);
            matrix.mapRect(mappedRect);
            mappedRect.round(decodeRect);

            // After the first strip, the leading edge in the strip direction is taken from the
            // previous source rectangle, so rounding cannot leave gaps or overlaps. For rotation 0
            // the new top is the last bottom; for 180 strips move up in stored space, so the last
            // top becomes the new bottom.
            if (srcRect != null && srcRect.width() > 0 && srcRect.height() > 0) {
                switch (backgroundRotation) {
                    case 90:
                        decodeRect.set(srcRect.right, srcRect.top, decodeRect.right, srcRect.bottom);
                        break;
                    case 180:
                        decodeRect.set(srcRect.left, decodeRect.top, srcRect.right, srcRect.top);
                        break;
                    case 270:
                        decodeRect.set(decodeRect.left, srcRect.top, srcRect.left, srcRect.bottom);
                        break;
                    default:
                        decodeRect.set(srcRect.left, srcRect.bottom, srcRect.right, decodeRect.bottom);
                        break;
                }
            }

            srcRect.set(decodeRect);
            cache.put("lastSrcRect", srcRect);

            // Decodes a 2-pixel margin around the rectangle, clamped to the image bounds; the
            // extra pixels fall outside the target after the translation below.
            final Rect largeRect = new Rect(Math.max(0, decodeRect.left - 2),
                    Math.max(0, decodeRect.top - 2),
                    Math.min(regionDecoder.getWidth(), decodeRect.right + 2),
                    Math.min(regionDecoder.getHeight(), decodeRect.bottom + 2));

            final Bitmap bitmap = regionDecoder.decodeRegion(largeRect, options);

            // Offsets by the margin, rotates back to upright and scales so the upright decode
            // rectangle exactly fills region's width and height.
            matrix.reset();
            matrix.postTranslate(largeRect.left - decodeRect.left, largeRect.top - decodeRect.top);
            applyRotation(matrix, (360 - backgroundRotation) % 360, decodeRect.width(), decodeRect.height());
            matrix.postScale(region.width() / ((float) (swapSize ? decodeRect.height() : decodeRect.width())),
                    region.height() / ((float) (swapSize ? decodeRect.width() : decodeRect.height())));

            canvas.drawBitmap(bitmap, matrix, ProcessorWrapper.paint);
        } else if (background != null) {
            // The drawable covers the whole layout, so shifting up by region.top puts that row at
            // the bitmap's top and the canvas clips the rest.
            canvas.translate(0, -region.top);
            background.draw(canvas);
        }
        // When neither source is set, the result is just the cleared bitmap.
        return samplingBitmap;
    }
}
