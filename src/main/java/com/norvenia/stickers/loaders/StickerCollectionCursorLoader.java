/*
 * Cursor loader that calls syncLoadedState(false) on its StickerCollectionSource and then returns
 * queryGroups; filter is always null, so every load runs the same query.
 */
package com.norvenia.stickers.loaders;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.stickers.data.StickerCollectionSource;

public class StickerCollectionCursorLoader extends BasicCursorLoader<StickerCollectionSource> {

    public final String filter;

    public StickerCollectionCursorLoader(Context context, StickerCollectionSource from) {
        super(context, from);
        this.filter = null;
    }

    @Override
    public Cursor loadCursor(StickerCollectionSource from) {
        from.syncLoadedState(false);
        return from.queryGroups(filter);
    }
}
