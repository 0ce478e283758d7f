/*
 * Keeps a "face" table of scanned images, storing per image a detection flag, a face count, face
 * rectangles, a FaceNet embedding and dates, and tells observers of contentUri when rows change.
 * getInstance lazily builds one shared instance. insert, update, deleteFaces and deleteAll write
 * rows and notify only when a row actually changed. loadAllFaces first converts legacy text
 * embeddings into blobs, at most once per process, and then loads every row into a LongSparseArray
 * keyed by image id together with the newest date taken. getFaceByUri reads a single row by the
 * numeric id at the end of a URI.
 */
package com.norvenia.photolab.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.nio.ByteBuffer;
import java.sql.Timestamp;

public class FacesSource {

    public static final String TAG = UtilsCommon.getTag("FacesSource");
    public static final Uri contentUri = Utils.getContentUri("face");

    /**
     * Application context taken from the constructor argument; used only to reach the content
     * resolver for change notifications.
     */
    public final Context appContext;
    public final DbImpl db;
    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object.
     */
    public static volatile FacesSource instance;

    public FacesSource(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        this.db = DbImpl.getInstance(appContext);
    }

    /**
     * Double-checked locking: the volatile field is read once into local, and the lock is taken
     * only while no instance exists, so concurrent first calls still build a single instance.
     */
    public static FacesSource getInstance(Context context) {
        FacesSource local = instance;
        if (local == null) {
            synchronized (FacesSource.class) {
                local = instance;
                if (local == null) {
                    instance = local = new FacesSource(context.getApplicationContext());
                }
            }
        }
        return local;
    }

    /**
     * Only the values are used; the keys merely index them. All deletes run in one transaction, so
     * if any delete throws, endTransaction runs without success and every delete in the batch is
     * rolled back. An empty array commits nothing and sends no notification.
     */
    public final void deleteFaces(LongSparseArray<FaceImage> existsFiles) throws SQLiteException {

        int deleted = 0;

        SQLiteDatabase db = this.db.getWritableDatabase();
        try {
            db.beginTransaction();
            for (int i = 0; i < existsFiles.size(); i++) {
                FaceImage face = existsFiles.get(existsFiles.keyAt(i));
                // Ids that are no longer in the table add 0, so deleted counts only rows that
                // really went away.
                deleted += db.delete("face", "_id==?", new String[]{Integer.toString(face.imageId)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (deleted > 0) {
            appContext.getContentResolver().notifyChange(contentUri, null);
        }
    }

    /**
     * Empties the face table, so the next scan detects every image again. Observers are notified
     * only if a row went away.
     */
    public final void deleteAll() throws SQLiteException {
        int deleted = this.db.getWritableDatabase().delete("face", null, null);
        if (deleted > 0) {
            appContext.getContentResolver().notifyChange(contentUri, null);
        }
    }

    /**
     * Stores one scanned image under its media id, replacing an earlier row for it. A null
     * dateTaken is stored as NULL; FaceImage then falls back to dateModified.
     */
    public final void insert(long id, Long dateTaken, long dateModified, byte[] faceNetBlob, int type,
                             boolean detected, int faceCount, String faceRect,
                             int originalWidth, int originalHeight) throws SQLiteException {
        ContentValues values = new ContentValues(10);
        values.put("_id", id);
        values.put("datetaken", dateTaken);
        values.put("date_modified", dateModified);
        values.put("facenet_blob", faceNetBlob);
        values.put("type", type);
        // The boolean is stored as 1 or 0, which FaceImage reads back by comparing with 1.
        values.put("face_detection", detected);
        values.put("face_count", faceCount);
        values.put("face_rect", faceRect);
        values.put("original_width", originalWidth);
        values.put("original_height", originalHeight);
        // With CONFLICT_REPLACE an existing row with the same _id is replaced as a whole, not
        // merged, so every column takes the new values. The result is -1 on failure, and then no
        // notification is sent.
        long rowId = this.db.getWritableDatabase().insertWithOnConflict("face", null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (rowId != -1) {
            appContext.getContentResolver().notifyChange(contentUri, null);
        }
    }

    /**
     * Sets the FaceNet embedding of an already stored image; an unknown id changes nothing.
     */
    public final void update(long id, byte[] faceNetBlob) throws SQLiteException {
        ContentValues values = new ContentValues(1);
        values.put("facenet_blob", faceNetBlob);
        int updated = this.db.getWritableDatabase().update("face", values, "_id=?",
                new String[]{Long.toString(id)});
        if (updated > 0) {
            appContext.getContentResolver().notifyChange(contentUri, null);
        }
    }

    /**
     * Static flag, so the migration runs at most once per process. It is set even when the
     * migration failed or the legacy column does not exist.
     */
    public static boolean faceNetMigrated = false;

    public final ExistsResult loadAllFaces() throws SQLiteException {

        // One-time move of the comma separated facenet text into the facenet_blob column
        if (!faceNetMigrated) {
            SQLiteDatabase writableDb = this.db.getWritableDatabase();
            ContentValues values = new ContentValues(1);
            Cursor cursor = null;
            try {
                // On a database without the legacy facenet column this query throws, and the catch
                // below handles it.
                cursor = writableDb.query("face",
                        new String[]{"_id", "facenet"}, "facenet IS NOT NULL",
                        null, null, null, null);
                if (!cursor.isClosed() && cursor.moveToFirst()) {
                    int updated = 0;
                    try {
                        writableDb.beginTransaction();
                        // 512 bytes hold 128 floats of 4 bytes each. The buffer is reused for
                        // every row, and each row is written before it is refilled.
                        ByteBuffer bb = ByteBuffer.allocate(512);
                        do {
                            long id = cursor.getLong(0);
                            String faceNetStr = cursor.getString(1);
                            // An empty text embedding becomes a zero-length blob, so the row is
                            // still marked as converted.
                            if (faceNetStr.isEmpty()) {
                                values.put("facenet_blob", new byte[0]);
                                updated += writableDb.update("face", values, "_id=?", new String[]{Long.toString(id)});
                                continue;
                            }
                            String[] parts = faceNetStr.split(",");
                            // A row without exactly 128 values is logged and gets no blob. Its
                            // text is still cleared by the bulk update below.
                            if (parts.length != 128) {
                                Log.e(TAG, "Corrupted data length " + parts.length);
                                continue;
                            }
                            // rewind puts the position back to 0, so this row's floats overwrite
                            // the previous row's 512 bytes.
                            bb.rewind();
                            for (String part : parts) {
                                // Each value is written as 4 bytes in ByteBuffer's default
                                // big-endian order; for example, the third value lands at bytes 8
                                // to 11.
                                bb.putFloat(Float.parseFloat(part));
                            }
                            values.put("facenet_blob", bb.array());
                            updated += writableDb.update("face", values, "_id=?", new String[]{Long.toString(id)});
                        } while (cursor.moveToNext());

                        // The cursor is closed before the bulk update and set to null so that the
                        // finally block does not close it again.
                        UtilsCommon.closeSilently(cursor);
                        cursor = null;

                        // A fresh ContentValues keeps facenet_blob out of the bulk update, which
                        // must clear only the text column.
                        values = new ContentValues(1);
                        values.putNull("facenet");
                        // Clears the text on every row inside the same transaction, so the
                        // conversion and the clearing commit or roll back together.
                        writableDb.update("face", values, null, null);

                        writableDb.setTransactionSuccessful();
                    } finally {
                        writableDb.endTransaction();
                    }
                    // SQLite cannot VACUUM inside a transaction, so this runs after
                    // endTransaction. It reclaims the space freed by the cleared text.
                    writableDb.execSQL("VACUUM");
                    if (updated > 0) {
                        appContext.getContentResolver().notifyChange(contentUri, null);
                    }
                }
            } catch (Throwable e) {
                // The missing-column error is expected on databases that never had the legacy
                // column, so it is not logged.
                if (!e.toString().contains("no such column: facenet")) {
                    Log.e(TAG, "Facenet migrate", e);
                }
            } finally {
                UtilsCommon.closeSilently(cursor);
            }
            faceNetMigrated = true;
        }

        SQLiteDatabase db = this.db.getReadableDatabase();
        Cursor cursor = db.query("face", ColumnIndex.FaceImage.PROJECTION, null, null,
                null, null, null);
        // Stays 0 when the table is empty.
        long maxDate = 0;
        LongSparseArray<FaceImage> exists = new LongSparseArray<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                ColumnIndex.FaceImage ci = new ColumnIndex.FaceImage(cursor);
                do {
                    FaceImage image = new FaceImage(cursor, ci);
                    // dateTaken is already in milliseconds, with dateModified as the fallback, so
                    // maxDate is in milliseconds too.
                    if (maxDate < image.dateTaken) {
                        maxDate = image.dateTaken;
                    }
                    // append is cheapest when keys arrive in ascending order; for keys out of
                    // order it falls back to a sorted insert.
                    exists.append(image.imageId, image);
                } while (cursor.moveToNext());
            }
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
        return new ExistsResult(exists, maxDate);
    }

    public static class ExistsResult {
        public final LongSparseArray<FaceImage> images;
        public final Long maxDate;

        public ExistsResult(LongSparseArray<FaceImage> images, Long maxDate) {
            this.images = images;
            this.maxDate = maxDate;
        }
    }

    /**
     * If parsing the id throws, id stays null and the method returns null without touching the
     * database. It also returns null when no row matches.
     */
    public final FaceImage getFaceByUri(Uri uri) throws SQLiteException {
        Cursor cursor = null;
        Long id = null;
        try {
            id = ContentUris.parseId(uri);
        } catch (Throwable e) {
        }
        if (id == null) return null;

        SQLiteDatabase db = this.db.getReadableDatabase();
        cursor = db.query("face", ColumnIndex.FaceImage.PROJECTION, "_id == ?", new String[]{id.toString()},
                null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                ColumnIndex.FaceImage ci = new ColumnIndex.FaceImage(cursor);
                return new FaceImage(cursor, ci);
            }
        } finally {
            UtilsCommon.closeSilently(cursor);
        }
        return null;
    }

    /**
     * Snapshot of one row. The final fields are filled from the cursor, and facesRects is a cache
     * filled lazily by getFirstRect.
     */
    public static class FaceImage {
        public final int imageId;
        public final boolean detected;
        public final int type;
        public final long dateTaken;
        public final long dateModified;
        public final boolean hasFacenet;
        public final int faceCount;
        public final String facesRectText;

        public RectF[] facesRects;
        public Boolean cachedDetected;

        public FaceImage(Cursor cursor, ColumnIndex.FaceImage ci) {
            this.imageId = cursor.getInt(ci.idIndex);
            this.detected = cursor.getInt(ci.detectionIndex) == 1;
            this.type = cursor.getInt(ci.typeIndex);
            this.dateModified = cursor.getLong(ci.dateModifiedIndex);
            Long dateTaken = cursor.isNull(ci.dateTakenIndex) ? null : cursor.getLong(ci.dateTakenIndex);
            // dateModified is in seconds and dateTaken in milliseconds, so a NULL or 0 dateTaken
            // becomes dateModified × 1000; for example, a dateModified of 1000 gives 1000000.
            this.dateTaken = dateTaken == null || dateTaken == 0 ? dateModified * 1000 : dateTaken;
            this.hasFacenet = cursor.getInt(ci.hasFacenetIndex) == 1;
            this.faceCount = cursor.getInt(ci.faceCountIndex);

            this.facesRectText = cursor.getString(ci.faceRectIndex);
        }

        /**
         * Parses facesRectText on the first call and keeps the result in facesRects. It returns
         * null when the text is empty or the parsed array is empty.
         */
        public final RectF getFirstRect() {
            if (facesRects == null && !TextUtils.isEmpty(facesRectText)) {
                facesRects = UtilsCommon.parseRectFArray(facesRectText);
            }

            return UtilsCommon.isEmpty(facesRects) ? null : facesRects[0];
        }

        @Override
        public final String toString() {
            return "FaceImage{" +
                    "id=" + imageId +
                    ", detected=" + detected +
                    ", type=" + type +
                    ", dateTaken=" + new Timestamp(dateTaken) +
                    ", dateModified=" + new Timestamp(dateModified * 1000) +
                    ", hasFacenet=" + hasFacenet +
                    ", faceCount=" + faceCount +
                    ", facesRect=" + facesRectText +
                    '}';
        }
    }
}
