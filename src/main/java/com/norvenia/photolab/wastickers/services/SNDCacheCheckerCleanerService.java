/*
 * Runs as a WorkManager job that can delete cached sticker files and then prunes stickers-model
 * entries whose files no longer check out. enqueueCleanup queues it as unique work carrying the
 * check_only flag. The first phase of doWork runs only when that flag is false: it empties the
 * integration folder, then deletes files chosen by a filter built from the selected images' cache
 * file names. The second phase always runs. It reloads the model and collects the ids of invalid
 * images using isValidCacheFile. It then removes those ids, or resets the whole model when the
 * featured image fails, and saves only in those cases.
 */
package com.norvenia.photolab.wastickers.services;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.wastickers.SNDStickersModel;
import com.norvenia.photolab.wastickers.WAImage;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.NameSetFileFilter;

/**
 * Removes cached sticker files that are no longer in use and drops images whose
 * local files are missing from the stickers model.
 */
public class SNDCacheCheckerCleanerService extends Worker {

    public static final String logTag = UtilsCommon.getTag("SNDCacheCheckerCleanerService");

    public SNDCacheCheckerCleanerService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Treats the URI path as a local file and accepts it only if it is a regular file longer than
     * 100 bytes; any exception, such as from a null Uri or path, gives false.
     */
    public static boolean isValidCacheFile(Uri file) {
        try {
            File file1 = new File(file.getPath());
            return file1.isFile() && file1.exists() && file1.length() > 100;
        } catch (Throwable ignored) {
            return false;
        }
    }


    public static void enqueueCleanup(Context context, boolean checkAndReport) {
        final Data.Builder inputData = new Data.Builder();
        // A true value skips the deletion phase of doWork.
        inputData.putBoolean("check_only", checkAndReport);
        final OneTimeWorkRequest service = new OneTimeWorkRequest.Builder(SNDCacheCheckerCleanerService.class)
                .setInputData(inputData.build()).addTag(logTag).build();
        // APPEND chains this request after any pending run under the same unique name instead of
        // replacing it.
        WorkManagerImpl.getInstance(context).enqueueUniqueWork(SNDCacheCheckerCleanerService.logTag, ExistingWorkPolicy.APPEND, service);
    }

    @NonNull
    @Override
    public Result doWork() {
        // files are only deleted when the flag is present and false
        final Object checkOnly = getInputData().getKeyValueMap().get("check_only");
        if (checkOnly instanceof Boolean && !((Boolean) checkOnly)) {
            final Context context = getApplicationContext();
            try {
                File cacheDir = UtilsCommon.getStickersCacheDir(context);
                if (cacheDir.isDirectory()) {
                    // Clean integration cache dir
                    File integrationCacheDir = new File(UtilsCommon.getStickersCacheDir(context), "integration");
                    if (!integrationCacheDir.isDirectory()) {
                        //noinspection ResultOfMethodCallIgnored
                        integrationCacheDir.mkdirs();
                    }
                    // Every file in the integration folder is deleted; getStickerFile re-renders
                    // any missing file the next time it is requested.
                    File[] files = integrationCacheDir.listFiles();
                    if (!UtilsCommon.isEmpty(files)) {
                        for (File file : files) {
                            if (!file.delete()) {
                                Log.e(WAStickerIndexingService.logTag, "Whatsapp cached file was not deleted: " + file.getAbsolutePath());
                            }
                        }
                    }
                    // Load models on disk to know which files have to be kept
                    SNDStickersModel stickersModel = SNDStickersModel.load(context);
                    // Names come from the last segment of each selected image's cache URL, so a
                    // cacheUrl ending in /abc.png contributes "abc.png".
                    final Set<String> validFileNames = new HashSet<>();
                    for (WAImage image : stickersModel.selectedImages) {
                        if (image == null) {
                            continue;
                        }
                        String localPath = image.cacheUrl;
                        if (!TextUtils.isEmpty(localPath)) {
                            validFileNames.add(Uri.parse(localPath).getLastPathSegment());
                        }
                    }
                    // Files the filter accepts from the top-level cache folder are deleted, and a
                    // failed deletion is only logged.
                    files = cacheDir.listFiles(new NameSetFileFilter(validFileNames, 1));
                    if (!UtilsCommon.isEmpty(files)) {
                        for (File file : files) {
                            if (!file.delete()) {
                                Log.e(logTag, "SNDStickers cached file was not deleted: " + file.getAbsolutePath());
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                AnalyticsUtils.recordCrash(context, null, t);
                t.printStackTrace();
            }
        }
        // The second phase runs regardless of check_only and loads the model again.
        final Context context = getApplicationContext();
        try {
            final SNDStickersModel model = SNDStickersModel.load(context);
            final ConcurrentHashMap<Integer, WAImage> src = model.imagesById;
            // Works on a copy, so entries can be removed while iterating without touching the live
            // map.
            final Map<Integer, WAImage> images = UtilsCommon.isEmpty(src) ?
                    new HashMap<>() :
                    new HashMap<>(src);
            // keep only the invalid images in the map
            for (Iterator<Map.Entry<Integer, WAImage>> iterator = images.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<Integer, WAImage> e = iterator.next();
                boolean valid = false;
                final WAImage image = e.getValue();
                if (image == null) {
                    // shouldn't happen, treated as invalid
                    valid = false;
                } else if (image.isRemoteOnly()) {
                    // no local file to check
                    valid = true;
                } else {
                    // A local image without a source URL is invalid.
                    if (TextUtils.isEmpty(image.sourceUrl)) {
                        valid = false;
                    } else {
                        // The cache file is tried first and the source file only if that fails; a
                        // 50-byte cache file with a 2 KB source file still counts as valid.
                        if (!TextUtils.isEmpty(image.cacheUrl)) {
                            Uri cacheUri = Utils.parseUriOrNull(image.cacheUrl);
                            valid = isValidCacheFile(cacheUri);
                        }
                        if (!valid) {
                            Uri sourceUri = Utils.parseUriOrNull(image.sourceUrl);
                            valid = !UtilsCommon.isEmpty(sourceUri) && isValidCacheFile(sourceUri);
                        }
                    }
                }
                if (valid) {
                    iterator.remove();
                }
            }
            // check featured image
            final WAImage featuredImage = model.featuredImage;
            boolean featuredValid;
            if (featuredImage == null) {
                featuredValid = false;
            } else if (featuredImage.isRemoteOnly()) {
                featuredValid = true;
            } else {
                // Unlike the other images, the featured image is checked only for a non-empty
                // source URL, not for a file on disk.
                featuredValid = !TextUtils.isEmpty(featuredImage.sourceUrl);
            }
            final boolean resetAll = !featuredValid;
            // Saves only when some image is invalid or the featured image fails; otherwise the
            // model is left as it is.
            if (!UtilsCommon.isEmpty(images) || resetAll) {
                final ConcurrentHashMap<Integer, WAImage> toSave = model.imagesById;
                if (resetAll) {
                    model.featuredImage = null;
                    model.defaultImage = null;
                    model.country = null;
                    // A missing or invalid featured image clears the featured and default images,
                    // the country, all images and all stickers.
                    toSave.clear();
                    model.stickers.clear();
                } else {
                    for (Integer id : images.keySet()) {
                        if (UtilsCommon.isEmpty(src)) {
                            continue;
                        }
                        // Removes the invalid ids from the live map that gets saved.
                        toSave.remove(id);
                    }
                }
                SNDStickersModel.save(context, model, false);
            }
        } catch (Throwable t) {
            AnalyticsUtils.recordCrash(context, null, t);
            t.printStackTrace();
        }
        // Returns success even when a phase failed; failures are only reported to analytics and
        // printed.
        return new Result.Success();
    }

}
