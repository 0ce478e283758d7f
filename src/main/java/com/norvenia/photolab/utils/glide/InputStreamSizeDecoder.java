/*
 * Does the same as BitmapSizeDecoder but reads the image header from a stream, returning the
 * filled-in BitmapFactory.Options so callers get the size and mime type without pixel memory. The
 * handles method accepts every stream.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamSizeDecoder implements ResourceDecoder<InputStream, BitmapFactory.Options> {
    @Override
    public final boolean handles(@NonNull InputStream source, @NonNull Options options) {
        return true;
    }

    @Nullable
    @Override
    public final Resource<BitmapFactory.Options> decode(@NonNull InputStream source, int width, int height, @NonNull Options options) throws IOException {
        BitmapFactory.Options result = new BitmapFactory.Options();
        result.inJustDecodeBounds = true;
        // The stream is read but not closed here, and the returned bitmap is discarded, so the out
        // fields of result carry the answer.
        BitmapFactory.decodeStream(source, null, result);
        return new SimpleResource<>(result);
    }
}
