/*
 * Helpers for AdMob native ads. They build a key for an ad by hashing its headline with its first
 * image URI, and reduce the mediation adapter class name to a short network label. They also load
 * ad images into views through Glide and log load errors. For a media container,
 * loadMediaBackground starts up to three Glide requests from one base request: a size probe, a
 * one-pixel palette colour for a backing view, and a small blurred copy for the container. Each
 * load first clears earlier requests on the same targets, so a reused view is not updated by an
 * older request.
 */
package com.norvenia.photolab.ads.cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.palette.graphics.Palette;
import androidx.palette.graphics.Target;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideContext;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.NativeAd;
import com.informe.barbify.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.BlurTransformation;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.glide.NamedBitmap;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.DisplayDimension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.security.MessageDigest;
import java.util.Objects;

public class AdMobUtils {

    public static final int DEBUG_LEVEL;

    static {
        DEBUG_LEVEL = 0;
        UtilsCommon.getTag("AdMobUtils");
    }

    /**
     * Joins the headline with the first image URI by string concatenation and hashes the result.
     * With no images the URI part becomes the text "null", so headline "Sale" hashes "Salenull".
     * Any exception is printed and yields null.
     */
    public static String getAdKey(NativeAd ad) {
        try {
            NativeAd.Image image = UtilsCommon.isEmpty(ad.getImages()) ? null : ad.getImages().get(0);
            Uri adImage = image == null ? null : image.getUri();
            return Utils.md5(ad.getHeadline() + adImage);
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
    }

    /**
     * Known adapter package prefixes map to fixed labels, and a null or empty class name gives
     * "empty". Otherwise the text after the last dot is returned only if it has at least two
     * characters: "com.x.MyAdapter" gives "MyAdapter", but "com.x.A" is returned whole.
     */
    public static String getMediationNetwork(NativeAd adMob) {
        ResponseInfo info = adMob.getResponseInfo();
        String mediationNetwork = info != null ? info.getMediationAdapterClassName() : null;
        if (TextUtils.isEmpty(mediationNetwork)) {
            return "empty";
        } else if (mediationNetwork.startsWith("com.google.ads.mediation.admob.")) {
            return "admob";
        } else if (mediationNetwork.startsWith("com.google.ads.mediation.facebook.")) {
            return "facebook";
        } else if (mediationNetwork.startsWith("com.google.ads.mediation.applovin.")) {
            return "applovin";
        } else if (mediationNetwork.startsWith("com.google.ads.mediation.vungle.")) {
            return "vungle";
        } else {
            int position = mediationNetwork.lastIndexOf('.');
            if (position != -1 && mediationNetwork.length() > position + 2) {
                mediationNetwork = mediationNetwork.substring(position + 1);
            }
            return mediationNetwork;
        }
    }

    /**
     * Uses the same prefix test as the "facebook" branch of getMediationNetwork, and is false when
     * there is no response info.
     */
    public static boolean isFacebookMediated(NativeAd adMob) {
        ResponseInfo info = adMob.getResponseInfo();
        String mediationNetwork = info != null ? info.getMediationAdapterClassName() : null;
        return mediationNetwork != null && mediationNetwork.startsWith("com.google.ads.mediation.facebook.");
    }

    public static void loadImage(Context context, ImageView dest, NativeAd.Image source) {
        // A destroyed context returns before Glide is asked for a request manager tied to it.
        if (UtilsCommon.isDestroyed(context)) {
            return;
        }
        RequestManager glide = Glide.get(context).getRequestManagerRetriever().get(context);
        // Clearing before setting the drawable stops an in-flight request for this view from
        // overwriting the result later.
        if (source == null) {
            glide.clear(dest);
            dest.setImageDrawable(null);
        } else if (source.getDrawable() != null
                || UtilsCommon.isEmptyUri(source.getUri())
                || !UtilsCommon.isLoadableUri(source.getUri())) {
            glide.clear(dest);
            dest.setImageDrawable(source.getDrawable());
        } else {
            // AT_LEAST downsampling keeps the decoded image at least as large as the view, and
            // dontTransform leaves cropping to the ImageView.
            glide.load(source.getUri())
                    .downsample(DownsampleStrategy.AT_LEAST)
                    .dontTransform()
                    .into(dest);
        }
    }

    public static void loadMediaBackground(Context context,
                                           MirrorMediaViewContainer adContainer,
                                           NativeAd.Image adImage,
                                           View backView,
                                           @Nullable MediaContent adMobContent,
                                           boolean portrait) {

        if (UtilsCommon.isDestroyed(context)) {
            return;
        }

        // Requests on the container, and on its media view, are cleared and the blur reset before
        // anything new starts, so a recycled cell never shows the previous ad's blur or size.
        RequestManager glide = Glide.get(context).getRequestManagerRetriever().get(context);
        glide.clear(adContainer);
        adContainer.setBitmapBlur(null);

        glide.clear(adContainer.getMediaView());

        //noinspection UnusedAssignment
        boolean hasVideo = adMobContent != null && adMobContent.hasVideoContent();

        // Without media content the aspect is 0, so tryTakeBitmap is false. NaN and ratios outside
        // 0.2 to 5 are also rejected, so extreme ratios are never used to size the image.
        float aspect = adMobContent != null ? adMobContent.getAspectRatio() : 0;
        boolean tryTakeBitmap = !Float.isNaN(aspect) && (aspect > 0.2 && aspect < 5);

        Bitmap adImageBitmap = adImage == null || !(adImage.getDrawable() instanceof BitmapDrawable) ? null
                : ((BitmapDrawable) adImage.getDrawable()).getBitmap();
        Uri uri = adImage == null ? null : adImage.getUri();

        // With neither a bitmap nor a loadable URI there is nothing to load. The backing view gets
        // the fixed fallback colour, the size is marked undefined, and no request is started.
        if (adImageBitmap == null && !UtilsCommon.isLoadableUri(uri)) {
            Objects.toString(adImage);

            if (backView != null) {
                glide.clear((View) adContainer.getParent());
                backView.setBackgroundColor(0xFFFFA000);
            }
            adContainer.setImageSizeUndefined();
            return;
        }

        Objects.toString(uri);

        // Square target side: the screen width divided by the portrait column count, or the full
        // width otherwise. A 1080 px screen with 2 columns gives 540x540.
        final int imageWidth = DisplayDimension.screenWidth / (portrait ? context.getResources().getInteger(R.integer.portrait_col_num) : 1);
        final int imageHeight = imageWidth;

        // The base request prefers the ad's in-memory bitmap, wrapped with its URI string when
        // both exist, and only loads the URI when no bitmap is available.
        RequestBuilder<Bitmap> requestBuilder = adImageBitmap != null && uri != null ?
                glide.asBitmap().load(new NamedBitmap(uri.toString(), adImageBitmap))
                : adImageBitmap != null ?
                glide.asBitmap().load(adImageBitmap)
                : glide.asBitmap().load(uri);

        // Only the ratio matters here. An aspect of 1.91 gives 1000 x (int)(1000/1.91) = 1000x523.
        if (tryTakeBitmap) {
            //the aspect ratio is known from the media content
            adContainer.setImageSize(1000, (int) (1000.0F / aspect));
        } else {
            if (adImageBitmap != null) {
                //we can take aspect 'immediately'
                adContainer.setImageSize(adImageBitmap.getWidth(), adImageBitmap.getHeight());
            } else {
                //otherwise load just the image size
                RequestBuilder<Size> sizeBuilder = GlideUtils.createSizeRequest(context).load(uri);
                sizeBuilder.into(new CustomViewTarget<View, Size>(adContainer.getMediaView()) {
                    @Override
                    public void onResourceCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        Objects.toString(uri);
                        if (UtilsCommon.isDestroyed(context)) {
                            return;
                        }
                        adContainer.setImageSizeUndefined();
                    }

                    @Override
                    public void onResourceReady(Size o, com.bumptech.glide.request.transition.Transition<? super Size> transition) {
                        Size size = o;
                        if (!UtilsCommon.isDestroyed(context)) {
                            adContainer.setImageSize(size.getWidth(), size.getHeight());
                        }
                    }
                });
            }
        }

        if (backView != null) {
            // Each branch clones the base request so that its override and transform do not change
            // the other branch's request.
            RequestBuilder<Bitmap> b = requestBuilder
                    .clone()
                    .override(imageWidth, imageHeight)
                    .downsample(DownsampleStrategy.AT_LEAST)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transform(new PaletteTransformation());

            // PaletteTransformation turns the image into a single pixel, so pixel (0,0) is the
            // chosen colour. The target is the container's parent, which the early-return path
            // also clears.
            b.into(new CustomViewTarget<View, Bitmap>((View) adContainer.getParent()) {

                @Override
                public void onResourceCleared(Drawable placeholder) {
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    if (UtilsCommon.isDestroyed(context)) {
                        return;
                    }
                    backView.setBackgroundColor(0xFFFFA000);
                }

                @Override
                public void onResourceReady(Bitmap o, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    Bitmap bitmap = o;
                    if (!UtilsCommon.isDestroyed(context)) {
                        backView.setBackgroundColor(bitmap.getPixel(0, 0));
                    }
                }
            });
        }

        // A 100x100 decode keeps the blur cheap, because the result is stretched as a background
        // anyway.
        RequestBuilder<Bitmap> b = requestBuilder.clone()
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(100, 100)
                .transform(new BlurTransformation(BlurTransformation.DEFAULT_RADIUS));

        b.into(new CustomViewTarget<MirrorMediaViewContainer, Bitmap>(adContainer) {
            @Override
            public void onResourceCleared(Drawable placeholder) {
                // Dropping the bitmap on clear keeps the container from drawing a bitmap that
                // Glide is releasing.
                if (UtilsCommon.isDestroyed(context)) {
                    return;
                }
                adContainer.setBitmapBlur(null);
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
            }

            @Override
            public void onResourceReady(Bitmap o, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                Bitmap bitmap = o;
                if (!UtilsCommon.isDestroyed(context)) {
                    adContainer.setBitmapBlur(bitmap);
                }
            }
        });
    }

    /**
     * A null error is tolerated: the mediation class and response ID are then logged as null.
     */
    public static void logLoadError(String tag, String adUnitId, String pr, LoadAdError error) {
        ResponseInfo responseInfo = error != null ? error.getResponseInfo() : null;
        Log.w(tag, pr + " Failed to load error: " + error
                + ", AdUnit=" + adUnitId
                + ", Mediation=" + (responseInfo != null ? responseInfo.getMediationAdapterClassName() : null)
                + ", Response ID=" + (responseInfo != null ? responseInfo.getResponseId() : null));
    }

    /**
     * Reduces a bitmap to a one-pixel bitmap holding a palette colour. Because equals matches
     * every instance and hashCode and the disk-cache key are constant, all instances share cache
     * entries.
     */
    public static class PaletteTransformation implements Transformation<Bitmap> {
        private static final String ID = "PaletteTransformation.com.norvenia.photolab.ads.cells";
        public static final byte[] ID_BYTES = ID.getBytes(Key.CHARSET);

        @Override
        public boolean equals(Object o) {
            return o instanceof PaletteTransformation;
        }

        @Override
        public int hashCode() {
            return 411685197;
        }

        @Override
        public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
        }

        @NonNull
        @Override
        public Resource<Bitmap> transform(@NonNull Context context, @NonNull Resource<Bitmap> resource, int outWidth, int outHeight) {
            Bitmap bitmap = resource.get();
            Objects.toString(bitmap);
            bitmap.getWidth();
            bitmap.getHeight();

            // Each lookup uses the previous result as its default, so the priority is dark muted,
            // then muted, then vibrant, then the fixed fallback colour.
            Palette palette = new Palette.Builder(bitmap).generate();
            int defaultColor = 0xFFFFA000;
            int color = palette
                    .getColorForTarget(Target.VIBRANT, defaultColor);
            color = palette
                    .getColorForTarget(Target.MUTED, color);
            color = palette
                    .getColorForTarget(Target.DARK_MUTED, color);

            //the resulting color is stored as a single pixel bitmap
            BitmapPool bitmapPool = Glide.get(context).getBitmapPool();
            // The pixel comes from Glide's pool and is returned as a pooled resource, so Glide can
            // recycle it when the request is cleared.
            Bitmap pixel = bitmapPool.get(1, 1, Bitmap.Config.ARGB_8888);
            pixel.setPixel(0, 0, color);
            return BitmapResource.obtain(pixel, bitmapPool);
        }
    }
}
