/*
 * Converts the BitmapFactory.Options left by a bounds-only decode into a Size resource, so a Glide
 * request can end in image dimensions instead of pixels.
 */
package com.norvenia.photolab.utils.glide;

import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.norvenia.stickers.models.Size;

/**
 * Turns bounds-only decode results into a Size.
 */
public class OptionsSizeResourceTranscoder implements ResourceTranscoder<BitmapFactory.Options, Size> {
    /**
     * Returns a new resource each call; the width and height come straight from outWidth and
     * outHeight.
     */
    @Nullable
    @Override
    public final Resource<Size> transcode(@NonNull Resource<BitmapFactory.Options> resource, @NonNull Options options) {
        BitmapFactory.Options decodeOptions = resource.get();
        // An undecodable source yields -1 by -1 here, not an error.
        Size result = new Size(decodeOptions.outWidth, decodeOptions.outHeight);
        // SimpleResource just holds the Size, since there is nothing to release.
        return new SimpleResource<>(result);
    }
}
