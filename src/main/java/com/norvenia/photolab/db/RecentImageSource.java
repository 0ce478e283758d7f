/*
 * Keeps the "recent" table, keyed by the original image URI as text. For each image it stores the
 * uploaded remote URI and size, the local cache file and its original size, a pipe-separated
 * workspace list, a celebrity value, a hidden flag and dates. setUploadSize and setCacheUri update
 * the row for an original and insert a hidden row when not exactly one row changed. The getters
 * read the row with the newest date, map NULL sizes to -1, and return null when no row matches or
 * an error occurs. addWorkspace and the removal methods notify observers of recentUiUri.
 */
package com.norvenia.photolab.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norvenia.photolab.models.RemoteImageUri;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.Closeable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecentImageSource implements Closeable {

    public static final String TAG = UtilsCommon.getTag("RecentImageSource");

    public final Context appContext;
    public final DbImpl db;
    /**
     * Holds only the application context, which the constructor derives from its argument.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile RecentImageSource instance;

    public RecentImageSource(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        this.db = DbImpl.getInstance(this.appContext);
    }

    public static RecentImageSource getInstance(Context context) {
        RecentImageSource local = instance;
        if (local == null) {
            // The interned TAG string serves as the lock object for lazy creation.
            synchronized (TAG) {
                local = instance;
                if (local == null) {
                    instance = local = new RecentImageSource(context);
                }
            }
        }
        return local;
    }

    /**
     * Saves the scaled URI as the row's remote uri, together with the current UTC upload date and
     * the upload size, where a null size is stored as NULL. These are the fields that
     * getRemoteImage and getUploadSize read back.
     */
    public final void setUploadSize(Uri original, Uri scaled, Size uploadSize) throws IllegalArgumentException {
        ContentValues values = new ContentValues(6);
        values.put("uri", scaled.toString());
        // getRemoteImage compares this text against date('now','-1 day') and parses it with the
        // pattern yyyy-MM-dd HH:mm:ss.SSS in UTC.
        String date = DbHelper.getCurrentDateUtc();
        values.put("upload_date", date);
        values.put("upload_width", uploadSize == null ? null : uploadSize.getWidth());
        values.put("upload_height", uploadSize == null ? null : uploadSize.getHeight());

        SQLiteDatabase db = this.db.getWritableDatabase();
        long updated = db.update("recent", values, "_id=?",
                new String[]{original.toString()});
        // When the update does not change exactly one row, the values are written as a new row
        // marked hidden; CONFLICT_REPLACE replaces any row it conflicts with.
        if (1 != updated) {
            values.put("_id", original.toString());
            values.put("is_hidden", 1);
            db.insertWithOnConflict("recent", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Stores the cached file and its original size for the original URI, as getSizedImage reads
     * them. If not exactly one row changed, a hidden row is inserted with REPLACE semantics.
     */
    public final void setCacheUri(Uri original, SizedImageUri cacheUri) {
        ContentValues values = new ContentValues(5);
        values.put("file", cacheUri.getUri().toString());
        Size size = cacheUri.getSize();
        values.put("original_width", size == null ? null : size.getWidth());
        values.put("original_height", size == null ? null : size.getHeight());

        SQLiteDatabase db = this.db.getWritableDatabase();
        long updated = db.update("recent", values, "_id=?",
                new String[]{original.toString()});
        if (1 != updated) {
            values.put("_id", original.toString());
            values.put("is_hidden", 1);
            db.insertWithOnConflict("recent", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Looks up by the remote uri column, not by _id, and takes the newest row by date. A NULL
     * width or height becomes -1. Errors are printed and give null.
     */
    public final Size getUploadSize(String uploadImageUri) {
        //should filter celebrity ?
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.db.getReadableDatabase();
            cursor = db.query("recent", new String[]{
                            "upload_width", "upload_height",
                    },
                    "uri=?",
                    new String[]{uploadImageUri},
                    null,
                    null,
                    "date DESC");
            if (cursor != null && cursor.moveToFirst()) {
                int uploadWidthIdx = cursor.getColumnIndex("upload_width");
                int uploadHeightIdx = cursor.getColumnIndex("upload_height");
                int uploadWidth = cursor.getType(uploadWidthIdx) == Cursor.FIELD_TYPE_NULL ? -1 : cursor.getInt(uploadWidthIdx);
                int uploadHeight = cursor.getType(uploadHeightIdx) == Cursor.FIELD_TYPE_NULL ? -1 : cursor.getInt(uploadHeightIdx);
                return new Size(uploadWidth, uploadHeight);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
        return null;
    }

    /**
     * Only rows whose upload_date text is greater than or equal to date('now','-1 day') match.
     * That value is the previous UTC day as YYYY-MM-DD, so any upload from the start of that day
     * onward passes the text comparison.
     */
    public final RemoteImageUri getRemoteImage(Uri original) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.db.getReadableDatabase();
            cursor = db.query("recent",
                    new String[]{"uri", "upload_width", "upload_height", "upload_date"},
                    "_id=? and upload_date >= date('now','-1 day')",
                    new String[]{original.toString()},
                    null,
                    null,
                    "date DESC");

            if (cursor != null && cursor.moveToFirst()) {
                int uriIdx = cursor.getColumnIndex("uri");
                Uri uri = Utils.parseUriOrNull(cursor.getString(uriIdx));
                // An empty or unparsable remote uri returns null, even when the row exists.
                if (UtilsCommon.isEmpty(uri)) return null;

                int uploadWidthIdx = cursor.getColumnIndex("upload_width");
                int uploadHeightIdx = cursor.getColumnIndex("upload_height");
                int uploadWidth = cursor.getType(uploadWidthIdx) == Cursor.FIELD_TYPE_NULL ? -1 : cursor.getInt(uploadWidthIdx);
                int uploadHeight = cursor.getType(uploadHeightIdx) == Cursor.FIELD_TYPE_NULL ? -1 : cursor.getInt(uploadHeightIdx);

                int uploadDateIdx = cursor.getColumnIndex("upload_date");
                String uploadDateStr = cursor.getString(uploadDateIdx);
                Date date;
                if (!TextUtils.isEmpty(uploadDateStr)) {
                    // A new formatter is built on each call; SimpleDateFormat instances are not
                    // thread-safe to share.
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
                    format.setTimeZone(DbHelper.UTC);
                    try {
                        date = format.parse(uploadDateStr);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        date = null;
                    }
                } else {
                    date = null;
                }
                // Holds the upload time in epoch milliseconds, or -1 when the text is empty or
                // cannot be parsed.
                long expires = date == null ? -1 : date.getTime();

                return new RemoteImageUri(uri, new Size(uploadWidth, uploadHeight), expires);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
        return null;
    }

    /**
     * Reads the cache file and the original size that setCacheUri stored for this original, taking
     * the newest row by date. An empty file column returns null.
     */
    public final SizedImageUri getSizedImage(Uri original) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.db.getReadableDatabase();
            cursor = db.query("recent",
                    new String[]{"file", "original_width", "original_height"},
                    "_id=?", new String[]{original.toString()}, null, null,
                    "date DESC");
            if (cursor != null && cursor.moveToFirst()) {
                int fileIdx = cursor.getColumnIndex("file");
                String fileStr = cursor.getString(fileIdx);
                if (TextUtils.isEmpty(fileStr)) {
                    return null;
                }

                Uri uri = TextUtils.isEmpty(fileStr) ? null : Utils.parseUriOrNull(fileStr);
                // A non-empty file string that does not parse becomes Uri.EMPTY, so the caller
                // still receives the stored size.
                if (uri == null) {
                    uri = Uri.EMPTY;
                }

                int originalWidthIdx = cursor.getColumnIndex("original_width");
                int originalHeightIdx = cursor.getColumnIndex("original_height");
                int originalWidth = cursor.getType(originalWidthIdx) == Cursor.FIELD_TYPE_NULL ? -1 : cursor.getInt(originalWidthIdx);
                int originalHeight = cursor.getType(originalHeightIdx) == Cursor.FIELD_TYPE_NULL ? -1 : cursor.getInt(originalHeightIdx);

                return new SizedImageUri(uri, new Size(originalWidth, originalHeight));
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
        return null;
    }

    /**
     * CONFLICT_IGNORE leaves an existing row for the same original untouched, including its
     * workspace and celebrity, so the method returns true only when a new row was created. A given
     * workspace also sets email_notifications to NULL.
     */
    public final boolean insertRecent(Uri original, String workspace, String celebrity) {
        ContentValues values = new ContentValues(6);
        values.put("_id", original.toString());
        values.put("date", DbHelper.getCurrentDateUtc());
        values.put("is_hidden", 1);
        if (!TextUtils.isEmpty(workspace)) {
            values.put("iws", workspace);
            values.putNull("email_notifications");
        }
        if (!TextUtils.isEmpty(celebrity)) {
            values.put("celebrity", celebrity);
        }

        SQLiteDatabase db = this.db.getWritableDatabase();
        long id = db.insertWithOnConflict("recent", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
        return (-1 != id);
    }


    /**
     * Always refreshes date. is_hidden is set only when the row exists: 0 if it has a file, 1 if
     * not. A missing row updates nothing, and no row is inserted. Observers are notified only when
     * exactly one row changed.
     */
    public final void addWorkspace(Uri recent, String workspace) {
        ContentValues values = new ContentValues(3);
        String date = DbHelper.getCurrentDateUtc();
        values.put("date", date);

        SQLiteDatabase db = this.db.getWritableDatabase();
        // The class-level lock keeps the read of iws and the later update together, so two
        // concurrent calls do not both append to the same old value.
        synchronized (RecentImageSource.class) {
            Cursor cursor = null;
            String iws = null;
            try {
                cursor = db.query("recent",
                        new String[]{"file", "iws"},
                        "_id=?", new String[]{recent.toString()}, null, null,
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Column 0 is file, so a row with a cached file becomes visible.
                    int isHidden = cursor.isNull(0) ? 1 : 0;
                    values.put("is_hidden", isHidden);

                    iws = cursor.getString(1);
                }
            } finally {
                UtilsCommon.closeSilently(cursor);
            }

            if (!TextUtils.isEmpty(workspace)) {
                if (TextUtils.isEmpty(iws)) {
                    values.put("iws", workspace);
                } else if (!("|" + iws + "|").contains("|" + workspace + "|")) {
                    iws += "|" + workspace;
                    values.put("iws", iws);
                }
            }

            long updated = db.update("recent", values, "_id=?",
                    new String[]{recent.toString()});
            if (1 == updated) {
                appContext.getContentResolver().notifyChange(recentUiUri, null);
            }
        }
    }

    public static final String[] projection = new String[]{
            "_id",
            "uri",
            "file",
            "email_notifications",
            "original_width",
            "original_height",
            "upload_width",
            "upload_height",
            "celebrity"
    };

    /**
     * Change URI that addWorkspace, clearRecentUri, removeRecent, removeRecents and deleteAll
     * notify.
     */
    public static final Uri recentUiUri = Utils.getContentUri("recent_ui");

    /**
     * Sets the remote uri to NULL on every row that holds this URI. Observers are notified only
     * when exactly one row changed. Any error is printed and recorded through AnalyticsUtils
     * instead of being thrown.
     */
    public final void clearRecentUri(Uri uri) {
        try {
            String uriStr = uri.toString();
            ContentValues contentValues = new ContentValues(1);
            contentValues.putNull("uri");
            SQLiteDatabase db = this.db.getWritableDatabase();
            synchronized (RecentImageSource.this) {
                int deleted = db.update("recent",
                        contentValues, "uri=?", new String[]{uriStr});
                if (1 == deleted) {
                    appContext.getContentResolver().notifyChange(RecentImageSource.recentUiUri, null);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(appContext, null, e);
        }
    }

    public final void removeRecent(Uri recentUri) {
        Log.v(TAG, "removeRecent:" + recentUri);

        SQLiteDatabase db = this.db.getWritableDatabase();
        try {
            String recentUriStr = recentUri.toString();
            synchronized (RecentImageSource.this) {
                // Matches a row whose _id or whose file equals the given string, so either the
                // original URI or the cache file URI removes it.
                int affected = db.delete("recent",
                        "? IN (_id, file)",
                        new String[]{recentUriStr});
                if (1 == affected) {
                    appContext.getContentResolver().notifyChange(RecentImageSource.recentUiUri, null);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches rows by the file column only. An empty list returns before the database is opened.
     */
    public final void removeRecents(ArrayList<String> items) {
        final int chunkSize = 50;
        final int size = items.size();
        if (size <= 0) return;
        SQLiteDatabase db = this.db.getWritableDatabase();
        int totalAffected = 0;
        synchronized (RecentImageSource.this) {
            db.beginTransaction();
            try {
                int portion = 0;
                // Delete in chunks of 50 files per statement
                while (portion * chunkSize < size) {
                    List<String> rows = items.subList(portion * chunkSize, Math.min(size, portion * chunkSize + chunkSize));
                    try {
                        String placeholders = TextUtils.join(", ", Collections.nCopies(rows.size(), "?"));
                        int affected = db.delete("recent",
                                "file IN (" + placeholders + ")",
                                rows.toArray(new String[0]));
                        if (affected > 0) {
                            totalAffected += affected;
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        AnalyticsUtils.recordCrash(appContext, null, ex);
                    }
                    portion++;
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                AnalyticsUtils.recordCrash(appContext, null, ex);
            } finally {
                // The transaction commits only when at least one row was deleted; otherwise it
                // ends without success.
                if (totalAffected > 0) {
                    db.setTransactionSuccessful();
                }
                db.endTransaction();
                if (totalAffected > 0) {
                    appContext.getContentResolver().notifyChange(RecentImageSource.recentUiUri, null);
                }
            }
        }
        Log.v(TAG, "Deleted " + totalAffected + '/' + size + " recents");
    }

    /**
     * Removes every recent image row, e.g. after the account is deleted.
     */
    public final void deleteAll() {
        SQLiteDatabase db = this.db.getWritableDatabase();
        synchronized (RecentImageSource.this) {
            if (db.delete("recent", null, null) > 0) {
                appContext.getContentResolver().notifyChange(RecentImageSource.recentUiUri, null);
            }
        }
    }

    /**
     * Releases nothing; the shared instance stays usable after close.
     */
    @Override
    public final void close() {
    }
}
