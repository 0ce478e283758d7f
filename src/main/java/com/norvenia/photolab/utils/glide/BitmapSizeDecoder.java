/*
 * Reads only the header of an image file through BitmapFactory and hands back the filled-in
 * Options, so Glide callers get the image's outWidth, outHeight and mime type without decoding any
 * pixels. Every file is accepted, and the requested width and height are ignored.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.File;
import java.io.IOException;

public class BitmapSizeDecoder implements ResourceDecoder<File, BitmapFactory.Options> {
    @Override
    public final boolean handles(@NonNull File source, @NonNull Options options) {
        return true;
    }

    @Nullable
    @Override
    public final Resource<BitmapFactory.Options> decode(@NonNull File source, int width, int height, @NonNull Options options) throws IOException {
        BitmapFactory.Options result = new BitmapFactory.Options();
        result.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no bitmap is returned here, so the result is the Options
        // object itself.
        BitmapFactory.decodeFile(source.getAbsolutePath(), result);
        return new SimpleResource<>(result);
    }
}
