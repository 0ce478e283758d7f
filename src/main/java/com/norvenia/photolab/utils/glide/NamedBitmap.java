/*
 * Glide model that pairs a bitmap already in memory with a name, together with the loader chain
 * that serves it. The name alone is its identity: equals, hashCode and the disk cache key use it
 * and ignore the bitmap. Two instances with the same name therefore count as the same cache entry
 * even when their bitmaps differ. DrawableModelLoaderFactory builds a DrawableModelLoader, which
 * keys each load on the NamedBitmap itself and hands out a BitmapDataFetcher that returns the held
 * bitmap.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.security.MessageDigest;

public class NamedBitmap implements Key
{
    public final String name;
    public final Bitmap bitmap;

    /**
     * Filled lazily. Concurrent first calls may each compute it, which only writes the same bytes
     * more than once.
     */
    public volatile byte[] keyBytes;

    public NamedBitmap(String name, Bitmap bitmap)
    {
        this.name = name;
        this.bitmap = bitmap;
    }

    @Override
    public final void updateDiskCacheKey(MessageDigest messageDigest)
    {
        if (keyBytes == null) {
            keyBytes = name.getBytes(Key.CHARSET);
        }
        messageDigest.update(keyBytes);
    }

    @Override
    public final boolean equals(Object o)
    {
        if (o instanceof NamedBitmap) {
            NamedBitmap other = (NamedBitmap) o;
            return name.equals(other.name);
        }
        return false;
    }

    /**
     * 0 means not yet computed. A name whose hash is 0 is recomputed on each call.
     */
    public int hash;

    @Override
    public final int hashCode()
    {
        if (hash == 0) {
            hash = name.hashCode();
        }
        return hash;
    }

    @Override
    public final String toString()
    {
        return name;
    }

    public static class DrawableModelLoaderFactory implements ModelLoaderFactory<NamedBitmap, Bitmap>
    {
        @Override
        public final void teardown()
        {
        }

        @Override
        public final ModelLoader<NamedBitmap, Bitmap> build(MultiModelLoaderFactory multiFactory)
        {
            return new DrawableModelLoader();
        }
    }

    public static class DrawableModelLoader implements ModelLoader<NamedBitmap, Bitmap>
    {
        @Override
        public final boolean handles(NamedBitmap bitmap)
        {
            // Accepts every NamedBitmap without looking at its name or bitmap.
            return true;
        }

        @Override
        public final LoadData<Bitmap> buildLoadData(
                NamedBitmap bitmap, int width, int height, Options options)
        {
            // The model itself is the source key, so the cache identity comes from its name.
            return new LoadData<Bitmap>(bitmap, new BitmapDataFetcher(bitmap));
        }
    }

    public static class BitmapDataFetcher implements DataFetcher<Bitmap>
    {
        public final NamedBitmap bitmap;

        public BitmapDataFetcher(NamedBitmap drawable)
        {
            this.bitmap = drawable;
        }

        @Override
        public final Class<Bitmap> getDataClass()
        {
            return Bitmap.class;
        }

        @Override
        public final void cleanup()
        {
        }

        @Override
        public final void cancel()
        {
        }

        @Override
        public final DataSource getDataSource()
        {
            // Reported as local data, since the bitmap is already in memory.
            return DataSource.LOCAL;
        }

        @Override
        public final void loadData(Priority priority, DataCallback<? super Bitmap> callback)
        {
            // Hands over the held bitmap directly. cancel and cleanup have nothing to release.
            callback.onDataReady(bitmap.bitmap);
        }
    }
}
