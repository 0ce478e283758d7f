/*
 * Deletes files from the app cache folder as WorkManager work, optionally sparing one file.
 * enqueueCleanup writes the URI to keep into the work input under "ignore". doWork reads it back
 * and calls deleteCachedFiles with itself as the worker, so the loop can stop early when the work
 * is cancelled. deleteCachedFiles can also be called directly with a null worker, and then it runs
 * through all matching files. Errors are reported to crash analytics and never fail the work.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;

import unnamed.CacheFileFilter;

public class PostprocessingCacheCleanerService extends Worker {
    public static final String LOG_TAG = UtilsCommon.createLogTag("PostprocessingCacheCleanerService");

    public PostprocessingCacheCleanerService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data args = getInputData();
        String ignore = args.getString("ignore");
        Context context = getApplicationContext();
        // When nothing was excluded the input is Data.EMPTY, so getString returns null for
        // "ignore".
        PostprocessingCacheCleanerService.deleteCachedFiles(context, Utils.parseUriOrNull(ignore), this);
        // Success is returned even when some deletions failed, so WorkManager doesn't retry.
        return new Result.Success();
    }

    public static void enqueueCleanup(Context context, @Nullable Uri ignore) {
        Data data = ignore == null
                ? Data.EMPTY
                : new Data.Builder()
                .putString("ignore", ignore.toString())
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PostprocessingCacheCleanerService.class)
                .addTag(LOG_TAG)
                .setInputData(data)
                .build();
        // All requests share the unique name LOG_TAG with APPEND, so cleanups run one after
        // another instead of in parallel or replacing a pending one.
        WorkManagerImpl.getInstance(context).enqueueUniqueWork(LOG_TAG, ExistingWorkPolicy.APPEND, request);
    }

    public static void deleteCachedFiles(Context context, @Nullable Uri ignore, @Nullable Worker worker) {
        try {
            File folderFile = UtilsCommon.getCacheFolder(context);
            if (!folderFile.isDirectory()) {
                return;
            }
            String ignoreName = null;
            if (ignore != null) {
                Uri folderUri = Uri.fromFile(folderFile);
                // A name is excluded only when the URI's path lies under the cache folder.
                // Example: a file URI whose path is <cache>/a.jpg yields "a.jpg", while a URI
                // elsewhere leaves ignoreName null and nothing is spared.
                if (ignore.getPath().startsWith(folderUri.getPath())) {
                    ignoreName = ignore.getLastPathSegment();
                }
            }
            // CacheFileFilter decides which files match, given the excluded name.
            File[] cachesFiles = folderFile.listFiles(new CacheFileFilter(ignoreName, 0));
            // listFiles returns null when the folder can't be read, which is handled here together
            // with an empty result.
            if (UtilsCommon.isNullOrEmpty(cachesFiles)) {
                return;
            }
            for (File cacheFile : cachesFiles) {
                // This is checked before each deletion, so a stopped worker leaves the remaining
                // files for a later run.
                if (worker != null && worker.isStopped()) {
                    break;
                }

                // A failed delete is only logged, and the loop moves on to the next file.
                if (!cacheFile.delete()) {
                    Log.e(LOG_TAG, "Postprocessing cached file was not deleted: " + cacheFile.getAbsolutePath());
                }
            }
        } catch (Throwable e) {
            AnalyticsUtils.recordCrash(context, null, e);
            e.printStackTrace();
        }
    }
}
