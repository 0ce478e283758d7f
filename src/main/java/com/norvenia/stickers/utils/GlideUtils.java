/*
 * Glide request helpers and custom downscaling transformations for sticker images.
 * loadImageWithStrategy picks a request type from the file extension: GIF as GifDrawable, WEBP
 * through the untyped load, and anything else as a centre-inside downsampled Bitmap. It then
 * applies an optional override size, strips transformations and sets the disk cache strategy. The
 * transformation classes only shrink images and keep the last input size in a volatile field that
 * a caller can read after a load. createCacheKey builds a key that changes when a local file's
 * modification time changes.
 */
package com.norvenia.stickers.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.models.Size;

import java.io.File;
import java.security.MessageDigest;

public class GlideUtils {

    /**
     * Wraps another DownsampleStrategy and records the source dimensions Glide passes in, so the
     * original image size is known after decoding. Both overrides leave the actual decision to
     * delegate.
     */
    public static class SizedDownsampleStrategy extends DownsampleStrategy {

        public final DownsampleStrategy delegate;
        /**
         * Null until getScaleFactor has run. It is volatile because it is written on whichever
         * thread performs the decode and may be read from another.
         */
        public volatile Size lastSize;

        public SizedDownsampleStrategy(DownsampleStrategy delegate) {
            this.delegate = delegate;
        }

        @Override
        public final SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            return delegate.getSampleSizeRounding(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }

        @Override
        public final float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            lastSize = new Size(sourceWidth, sourceHeight);
            return delegate.getScaleFactor(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }
    }

    /**
     * FitCenter that returns images already within the requested bounds untouched, so it never
     * enlarges.
     */
    public static class FitCenterOnlyDownscale extends FitCenter {
        /**
         * Hashed into the disk cache key so that output of this transformation is cached apart
         * from plain FitCenter output.
         */
        public static final byte[] cacheKeyBytes = "FitCenterOnlyDownscale.com.norvenia.photolab.utils".getBytes(Key.CHARSET);

        /**
         * Size of the last bitmap handed to transform, before any scaling.
         */
        public volatile Size lastSize;

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(cacheKeyBytes);
        }

        @Override
        public Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            final String TAG = "FitCenterDownscale";
            Bitmap result;

            final Size size = new Size(toTransform.getWidth(), toTransform.getHeight());
            lastSize = size;

            // Example with a 1080x1920 target: an 800x600 input fits on both axes and is returned
            // as is, with nothing taken from the pool. A 2000x600 input exceeds the width and is
            // scaled by 0.54 to 1080x324.
            if (size.getWidth() <= outWidth && size.getHeight() <= outHeight) {
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "requested target size more or matches input, returning input");
                }

                result = toTransform;
            } else {
                result = TransformationUtils.fitCenter(pool, toTransform, outWidth, outHeight);
            }

            return result;
        }

        /**
         * All instances behave the same, so equality is by type alone and hashCode is a fixed
         * constant, which keeps equal instances hashing alike in Glide's cache keys.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof FitCenterOnlyDownscale;
        }

        @Override
        public int hashCode() {
            return 256551741;
        }
    }

    /**
     * Bounds the image by its shorter side rather than by the request box. It derives a square
     * target from the smaller requested side and the image aspect ratio, then lets the parent
     * downscale into it; lastSize is still recorded through super.transform.
     */
    public static class MinSizeOnlyDownscale extends FitCenterOnlyDownscale {
        public static final byte[] minSizeCacheKeyBytes;

        static {
            UtilsCommon.getTag(MinSizeOnlyDownscale.class.getSimpleName());
            minSizeCacheKeyBytes = "MinSizeOnlyDownscale.com.norvenia.photolab.utils".getBytes(Key.CHARSET);
        }

        @Override
        public final void updateDiskCacheKey(MessageDigest messageDigest) {
            messageDigest.update(minSizeCacheKeyBytes);
        }

        @Override
        public final Bitmap transform(BitmapPool pool, Bitmap toTransform, final int outWidth, final int outHeight) {
            final int width = toTransform.getWidth();
            final int height = toTransform.getHeight();
            final int minSide = Math.min(width, height);
            final int maxSide = Math.max(width, height);
            final int minOutSide = Math.min(outWidth, outHeight);

            // square bound: twice the smaller requested side, limited so the shorter image side fits the smaller requested side
            int targetSize = minOutSide * 2;
            // Example: 4000x3000 into 1080x1920 gives minOutSide 1080 and target min(2160,
            // 1080*4000/3000 = 1440) = 1440. Fitting into 1440x1440 yields 1440x1080, so the short
            // side lands on 1080. An 800x600 image skips this branch, keeps target 2160 and comes
            // back unchanged.
            if (minSide > minOutSide) {
                targetSize = Math.min(targetSize, (int) ((float) minOutSide * maxSide / minSide));
            }

            return super.transform(pool, toTransform, targetSize, targetSize);
        }

        @Override
        public final boolean equals(Object o) {
            return o instanceof MinSizeOnlyDownscale;
        }

        @Override
        public final int hashCode() {
            return 1025314032;
        }
    }

    /**
     * For file URIs the key is the file's last-modified time, so rewriting the file produces a new
     * key. File.lastModified yields 0 for a missing file. Other schemes are keyed by the full URI
     * string.
     */
    public static ObjectKey createCacheKey(Uri uri) {
        ObjectKey key;

        if("file".equals(uri.getScheme())){
            key = new ObjectKey(String.valueOf(new File(uri.getPath()).lastModified()));
        }else {
            key = new ObjectKey(uri.toString());
        }

        return key;
    }

    public static RequestBuilder<Bitmap> createBitmapRequest(RequestManager manager, Uri uri) {
        // CENTER_INSIDE only shrinks during decode, which matches the downscale-only
        // transformations above.
        RequestBuilder<Bitmap> requestBuilder = manager.asBitmap().load(uri).downsample(DownsampleStrategy.CENTER_INSIDE);
        return requestBuilder;
    }

    public static RequestBuilder<?> loadImage(RequestManager manager, Uri uri, FileExtension.Ext ext, Integer w, Integer h) {
        return loadImageWithStrategy(manager, uri, ext, w, h, null);
    }

    public static RequestBuilder<?> loadImageWithStrategy(RequestManager manager, Uri uri, FileExtension.Ext ext, Integer w, Integer h, DiskCacheStrategy dcs) {
        RequestBuilder<?> rb;

        // WEBP goes through the untyped load so Glide chooses the resource type from its
        // registered decoders. GIF uses the app's GifDrawable, and every other extension decodes
        // as a plain Bitmap with animation disabled.
        if (ext == FileExtension.Ext.WEBP) {
            rb = manager.load(uri);
        } else if (ext == FileExtension.Ext.GIF) {
            rb = manager.as(GifDrawable.class).load(uri);
        } else {
            RequestBuilder<Bitmap> bitmapRequest = createBitmapRequest(manager, uri);
            bitmapRequest.dontAnimate();
            rb = bitmapRequest;
        }

        // The override applies only when both sides are given; a single non-null side is ignored.
        if(w != null && h != null){
            rb.override(w, h);
        }

        // Also stops a view target from adding its scale-type transformation, so the decoded image
        // keeps its proportions.
        rb.dontTransform();

        // A null strategy falls back to DiskCacheStrategy.DATA.
        if (dcs == null) {
            dcs = DiskCacheStrategy.DATA;
        }
        rb.diskCacheStrategy(dcs);


        return rb;
    }
}
