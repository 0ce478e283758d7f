/*
 * Holds one process-wide SQLite helper for the sticker data. It builds the recent-stickers table
 * itself and fills the collection tables from the SQL asset script. On upgrade it rebuilds only
 * the collection tables, so recently used stickers survive. If that rebuild fails, it falls back
 * to a full `onCreate`, which wipes them too.
 */
package com.norvenia.stickers.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;


import java.util.Locale;

@SuppressWarnings("ConstantConditions")
class DbStickers extends AbsDbImpl {
    public static volatile DbStickers instance;

    /**
     * Drops the purchase table and the two collection tables but leaves recent_sticker untouched,
     * which is what lets onUpgrade keep it.
     */
    public static void dropTables(SQLiteDatabase db) {
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", "inapp"));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", StickerCollectionSource.STICKER_COLLECTION_TABLE));
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", StickerCollectionSource.GROUP_TABLE));
    }

    /**
     * Double-checked locking on the volatile field. The unsynchronized read is the fast path, and
     * the second read under the lock stops two threads from both constructing. The application
     * context is stored, so an Activity passed in is not retained.
     */
    public static DbStickers getInstance(Context context) {
        DbStickers localInstance = instance;
        if (localInstance == null) {
            synchronized (DbStickers.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new DbStickers(context.getApplicationContext());
                }
            }
        }
        return localInstance;
    }

    protected DbStickers(Context context) {
        super(context);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        dropTables(db);
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s;", RecentSticker.RECENT_STICKERS_TABLE));
        // Because uri is UNIQUE and date defaults to the insert time in epoch milliseconds, a
        // REPLACE insert of an existing uri deletes the old row and writes a fresh date.
        db.execSQL("CREATE TABLE " + RecentSticker.RECENT_STICKERS_TABLE
                + " (_id  INTEGER PRIMARY KEY AUTOINCREMENT," +
                "uri TEXT NOT NULL UNIQUE," +
                "date LARGEINT DEFAULT (CAST(strftime('%s','now')*1000 as LARGEINT))" +
                ")");
        runCreateScript(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DbStickers", "Upgrading database from version " + oldVersion + " to " +
                newVersion + ", which will destroy all old data");

        boolean isUpgraded = false;
        try {
            // Errors in single statements are logged inside runCreateScript and do not abort this
            // transaction. Only an exception thrown out of these calls leaves isUpgraded false.
            db.beginTransaction();
            dropTables(db);
            runCreateScript(db);
            db.setTransactionSuccessful();
            isUpgraded = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        if (!isUpgraded) {
            // This fallback also drops and rebuilds recent_sticker, so the user's recent stickers
            // are lost.
            onCreate(db);
        }
    }

}
