/*
 * Prunes the recent-images table of rows whose source file is gone, running one background pass at
 * a time inside a started service. onStartCommand accepts only intents that carry a session_id
 * extra and starts a WorkerThread on Utils.serialExecutor, cancelling a running one first. The
 * worker reads every row's file and uri values. It matches file paths against sorted listings of
 * the internal and external cache source directories, or checks the file on disk, then removes the
 * collected rows in one removeRecents call. The service stops itself when a pass ends, and
 * onDestroy cancels a worker that has not finished.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class CacheRecentCheckerService extends BaseService {
    public static final String TAG = UtilsCommon.getTag("CacheRecentCheckerService");

    /**
     * The current pass; onStartCommand and onDestroy read its status to decide whether to keep it,
     * cancel it or replace it.
     */
    public WorkerThread workerThread;

    public class WorkerThread extends AsyncTask<Void, Void, Void> {

        @Override
        public final Void doInBackground(Void... params) {
            Context context = CacheRecentCheckerService.this;

            if (!isCancelled()) {
                Cursor cursor = null;
                try {
                    RecentImageSource recentDataSource = RecentImageSource.getInstance(context);
                    SQLiteDatabase database = recentDataSource.db.getReadableDatabase();

                    cursor = database.query("recent",
                            new String[]{"file", "uri"},
                            null, null, null, null, null);

                    if (!cursor.isClosed()) {
                        int count = cursor.getCount();
                        if (count > 0 && cursor.moveToFirst()) {

                            final File cacheDir = new File(context.getCacheDir().getAbsolutePath() + File.separator + CacheAndUpload.SOURCE_DIR);
                            String cachePath = Uri.fromFile(cacheDir).toString();
                            String[] cacheFiles = cacheDir.list();
                            if (cacheFiles != null) {
                                // An empty listing becomes null, so files under that directory
                                // fall through to the direct isFile check rather than being
                                // matched against nothing.
                                if (cacheFiles.length <= 0) {
                                    cacheFiles = null;
                                } else {
                                    Arrays.sort(cacheFiles);
                                }
                            }

                            String extFilesPath = null;
                            String[] extFilesFiles = null;

                            // The external cache may be unavailable. extFilesPath then stays null,
                            // and the null listing short-circuits the startsWith test below, so
                            // that null path is never used.
                            final File extCacheDir = context.getExternalCacheDir();
                            if (extCacheDir != null) {
                                File extSourceDir = new File(extCacheDir.getAbsolutePath() + File.separator + CacheAndUpload.SOURCE_DIR);
                                extFilesPath = Uri.fromFile(extSourceDir).toString();
                                extFilesFiles = extSourceDir.list();
                                if (extFilesFiles != null) {
                                    if (extFilesFiles.length <= 0) {
                                        extFilesFiles = null;
                                    } else {
                                        Arrays.sort(extFilesFiles);
                                    }
                                }
                            }

                            // Holds the file column values of the rows to delete, sized to the row
                            // count, which is the most it can hold.
                            ArrayList<String> uriStringsRemove = new ArrayList<>(count);

                            do {
                                String filePathString = cursor.getString(0);
                                if (TextUtils.isEmpty(filePathString)) {
                                    Log.e(TAG, "Hot fix #1827 (filePath = NULL)");
                                    // Inside a do-while, continue jumps to moveToNext, so a row
                                    // with no file is skipped and is neither checked nor removed.
                                    continue;
                                }
                                String uriString = cursor.getString(1);
                                // A row is examined only when its uri is empty or a valid URL; any
                                // other non-empty uri removes the row outright in the else branch.
                                if (TextUtils.isEmpty(uriString) || URLUtil.isValidUrl(uriString)) {
                                    if (extFilesFiles != null && filePathString.startsWith(extFilesPath)) {
                                        // The name is the text after the last separator: a file
                                        // value ending in .../abc.jpg gives abc.jpg, which must
                                        // appear in the external listing or the row is dropped.
                                        String name = filePathString.substring(filePathString.lastIndexOf(File.separator) + 1);
                                        if (!UtilsCommon.contains(extFilesFiles, name)) {
                                            uriStringsRemove.add(filePathString);
                                        }
                                    } else if (cacheFiles != null && filePathString.startsWith(cachePath)) {
                                        String name = filePathString.substring(filePathString.lastIndexOf(File.separator) + 1);
                                        if (!UtilsCommon.contains(cacheFiles, name)) {
                                            uriStringsRemove.add(filePathString);
                                        }
                                    } else {
                                        // Paths outside both cache directories, or inside one
                                        // whose listing was empty, are parsed as a Uri; the row is
                                        // kept only if its path names an existing regular file.
                                        Uri uri = Uri.parse(filePathString);
                                        String filePath = uri.getPath();

                                        File file = new File(filePath);
                                        if (!file.isFile()) {
                                            uriStringsRemove.add(filePathString);
                                        }
                                    }
                                } else {
                                    uriStringsRemove.add(filePathString);
                                }
                            } while (cursor.moveToNext());

                            // Removal is skipped when the task was cancelled during the scan, so a
                            // replaced or destroyed pass leaves the table untouched.
                            if (uriStringsRemove.size() > 0 && !isCancelled()) {
                                recentDataSource.removeRecents(uriStringsRemove);
                            }
                        }
                    }

                } catch (Throwable e) {
                    // A failure during the scan ends the pass before removeRecents runs, so
                    // nothing collected so far is removed.
                    e.printStackTrace();
                } finally {
                    UtilsCommon.closeSilently(cursor);
                }
            }

            return null;
        }

        @Override
        public final void onPostExecute(Void aVoid) {
            // Ends the service after a normal pass; onDestroy then finds the task finished and has
            // nothing to cancel.
            if (!isCancelled()) {
                CacheRecentCheckerService.this.stopSelf();
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Only a pending or running task is cancelled; cancel(true) also interrupts its background
        // thread.
        if (workerThread != null && workerThread.getStatus() != AsyncTask.Status.FINISHED) {
            try {
                workerThread.cancel(true);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        boolean isOk = false;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("session_id")) {
                isOk = true;

                if (workerThread != null) {
                    try {
                        // A pending task is already queued and will do the scan, so the request
                        // returns without creating another. A running task is cancelled and
                        // replaced by a fresh pass that reads the table as it is now.
                        switch (workerThread.getStatus()) {
                            case PENDING: {
                                return START_STICKY;
                            }
                            case RUNNING: {
                                workerThread.cancel(true);
                            }
                            break;
                            case FINISHED:
                            default: {
                                //ignore
                                break;
                            }
                        }
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }

                // An AsyncTask can be executed only once, so every accepted request gets a new
                // WorkerThread.
                workerThread = new WorkerThread();
                workerThread.executeOnExecutor(Utils.serialExecutor);
            }
        }

        // Without a session_id extra no work starts. The service stops only if no pass is pending
        // or running, and START_REDELIVER_INTENT asks the system to redeliver this intent if the
        // process is killed.
        if (!isOk) {
            String errorMessage = "Invalid input data: " + intent;
            Log.e(TAG, errorMessage);

            if (workerThread == null || workerThread.getStatus() == AsyncTask.Status.FINISHED) {
                stopSelf();
            }
            return START_REDELIVER_INTENT;
        }

        // START_STICKY lets the system restart the service with a null intent after a kill; such a
        // restart lands in the invalid-input branch above.
        return START_STICKY;
    }
}
