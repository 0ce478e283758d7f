package com.norvenia.photolab.workers;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Uploads the user's newest gallery photos once the user agreed to it (DumpUserPhotosDialogFragment).
 * Input "count": how many photos to upload in all; -1 (RemoveUserPhotosDialogFragment) withdraws the
 * consent, and the record of uploaded photos is dropped so that nothing is uploaded again.
 * The ids of uploaded photos are kept, so a photo is uploaded once.
 */
public class DumpUserPhotosWorker extends Worker {

    public static final String TAG = UtilsCommon.getTag("DumpUserPhotosWorker");

    static final String PREFS = "dump_user_photos";
    static final String KEY_IDS = "uploaded_ids";

    public DumpUserPhotosWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int count = getInputData().getInt("count", 0);
        if (count < 0) {
            prefs.edit().remove(KEY_IDS).apply();
            return Result.success();
        }

        Set<String> uploaded = new HashSet<>(prefs.getStringSet(KEY_IDS, new HashSet<String>()));
        AnalyticsEvent.logDumpStart(context, count, uploaded.size(), false);
        File cacheFile = new File(UtilsCommon.getCacheFolder(context), "dump_user_photo.jpg");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext() && uploaded.size() < count && !isStopped()) {
                long id = cursor.getLong(0);
                if (uploaded.contains(String.valueOf(id))) {
                    continue;
                }
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                GlideUtils.saveImageToFile(context, uri, cacheFile, DiskCacheStrategy.NONE,
                        Bitmap.CompressFormat.JPEG, true);
                CacheAndUpload.uploadToRemote(context, null, Uri.fromFile(cacheFile), null, null);
                uploaded.add(String.valueOf(id));
                prefs.edit().putStringSet(KEY_IDS, new HashSet<>(uploaded)).apply();
            }
        } catch (Throwable e) {
            Log.e(TAG, "dump", e);
            AnalyticsEvent.logDumpFailed(context,
                    e instanceof HttpException ? String.valueOf(((HttpException) e).code) : null,
                    e.getMessage(), false);
            return Result.failure();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            cacheFile.delete();
        }
        return Result.success();
    }
}
