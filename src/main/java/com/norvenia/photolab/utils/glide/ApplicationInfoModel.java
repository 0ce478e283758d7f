/*
 * The factory builds a DrawableModelLoader that shares its application context. The loader accepts
 * every ApplicationInfo and pairs a key on the package name with an IconDataFetcher, which asks
 * PackageManager for the icon in loadData and reports either the drawable or the exception to
 * Glide's callback. The fetcher holds no stream or signal, so cleanup, cancel and teardown have
 * nothing to do.
 */
package com.norvenia.photolab.utils.glide;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

/**
 * Lets Glide load an installed app's icon from its ApplicationInfo.
 */
public class ApplicationInfoModel {

    public static class DrawableModelLoaderFactory implements ModelLoaderFactory<ApplicationInfo, Drawable> {
        public final Context context;

        public DrawableModelLoaderFactory(Context context) {
            // The application context, so loaders and fetchers built from this factory hold no
            // Activity.
            this.context = context.getApplicationContext();
        }

        @NonNull
        @Override
        public final ModelLoader<ApplicationInfo, Drawable> build(@NonNull MultiModelLoaderFactory multiFactory) {
            return new DrawableModelLoader(context);
        }

        @Override
        public final void teardown() {
        }
    }

    public static class DrawableModelLoader implements ModelLoader<ApplicationInfo, Drawable> {
        public final Context context;

        public DrawableModelLoader(Context context) {
            this.context = context;
        }

        @Override
        public final boolean handles(@NonNull ApplicationInfo info) {
            // Every ApplicationInfo is accepted; a package whose icon can't be read fails later,
            // in loadData.
            return true;
        }

        @Override
        public final LoadData<Drawable> buildLoadData(@NonNull ApplicationInfo info, int width, int height, @NonNull Options options) {
            // ApplicationInfo has no equals, so the key is the package name.
            return new LoadData<>(new ObjectKey(info.packageName), new IconDataFetcher(context, info));
        }
    }

    public static class IconDataFetcher implements DataFetcher<Drawable> {
        public final Context context;
        public final ApplicationInfo info;

        public IconDataFetcher(Context context, ApplicationInfo info) {
            this.context = context;
            this.info = info;
        }

        @Override
        public final void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Drawable> callback) {
            try {
                PackageManager packageManager = context.getPackageManager();
                // Any exception from the lookup goes to onLoadFailed instead of escaping to
                // Glide's worker thread.
                callback.onDataReady(packageManager.getApplicationIcon(info));
            } catch (Exception e) {
                callback.onLoadFailed(e);
            }
        }

        @Override
        public final void cleanup() {
        }

        @Override
        public final void cancel() {
        }

        @NonNull
        @Override
        public final Class<Drawable> getDataClass() {
            return Drawable.class;
        }

        @NonNull
        @Override
        public final DataSource getDataSource() {
            // LOCAL because the icon comes from an installed package.
            return DataSource.LOCAL;
        }
    }
}
