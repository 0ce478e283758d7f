/*
 * Background worker that deletes temporary camera files referenced by the recent-images table. It
 * selects rows whose _id contains temp_camera_internal_ and whose file column is set. It reads
 * each _id as a Uri and deletes the regular file at its path. The rows themselves stay in the
 * table.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;

public class InternalCameraFileCleanerService extends Worker {
    public static final String TAG = UtilsCommon.getTag("InternalCameraFileCleanerService");

    public InternalCameraFileCleanerService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final Result doWork() {
        Cursor cursor = null;
        try {
            RecentImageSource recentDataSource = RecentImageSource.getInstance(getApplicationContext());
            SQLiteDatabase database = recentDataSource.db.getReadableDatabase();

            // In LIKE, each underscore in the pattern matches any single character, and the % at
            // both ends allows any prefix and suffix.
            cursor = database.query("recent", new String[]{"_id"},
                    "_id LIKE ? AND file IS NOT NULL",
                    new String[]{"%temp_camera_internal_%"}, null, null, null);

            if (!cursor.isClosed()) {
                int count = cursor.getCount();
                if (count > 0 && cursor.moveToFirst()) {
                    do {
                        final String uriString = cursor.getString(0);
                        if (!TextUtils.isEmpty(uriString)) {
                            final String filePath = Uri.parse(uriString).getPath();

                            if (!TextUtils.isEmpty(filePath)) {
                                File file = new File(filePath);
                                if (file.isFile()) {
                                    file.delete();
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            UtilsCommon.closeSilently(cursor);
        }

        // Success is returned even after a failure, so WorkManager never retries this work.
        return Result.success();
    }
}
