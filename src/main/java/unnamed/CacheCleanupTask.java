/*
 * Runs one of three database and cache chores as a no-argument Kotlin function, picked by kind.
 * Kind 0 deletes the cached source images and then clears every Room table. Kind 1 rewrites stored
 * image links to one fixed URL and empties the blob and selfie stores. Other kinds count non-free
 * templates, cache the count in DbHelper.cachedValue and return it minus one. The first two kinds
 * return null on success, or otherwise the Throwable that stopped or marred the work, so a result
 * handler can report it.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvenia.photolab.db.DbHelper;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.wastickers.SNDStickersModel;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.sdkeyboard.data.SdKbdRoomDatabase;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final class CacheCleanupTask implements Function0 {
    public final Context context;
    public final int kind;

    public CacheCleanupTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public Object invoke() {
        Object result = null;
        Cursor cursor = null;
        int i = 0;
        switch (this.kind) {
            case 0: {
                Context context = this.context;
                try {
                    File file = new File(UtilsCommon.getCacheDir(context), CacheAndUpload.SOURCE_DIR);
                    if (file.isDirectory()) {
                        // Only files accepted by CachedFileFilter are considered.
                        File[] listFiles = file.listFiles(new CachedFileFilter(6));
                        if (!UtilsCommon.isEmpty(listFiles)) {
                            int length = listFiles.length;
                            while (i < length) {
                                File cachedFile = listFiles[i];
                                // A failed delete does not stop the loop, so later files are still
                                // attempted; only the first failure is kept as the result.
                                if (cachedFile != null && cachedFile.isFile() && !cachedFile.delete() && result == null) {
                                    result = new IllegalStateException("Some cached images have not been deleted!");
                                }
                                i++;
                            }
                            // Tables are cleared only when the directory held at least one entry;
                            // a missing or empty directory leaves the database untouched.
                            SdKbdRoomDatabase.Companion.getDatabase(context).clearAllTables();
                        }
                    }
                } catch (Throwable e) {
                    // Any exception, including one from clearing the tables, replaces a pending
                    // IllegalStateException as the result.
                    result = e;
                    e.printStackTrace();
                }
                return result;
            }
            case 1: {
                Context context = this.context;
                try {
                    RecentImageSource source = RecentImageSource.getInstance(context);
                    String deadUrl = "http://temp-images.example/0000000000000000000000000000000000000000.jpeg";
                    ContentValues values = new ContentValues(1);
                    values.put("uri", deadUrl);
                    // With a null where clause, the uri column of every row in the recent table is
                    // overwritten.
                    source.db.getWritableDatabase().update("recent", values, null, null);
                    WAImage image = SNDStickersModel.load(context).defaultImage;
                    // The model may have no default image; when it does, only the object's two URL
                    // fields are assigned here.
                    if (image != null) {
                        image.remoteUrl = deadUrl;
                        image.sourceUrl = deadUrl;
                    }
                    // A null where clause deletes all rows of the blobs table.
                    DbHelper.getInstance(context).database.getWritableDatabase().delete("blobs", null, null);
                    SdKbdRoomDatabase.Companion.getDatabase(context).selfieDao().deleteAll();
                } catch (Throwable e) {
                    result = e;
                    e.printStackTrace();
                }
                return result;
            }
            default: {
                Context context = this.context;
                Integer num = DbHelper.cachedValue;
                // Double-checked: the unlocked read skips the lock once a value is cached, and the
                // second read under the lock stops two threads from both running the query.
                if (num == null) {
                    synchronized (DbHelper.LOCK) {
                        num = DbHelper.cachedValue;
                        if (num == null) {
                            SQLiteDatabase readableDatabase = DbHelper.getInstance(context).database.getReadableDatabase();
                            try {
                                cursor = readableDatabase.rawQuery("select count(*) from templates where pricing != 'free'", null);
                                cursor.moveToFirst();
                                i = cursor.getInt(0);
                            } catch (Throwable e) {
                                // A failed query stores -1, and that value stays cached, so later
                                // calls return -2 without retrying.
                                i = -1;
                            }
                            UtilsCommon.closeQuietly(cursor);
                            num = Integer.valueOf(i);
                            DbHelper.cachedValue = num;
                        }
                    }
                }
                // The cached count is offset by one: with 5 non-free templates this returns 4, and
                // after a failed query it returns -2.
                return Integer.valueOf(num.intValue() - 1);
            }
        }
    }
}
