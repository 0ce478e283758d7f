/*
 * An image-chooser adapter for videos: it keeps the PhotoChooserImageAdapter behaviour and changes
 * only how an item id becomes a content uri and how Glide caches thumbnails.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.ContentUris;
import android.net.Uri;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.photolab.fragments.CallbackDispatcher;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class PhotoChooserVideoAdapter extends PhotoChooserImageAdapter {
    static {
        UtilsCommon.getTag("PhotoChooserVideoAdapter");
    }

    public PhotoChooserVideoAdapter(ActivityOrFragment fragment, int recyclerColumnCount, CallbackDispatcher callbackDispatcher) {
        super(fragment, recyclerColumnCount, callbackDispatcher);
    }

    @Override
    public final Uri getItemUri(Long id) {
        // A null id yields a null uri; otherwise the id is appended as the last path segment of
        // the video content uri, so id 42 gives that base uri followed by /42.
        return ((id == null) ? null: ContentUris.withAppendedId(UtilsCommon.getVideoContentUri(), id));
    }

    @Override
    public final DiskCacheStrategy getDiskCacheStrategy(){
        // RESOURCE makes Glide keep only the decoded result on disk, not the source data.
        return DiskCacheStrategy.RESOURCE;
    }
}
