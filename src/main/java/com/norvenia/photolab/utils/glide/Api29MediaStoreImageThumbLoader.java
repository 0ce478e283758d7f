/*
 * Glide asks handles for each Uri model and then buildLoadData with the requested size. A non-null
 * LoadData pairs a key on the uri with a ThumbFetcher, whose loadData calls loadThumbnail and
 * hands the bitmap or the exception to Glide's callback. Factory builds a new loader each time
 * Glide asks, and every fetcher owns one CancellationSignal that cancel fires to stop a
 * loadThumbnail that is still running.
 */
package com.norvenia.photolab.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.mediastore.MediaStoreUtil;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * On Android 10+ loads thumbnail-sized requests for MediaStore images with
 * ContentResolver.loadThumbnail, which uses the system's thumbnail cache instead of decoding the
 * whole photo. Other uris and larger sizes are left to the default loaders.
 */
@RequiresApi(29)
public class Api29MediaStoreImageThumbLoader implements ModelLoader<Uri, Bitmap> {

    public final Context context;

    public Api29MediaStoreImageThumbLoader(Context context) {
        // The application context, so a loader kept by Glide holds no Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public final boolean handles(@NonNull Uri uri) {
        // Only MediaStore image uris reach buildLoadData.
        return MediaStoreUtil.isMediaStoreImageUri(uri);
    }

    @Nullable
    @Override
    public final LoadData<Bitmap> buildLoadData(@NonNull Uri uri, int width, int height, @NonNull Options options) {
        // isThumbnailSize is false for Target.SIZE_ORIGINAL and anything above 512x384.
        if (!MediaStoreUtil.isThumbnailSize(width, height)) {
            return null;
        }
        // The key is the uri alone; width and height go only to the fetcher.
        return new LoadData<>(new ObjectKey(uri), new ThumbFetcher(context, uri, width, height));
    }

    public static class Factory implements ModelLoaderFactory<Uri, Bitmap> {
        public final Context context;

        public Factory(Context context) {
            // The context is stored as given; the loader's constructor switches to the application
            // context.
            this.context = context;
        }

        @NonNull
        @Override
        public final ModelLoader<Uri, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new Api29MediaStoreImageThumbLoader(context);
        }

        @Override
        public final void teardown() {
        }
    }

    public static class ThumbFetcher implements DataFetcher<Bitmap> {
        public final Context context;
        public final Uri uri;
        public final int width;
        public final int height;
        /**
         * One signal per fetcher, shared by loadData and cancel.
         */
        public final CancellationSignal cancellationSignal = new CancellationSignal();

        public ThumbFetcher(Context context, Uri uri, int width, int height) {
            this.context = context;
            this.uri = uri;
            this.width = width;
            this.height = height;
        }

        @Override
        public final void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {
            try {
                // Throws when no thumbnail can be made or after the signal is cancelled; both
                // cases reach onLoadFailed through the catch.
                Bitmap bitmap = context.getContentResolver()
                        .loadThumbnail(uri, new android.util.Size(width, height), cancellationSignal);
                callback.onDataReady(bitmap);
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public final void cleanup() {
        }

        @Override
        public final void cancel() {
            cancellationSignal.cancel();
        }

        @NonNull
        @Override
        public final Class<Bitmap> getDataClass() {
            return Bitmap.class;
        }

        @NonNull
        @Override
        public final DataSource getDataSource() {
            // LOCAL because the thumbnail is read on the device, not fetched over the network.
            return DataSource.LOCAL;
        }
    }
}
