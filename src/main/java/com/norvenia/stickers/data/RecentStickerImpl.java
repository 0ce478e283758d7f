/*
 * Lists recently used stickers as an ImageSource. It reads the newest 20 rows of recent_sticker
 * and gives back each row's stored Uri. Every item can be selected.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.norvenia.stickers.R;

public class RecentStickerImpl extends ImageSource {

    @Override
    public final Cursor query(Context context, Bundle data) {
        final RecentSticker rs = new RecentSticker(context);
        final SQLiteDatabase db = rs.dbHelper.getReadableDatabase();
        Cursor cursor = db.query(RecentSticker.RECENT_STICKERS_TABLE, null, null, null,
                null, null, "date DESC LIMIT 20");
        // Watching the same Uri that RecentSticker.recordUse notifies makes this cursor refresh
        // after each recorded use.
        cursor.setNotificationUri(rs.appContext.getContentResolver(), RecentSticker.CONTENT_URI);
        return cursor;
    }

    @Override
    public final boolean isLocal() {
        return false;
    }

    @Override
    public final int getEmptyTextRes() {
        return R.string.empty_recent_stickers;
    }

    @Override
    public final int getBackgroundColorRes() {
        return  R.drawable.stckr_ic_recently_used;
    }

    @Override
    public final Uri getUri(Cursor cursor) {
        // With a null projection the columns come in table order _id, uri, date, so index 1 is the
        // uri text.
        return Uri.parse(cursor.getString(1));
    }

    @Override
    public final boolean canSelect(Context context, Uri data, boolean savedCollage) {
        return true;
    }
}
