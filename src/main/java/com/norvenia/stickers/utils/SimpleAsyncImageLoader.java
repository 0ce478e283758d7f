/*
 * Loads the image behind a sticker or background URI and hands it to an OnLoaded callback. It
 * picks one of six paths by URI kind: tiled pattern resource, color tile, default
 * StickersBackground, frame asset, animated GIF, or any other bitmap. The pattern, color and
 * default paths also set the drawable on the CollageView through showDrawable; the others leave
 * placing the result to the callback. Asynchronous paths use Glide CustomTargets registered with
 * addTarget and removed on their outcome, which drives onLoadingChanged.
 */
package com.norvenia.stickers.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.signature.ObjectKey;
import com.norvenia.stickers.R;
import com.norvenia.stickers.controls.CollageView;
import com.norvenia.stickers.controls.PatternDrawable;
import com.norvenia.stickers.controls.StickerDrawable;
import com.norvenia.stickers.controls.StickersBackground;
import com.norvenia.stickers.frames.FrameSource;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.ArrayList;

public abstract class SimpleAsyncImageLoader implements IAsyncImageLoader {
    public static final String TAG = UtilsCommon.getTag("SimpleAsyncImageLoader");

    /**
     * Used only by the generic bitmap path; GIFs pick their own strategy.
     */
    public static final DiskCacheStrategy diskCacheStrategy = DiskCacheStrategy.RESOURCE;

    public final RequestManager requestManager;

    /**
     * Static, so the first computed size is shared by every loader for the rest of the process.
     */
    public static Integer cachedImageSize;

    public SimpleAsyncImageLoader(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    @Override
    public void load(final Uri data, final StickerDrawable stickerDrawable, final OnLoaded callback) {
        final Context context = getLoaderContext();
        boolean isPattern = UriHelper.isPatternUri(data);
        if (isPattern) {
            // The pattern URI's host is the drawable resource name; it is loaded as a bitmap and
            // tiled with REPEAT on both axes.
            final String text = data.getHost();
            final int textResource = Utils.getDrawableResId(context, text);
            final Uri finalData = data;
            final CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {

                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    final BitmapDrawable bitmapDrawable = new BitmapDrawable(getLoaderContext().getResources(), resource);
                    Shader.TileMode tileMode = Shader.TileMode.REPEAT;
                    bitmapDrawable.setTileModeXY(tileMode, tileMode);
                    PatternDrawable drawable = new PatternDrawable(text, bitmapDrawable);
                    final CollageView view = getCollageView();
                    onBeforeDraw();
                    /* calls setImageDrawable on the view */
                    showDrawable(view, drawable, 1);
                    callback.onDrawableLoaded(drawable, finalData);
                    getCollageView().invalidate();
                    // Every outcome removes the target so onLoadingChanged(false) fires once the
                    // last load settles.
                    removeTarget(this);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                    callback.onLoadFailed();
                    removeTarget(this);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    removeTarget(this);
                }
            };

            // Registered before into(), since Glide may call onResourceReady synchronously on a
            // memory-cache hit. Registering afterwards would leave a finished target counted as
            // active.
            addTarget(target);
            RequestBuilder<Bitmap> builder = requestManager.asBitmap().load(textResource);
            builder.into(target);
        } else if (UriHelper.isColorUri(data)) {
            // Color tiles are built synchronously; on failure an error toast is shown and the
            // callback is not called.
            try {
                Drawable tileDrawable = TileDrawable.createDrawable(context, data);
                final CollageView view = getCollageView();
                onBeforeDraw();
                /* calls setImageDrawable on the view */
                showDrawable(view, tileDrawable, 1);
                callback.onDrawableLoaded(tileDrawable, data);
                getCollageView().invalidate();
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToast(context, R.string.error_no_image, ToastType.ERROR);
            }
        } else if (UriHelper.defaultUri.equals(data)) {
            // The provider returns the current CollageView on each call; getMaxDimension, which is
            // 0 unless overridden, sets the size passed in.
            BitmapDrawable stickersBackground = new StickersBackground(new StickersBackground.CollageStickersProvider() {
                @Override
                public CollageView getView() {
                    return getCollageView();
                }
            }, getMaxDimension());
            stickersBackground.setGravity(Gravity.FILL);
            final CollageView view = getCollageView();
            onBeforeDraw();
            showDrawable(view, stickersBackground, 1);
            callback.onDrawableLoaded(stickersBackground, data);
            getCollageView().invalidate();
        } else if (FrameSource.isFrameAssetUri(data)) {
            try {
                final Uri finalData = data;
                final CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        // The callback decides whether the frame needs a redraw.
                        boolean redraw = callback.onBitmapLoading(finalData, resource);
                        if (redraw) {
                            getCollageView().invalidate();
                        }
                        removeTarget(this);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        callback.onLoadFailed();
                        removeTarget(this);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        removeTarget(this);
                    }
                };

                addTarget(target);
                RequestBuilder<Bitmap> builder = requestManager.asBitmap().load(data);
                builder.into(target);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (FileExtension.isGif(FileExtension.getExtension(data))) {
            // Declared outside the try so the catch can report the resolved URI when resolution
            // succeeded, and the original URI otherwise.
            Uri resolveUri = null;
            try {
                resolveUri = UriHelper.resolveStickerUri(context, data);
                final Uri finalUri = resolveUri;
                final Uri finalData = data;
                final CustomTarget<GifDrawable> target = new CustomTarget<GifDrawable>() {
                    @Override
                    public void onResourceReady(GifDrawable resource, com.bumptech.glide.request.transition.Transition<? super GifDrawable> transition) {
                        resource.getIntrinsicWidth();
                        resource.getIntrinsicWidth();
                        callback.onDrawableLoaded(resource, finalData);
                        // Animation starts only after the callback has taken the drawable.
                        resource.start();
                        getCollageView().invalidate();
                        onLoadSucceeded(finalUri, stickerDrawable);
                        removeTarget(this);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        callback.onLoadFailed();
                        removeTarget(this);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        SimpleAsyncImageLoader.this.onLoadFailed(finalUri, stickerDrawable, null);
                        removeTarget(this);
                    }

                    @Override
                    public void onStart() {

                    }
                };

                addTarget(target);
                // Source data is disk-cached when isLocalUri holds for the resolved URI; otherwise
                // nothing is written to disk.
                RequestBuilder<GifDrawable> builder = requestManager.as(GifDrawable.class).load(finalUri)
                        .diskCacheStrategy(UtilsCommon.isLocalUri(finalUri) ? DiskCacheStrategy.DATA : DiskCacheStrategy.NONE);

                // A null key leaves Glide's default cache key in place.
                ObjectKey key = getCacheKey(resolveUri);
                if (key != null) {
                    builder.signature(key);
                }

                builder = builder.error(R.drawable.stckr_ic_image_corrupted);
                builder.into(target);
            } catch (Exception e) {
                e.printStackTrace();
                onLoadFailed((resolveUri != null ? resolveUri : data), stickerDrawable, e);
            }
        } else {
            Uri resolveUri = null;
            try {
                resolveUri = UriHelper.resolveStickerUri(context, data);
                final Uri finalUri = resolveUri;
                final Uri finalData = data;
                final CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        resource.getWidth();
                        resource.getHeight();
                        callback.onBitmapLoaded(finalData, resource);
                        getCollageView().invalidate();
                        onLoadSucceeded(finalUri, stickerDrawable);
                        removeTarget(this);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        callback.onLoadFailed();
                        removeTarget(this);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        SimpleAsyncImageLoader.this.onLoadFailed(finalUri, stickerDrawable, null);
                        removeTarget(this);
                    }
                };

                addTarget(target);
                // override with one int requests a square of getImageSize pixels per side; the
                // decode format comes from UtilsCommon.
                RequestBuilder<Bitmap> builder = GlideUtils.createBitmapRequest(requestManager, resolveUri)
                        .format(UtilsCommon.getDecodeFormat(context))
                        .diskCacheStrategy(diskCacheStrategy)
                        .skipMemoryCache(false)
                        .override(getImageSize(context));
                // The default is a fit-center that only downscales; an override returning null
                // applies none.
                BitmapTransformation[] transformations = getTransformations(context, stickerDrawable);
                if (transformations != null) {
                    builder.transform(transformations);
                }
                ObjectKey key = getCacheKey(resolveUri);
                if (key != null) {
                    builder.signature(key);
                }
                builder = builder.error(R.drawable.stckr_ic_image_corrupted);
                builder.into(target);
            } catch (Exception e) {
                e.printStackTrace();
                onLoadFailed((resolveUri != null ? resolveUri : data), stickerDrawable, e);
            }
        }
    }

    public ObjectKey getCacheKey(Uri uri) {
        return GlideUtils.createCacheKey(uri);
    }

    /**
     * Scales DisplayDimension.maxSide by a factor chosen from the memory class: a class of 64 with
     * a 1920-pixel side gives 0.55 × 1920 = 1056. Later calls return the cached value and ignore
     * the context.
     */
    public static int getImageSize(Context context) {
        if (cachedImageSize == null) {
            int imageSize = 0;
            float imageSoftFactor = 1.0f;
            try {
                imageSize = UtilsCommon.getMemoryClass(context, false);
                if (imageSize <= 32) {
                    imageSoftFactor = 0.5f;
                } else if (imageSize <= 64) {
                    imageSoftFactor = 0.55f;
                } else if (imageSize <= 128) {
                    imageSoftFactor = 0.7f;
                } else {
                    imageSoftFactor = 1.0f;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure reading the memory class falls back to the smallest factor.
                imageSoftFactor = 0.5f;
            }

            cachedImageSize = (int) (DisplayDimension.maxSide * imageSoftFactor);
        }

        return cachedImageSize;
    }

    public BitmapTransformation[] getTransformations(Context context, StickerDrawable drawable) {
        return new BitmapTransformation[]{
                new GlideUtils.FitCenterOnlyDownscale()
        };
    }

    /**
     * These hooks do nothing here; subclasses override them.
     */
    public void onBeforeDraw() {
    }

    public void onLoadFailed(Uri data, StickerDrawable stickerDrawable, Exception e) {
    }

    public void onLoadSucceeded(Uri uri, StickerDrawable stickerDrawable) {
    }

    public void onLoadPrepared() {
    }

    public void onLoadingChanged(boolean show) {
    }

    /**
     * allTargets keeps each added target until its first outcome. activeTargets holds only those
     * still waiting for an outcome.
     */
    public final ArrayList<CustomTarget> allTargets = new ArrayList<>();
    public final ArrayList<CustomTarget> activeTargets = new ArrayList<>();

    /**
     * onLoadingChanged(true) fires only when the active list goes from empty to non-empty, so
     * three overlapping loads report it once.
     */
    public final void addTarget(CustomTarget target) {
        allTargets.add(target);
        boolean empty = activeTargets.isEmpty();
        if (empty) {
            onLoadingChanged(true);
        }
        activeTargets.add(target);
    }

    /**
     * onLoadingChanged(false) fires only when this call removed the target and left none active; a
     * second outcome for the same target changes nothing.
     */
    public final void removeTarget(CustomTarget target) {
        allTargets.remove(target);
        boolean removed = activeTargets.remove(target);
        if (removed && activeTargets.isEmpty()) {
            onLoadingChanged(false);
        }
    }

    /**
     * oldZoom scales the display size before squaring; the return value is always 1.
     */
    public final float showDrawable(final CollageView view, final Drawable drawable, float oldZoom) {
        onLoadPrepared();

        final Resources res = view.getContext().getResources();
        // The landscape bool resource picks which display side is the width.
        final boolean isLandscape = res.getBoolean(R.bool.landscape);
        int imageWidth = isLandscape ? DisplayDimension.maxSide : DisplayDimension.minSide;
        int imageHeight = !isLandscape ? DisplayDimension.maxSide : DisplayDimension.minSide;
        int width = (int) (oldZoom * imageWidth);
        int height = (int) (oldZoom * imageHeight);

        // bounds become a square with the smaller side
        int scaledWidth = (int) (width / 1f);
        // Example: portrait 1080x1920 at zoom 1 gives 1080x1080, and landscape 1920x1080 gives the
        // same.
        if (scaledWidth > height) {
            width = (int) (height * 1f);
        } else {
            height = scaledWidth;
        }

        drawable.setBounds(0, 0, width, height);
        view.setImageDrawable(drawable);

        return 1f;
    }

    public abstract Context getLoaderContext();

    public abstract CollageView getCollageView();

    /**
     * Passed to StickersBackground on the default path; 0 unless overridden.
     */
    public int getMaxDimension() {
        return 0;
    }

}
