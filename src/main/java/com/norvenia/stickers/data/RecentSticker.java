/*
 * Records that a sticker was used by writing its Uri into the recent_sticker table on a background
 * thread. It then fires a change notification on CONTENT_URI so that cursors opened by
 * RecentStickerImpl reload.
 */
package com.norvenia.stickers.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.norvenia.stickers.utils.Utils;

import java.io.Closeable;

public class RecentSticker implements Closeable {

    public static final Uri CONTENT_URI = Utils.contentUri("recent_sticker");
    /* package */ static final String RECENT_STICKERS_TABLE = "recent_sticker";

    public final Context appContext;
    public final DbStickers dbHelper;

    public RecentSticker(Context context) {
        this.appContext = context.getApplicationContext();
        dbHelper = DbStickers.getInstance(context);
    }

    /**
     * Each call starts a new thread, so the database write never runs on the caller's thread.
     * Calls made close together have no guaranteed order.
     */
    public final void recordUse(final Uri stickerUri) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                final SQLiteDatabase db = dbHelper.getWritableDatabase();

                ContentValues values = new ContentValues(1);
                values.put("uri", stickerUri.toString());
                // CONFLICT_REPLACE on the unique uri means a sticker that is used again gets a new
                // row with the current date, which moves it to the top of the recent list.
                db.insertWithOnConflict(RECENT_STICKERS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);

                appContext.getContentResolver().notifyChange(CONTENT_URI, null);
            }
        }).start();
    }

    @Override
    public final void close() {
    }
}
