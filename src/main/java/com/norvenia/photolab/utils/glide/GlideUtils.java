package com.norvenia.photolab.utils.glide;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.ExecutionException;

/**
 * Glide helpers of the app: the default options for loading a user's photo, image sizes read
 * through the Size transcoder that GlideConfiguration registers, saving a decoded image to a
 * file, list thumbnails with fallbacks, and the request listeners shared by the lists.
 */
public class GlideUtils {

    public static final String TAG = UtilsCommon.makeLogTag("GlideUtils");

    /**
     * Told whether a list item's image could be shown at all, under the uri the caller chose to
     * report, whichever of the fallback uris was finally shown.
     */
    public interface OnRecyclerItemImageLoadListener {
        void onLoadSuccess(Uri uri);

        void onLoadFailed(Uri uri);
    }

    /**
     * State shared by the binds of one photo grid to spread NORMAL priority loads among LOW
     * ones. The adapter reads and updates the fields itself.
     */
    public static class PriorityRandomizer {
        public final int period;
        public final Random random = new Random();
        /**
         * LOW loads since the last NORMAL one.
         */
        public int lowStreak;
        /**
         * Slot (position % period) of the last NORMAL load; -1 before the first one.
         */
        public int lastNormalSlot = -1;

        public PriorityRandomizer(int period) {
            this.period = period;
        }
    }

    /**
     * Sets the ImageView's scale type when the load ends: resourceScaleType for the loaded image,
     * errorScaleType before Glide shows the error drawable. Both callbacks return false, so Glide
     * still delivers the result to the target.
     */
    public static class ScaleTypeRequestListener<T> implements RequestListener<T> {
        /**
         * Loaded images fill the view; error icons keep their own size in the centre.
         */
        public static final ScaleTypeRequestListener DEFAULT =
                new ScaleTypeRequestListener<>(ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER);
        public static final ScaleTypeRequestListener CENTER_CROP =
                new ScaleTypeRequestListener<>(ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER);
        public static final ScaleTypeRequestListener FIT_CENTER =
                new ScaleTypeRequestListener<>(ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.CENTER);

        public final ImageView.ScaleType resourceScaleType;
        public final ImageView.ScaleType errorScaleType;

        public ScaleTypeRequestListener(ImageView.ScaleType resourceScaleType, ImageView.ScaleType errorScaleType) {
            this.resourceScaleType = resourceScaleType;
            this.errorScaleType = errorScaleType;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, Target<T> target, boolean isFirstResource) {
            setScaleType(target, errorScaleType);
            return false;
        }

        @Override
        public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
            setScaleType(target, resourceScaleType);
            return false;
        }

        static void setScaleType(Target<?> target, ImageView.ScaleType scaleType) {
            View view = getTargetView(target);
            if (view instanceof ImageView && ((ImageView) view).getScaleType() != scaleType) {
                ((ImageView) view).setScaleType(scaleType);
            }
        }
    }

    /**
     * Like ScaleTypeRequestListener.CENTER_CROP, except that an image loaded from an
     * android.resource uri (an app or library icon standing for an album) is shown whole with
     * CENTER_INSIDE.
     */
    public static class AndroidResRequestListener<T> extends ScaleTypeRequestListener<T> {

        public AndroidResRequestListener() {
            super(ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER);
        }

        @Override
        public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
            if (model instanceof Uri && ContentResolver.SCHEME_ANDROID_RESOURCE.equals(((Uri) model).getScheme())) {
                setScaleType(target, ImageView.ScaleType.CENTER_INSIDE);
                return false;
            }
            return super.onResourceReady(resource, model, target, dataSource, isFirstResource);
        }
    }

    /**
     * Gives the target view an oval outline once a (circle-cropped) image is loaded, so its
     * elevation shadow and clipping follow the circle. Returns false, so Glide still sets the image.
     */
    public static class OvalOutlineOnLoadSetter<T> implements RequestListener<T> {
        public static final ViewOutlineProvider OVAL_OUTLINE_PROVIDER = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(view.getPaddingLeft(), view.getPaddingTop(),
                        view.getWidth() - view.getPaddingRight(), view.getHeight() - view.getPaddingBottom());
            }
        };

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, Target<T> target, boolean isFirstResource) {
            return false;
        }

        @Override
        public boolean onResourceReady(T resource, Object model, Target<T> target, DataSource dataSource, boolean isFirstResource) {
            View view = getTargetView(target);
            if (view != null && view.getOutlineProvider() != OVAL_OUTLINE_PROVIDER) {
                view.setOutlineProvider(OVAL_OUTLINE_PROVIDER);
            }
            return false;
        }
    }

    @Nullable
    @SuppressWarnings("deprecation")
    static View getTargetView(Target<?> target) {
        if (target instanceof ViewTarget) {
            return ((ViewTarget<?, ?>) target).getView();
        }
        if (target instanceof CustomViewTarget) {
            return ((CustomViewTarget<?, ?>) target).getView();
        }
        return null;
    }

    /**
     * Options for showing a user's own photo: the app's decode format, and no more pixels than
     * the app's maximum image size on either side (never upscaled).
     */
    public static <T> RequestBuilder<T> applyDefaultOptions(Context context, RequestBuilder<T> builder) {
        int maxSize = UtilsCommon.getMaxImageSize(context, false);
        return builder
                .format(UtilsCommon.getDecodeFormat(context))
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .override(maxSize);
    }

    /**
     * A request for an image's pixel size only: the header is read, no pixels are decoded
     * (InputStreamSizeDecoder, BitmapSizeDecoder). Load a model into it, or clone it to load several.
     */
    public static RequestBuilder<Size> createSizeRequest(Context context) {
        return Glide.with(context).as(Size.class);
    }

    /**
     * The pixel size of the image at uri, read through createSizeRequest from the file as it is now,
     * not from the memory cache (a result file such as cache.jpg is rewritten for each result).
     * Blocks, so it must not run on the main thread. Null when the image can't be read.
     */
    @Nullable
    public static Size getImageSize(Context context, Uri uri) {
        FutureTarget<Size> future = null;
        try {
            future = createSizeRequest(context).load(uri).skipMemoryCache(true).submit();
            Size size = future.get();
            if (size == null || size.getWidth() <= 0 || size.getHeight() <= 0) {
                Log.w(TAG, "No image size for " + uri);
                return null;
            }
            return size;
        } catch (Throwable e) {
            Log.w(TAG, "Can't read image size of " + uri, e);
            return null;
        } finally {
            if (future != null) {
                Glide.with(context).clear(future);
            }
        }
    }

    /**
     * uri when the image there can be read (for example a file converted earlier), else null.
     */
    @Nullable
    public static Uri findExistingUri(Context context, Uri uri) {
        return getImageSize(context, uri) != null ? uri : null;
    }

    /**
     * Decodes the image at uri (orientation applied) and writes it to file in format. With
     * downSample the image is first fitted into the app's maximum image size, otherwise it keeps
     * its full size. Blocks, so it must not run on the main thread.
     *
     * @return the pixel size of the written image
     */
    public static Size saveImageToFile(Context context, Uri uri, File file, DiskCacheStrategy diskCacheStrategy,
                                       Bitmap.CompressFormat format, boolean downSample) throws IOException {
        RequestManager manager = Glide.with(context);
        RequestBuilder<Bitmap> request = manager.asBitmap()
                .load(uri)
                .diskCacheStrategy(diskCacheStrategy);
        FutureTarget<Bitmap> future;
        if (downSample) {
            int maxSize = UtilsCommon.getMaxImageSize(context, false);
            future = request.downsample(DownsampleStrategy.CENTER_INSIDE).submit(maxSize, maxSize);
        } else {
            future = request.submit();
        }

        try {
            Bitmap bitmap = future.get();
            OutputStream out = new FileOutputStream(file);
            try {
                // Quality 90 of 100 for JPEG; PNG ignores it.
                if (!bitmap.compress(format, 90, out)) {
                    throw new IOException("Can't compress " + uri + " to " + file);
                }
            } finally {
                UtilsCommon.closeSilently(out);
            }
            return new Size(bitmap.getWidth(), bitmap.getHeight());
        } catch (ExecutionException e) {
            throw new IOException("Can't decode " + uri, e.getCause() != null ? e.getCause() : e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while decoding " + uri, e);
        } finally {
            manager.clear(future);
        }
    }

    /**
     * Shows a list item's photo from the first of cache, source and remote that loads; empty uris
     * are skipped. signature keys the remote image. error is shown when none loads. listener, if
     * any, is told once about success or failure under listenerUri.
     */
    public static void loadImageWithFallbacks(RequestManager manager, @Nullable Uri cache, @Nullable Uri source,
                                              @Nullable Uri remote, ImageView view, @Nullable Drawable error,
                                              @Nullable OnRecyclerItemImageLoadListener listener,
                                              @Nullable Uri listenerUri, @Nullable Key signature) {
        Uri[] uris = {cache, source, remote};
        RequestBuilder<Bitmap> request = null;
        // Built from the last fallback to the first, each one the error request of the one before.
        for (int i = uris.length - 1; i >= 0; i--) {
            Uri uri = uris[i];
            if (UtilsCommon.isEmptyUri(uri)) {
                continue;
            }
            RequestBuilder<Bitmap> builder = manager.asBitmap().load(uri).dontAnimate();
            if (uri == remote && signature != null) {
                builder = builder.signature(signature);
            }
            if (request == null) {
                // Only the last fallback reports the failure and shows the error drawable.
                builder = builder.error(error);
            } else {
                builder = builder.error(request);
            }
            if (listener != null) {
                builder = builder.addListener(new FallbackListener(listener, listenerUri, request == null));
            }
            request = builder;
        }

        if (request == null) {
            manager.clear(view);
            view.setImageDrawable(error);
            if (listener != null) {
                listener.onLoadFailed(listenerUri);
            }
            return;
        }
        request.into(view);
    }

    static class FallbackListener implements RequestListener<Bitmap> {
        public final OnRecyclerItemImageLoadListener listener;
        public final Uri uri;
        public final boolean last;

        public FallbackListener(OnRecyclerItemImageLoadListener listener, Uri uri, boolean last) {
            this.listener = listener;
            this.uri = uri;
            this.last = last;
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, Target<Bitmap> target, boolean isFirstResource) {
            if (last) {
                listener.onLoadFailed(uri);
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            listener.onLoadSuccess(uri);
            return false;
        }
    }
}
