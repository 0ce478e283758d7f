/*
 * Base type for the lists of sticker images the UI can show. Each source supplies a cursor, turns
 * a row into an image Uri, and says whether an item can be selected. PROVIDER maps an integer type
 * to one shared instance of each of the two sources.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.stickers.R;

public abstract class ImageSource {

    public static final ImageSourceProvider PROVIDER = new ImageSourceProvider() {
        // Index 0 is StickerImpl and index 1 is RecentStickerImpl. Any other type number throws
        // ArrayIndexOutOfBoundsException.
        public final ImageSource[] sources = new ImageSource[]{new StickerImpl(), new RecentStickerImpl()};

        @Override
        public final ImageSource get(int type) {
            return sources[type];
        }
    };

    public abstract Cursor query(Context context, Bundle data);

    public abstract boolean isLocal();

    public abstract boolean canSelect(Context context, Uri data, boolean savedCollage);

    public int getEmptyTextRes() {
        return R.string.empty_string;
    }

    public int getBackgroundColorRes() {
        return android.R.color.transparent;
    }

    public abstract Uri getUri(Cursor cursor);

    public interface ImageSourceProvider {
        ImageSource get(int type);
    }

}
