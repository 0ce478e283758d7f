/*
 * Uses a content provider only as a startup hook: the platform creates providers before the
 * application's onCreate, so onCreate here preloads preferences and starts an asynchronous
 * settings load early. The analytics process is left out. Every data operation throws, so the
 * provider serves no data.
 */
package com.norvenia.photolab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.PrefsPreloader;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

public class PreloadProvider extends ContentProvider {

    static {
        UtilsCommon.getTag("PreloadProvider");
    }

    @Override
    public final boolean onCreate() {
        Context context = getContext().getApplicationContext();
        final String currentProcess = Utils.getCurrentProcessName(context);
        // The process named package plus ":analytics" skips both preloads; every other process of
        // the app runs them.
        if (!(context.getPackageName() + ":analytics").equals(currentProcess)) {
            PrefsPreloader.preloadForContext(context);

            Settings.preloadAsync(context);
        }
        // Returning true tells the platform the provider started, even when preloading was
        // skipped.
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Any query through this provider fails with IllegalStateException, as do the type,
        // insert, delete and update calls below.
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public final String getType(Uri uri) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Not allowed.");
    }

}
