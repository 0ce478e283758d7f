/*
 * Deletes shared media files from the app cache folder as WorkManager work. doWork lists files
 * whose names start with a fixed prefix and have a media extension, then deletes each one, logging
 * any that can't be removed. enqueueCleanup uses the unique name LOG_TAG with REPLACE, so a new
 * request cancels and replaces one still pending. Every outcome returns success, so the work is
 * never retried.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.FilenameFilter;

public class ShareCacheCleanerService extends Worker {

    public static final String LOG_TAG = UtilsCommon.createLogTag("ShareCacheCleanerService");

    public ShareCacheCleanerService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Context context = getApplicationContext();
            File folderFile = UtilsCommon.getCacheFolder(context);
            if (!folderFile.isDirectory()) {
                return new Result.Success();
            }

            // Example: a file named with the prefix and ending in .jpg matches if FileExtension
            // counts .jpg as media, while any file without the prefix is kept.
            File[] cachesFiles = folderFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !TextUtils.isEmpty(filename)
                            && !filename.equals(null)
                            && filename.startsWith("DollMe_")
                            && FileExtension.hasMediaExtension(filename);
                }
            });
            // A null result means the folder couldn't be read, and it is treated like an empty
            // one.
            if (UtilsCommon.isNullOrEmpty(cachesFiles)) {
                return new Result.Success();
            }

            // Unlike a loop that checks isStopped, this one finishes all listed deletions even if
            // the work is cancelled.
            for (File cacheFile : cachesFiles) {
                if (!cacheFile.delete()) {
                    Log.e(LOG_TAG, "Share cached file was not deleted: " + cacheFile.getAbsolutePath());
                }
            }
        } catch (Throwable e) {
            // Failures are reported to crash analytics, and the method still falls through to
            // success.
            AnalyticsUtils.recordCrash(getApplicationContext(), null, e);
            e.printStackTrace();
        }
        return new Result.Success();
    }

    public static void enqueueCleanup(Context context) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ShareCacheCleanerService.class)
                .addTag(LOG_TAG)
                .build();
        WorkManagerImpl.getInstance(context).enqueueUniqueWork(LOG_TAG, ExistingWorkPolicy.REPLACE, request);
    }
}
