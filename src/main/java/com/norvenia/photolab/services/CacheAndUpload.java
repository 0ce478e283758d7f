/*
 * Makes local copies of picked images and uploads them, each stage on its own single-thread
 * executor. queueCache schedules a task that reuses a still-decodable pair.cache or writes a new
 * copy through Glide, then hands the copy to enqueueUpload unless noUpload is set. Each UploadTask
 * posts the file in up to three attempts and stores the result in remoteUris and resultsLiveData;
 * failures end in reportError as a sticky EventBus event. The await methods swap in fresh
 * executors under the class lock and wait for the old ones to drain before returning the result
 * maps.
 */
package com.norvenia.photolab.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;

import androidx.lifecycle.MutableLiveData;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.UploaderError;
import com.norvenia.photolab.exceptions.HttpException;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.RemoteImageUri;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.MimeUtils;
import com.norvenia.stickers.utils.NamedThreadFactory;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.threeten.bp.Instant;

@SuppressWarnings("unchecked")
public class CacheAndUpload {
    public static final String LOG_TAG = UtilsCommon.getTag("CacheAndUpload");

    /**
     * Subdirectory under UtilsCommon.getBaseDirPath where cacheImage writes its copies, each named
     * by a random UUID.
     */
    public static final String SOURCE_DIR = "source" + File.separatorChar;

    public static final DiskCacheStrategy DISK_CACHE_STRATEGY = DiskCacheStrategy.RESOURCE;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    public static volatile CacheAndUpload instance;

    /**
     * Read only by cacheImage: for a content URI, its entry gives a second path to load from when
     * loading through the content URI fails.
     */
    public static final HashMap<Uri, String> uriToPath = new HashMap<>();

    public final Context context;

    /**
     * Single-thread FIFO executor for cache tasks. It sits in an AtomicReference so the await
     * methods can replace it with a fresh one while queueCache keeps submitting.
     */
    public final AtomicReference<ThreadPoolExecutor> cacheExecutor = new AtomicReference<>(createExecutor(true));

    /**
     * Single-thread executor whose queue runs the newest upload first; it is replaced the same way
     * as cacheExecutor.
     */
    public final AtomicReference<ThreadPoolExecutor> uploadExecutor = new AtomicReference<>(createExecutor(false));

    // source uri -> RemoteImageUri
    public final ConcurrentHashMap remoteUris = new ConcurrentHashMap<>();

    /**
     * Maps a source URI to its local copy and is filled only when cacheImage runs; a reused,
     * still-valid pair.cache is not added here.
     */
    public final ConcurrentHashMap<Uri, SizedImageUri> cachedUris = new ConcurrentHashMap<>();

    /**
     * Receives a read-only view of remoteUris after each successful upload.
     */
    public final MutableLiveData<Map<Uri, SizedImageUri>> resultsLiveData = new MutableLiveData<>();

    /**
     * Double-checked locking: the first call's context creates the instance, and later calls
     * ignore their context.
     */
    public static CacheAndUpload getInstance(Context context) {
        CacheAndUpload instance = CacheAndUpload.instance;
        if (instance == null) {
            synchronized (CacheAndUpload.class) {
                instance = CacheAndUpload.instance;
                if (instance == null) {
                    instance = new CacheAndUpload(context);
                    CacheAndUpload.instance = instance;
                }
            }
        }

        return instance;
    }

    public CacheAndUpload(Context context) {
        // Keeps the application context, so the long-lived instance does not hold on to the
        // caller's component.
        this.context = context.getApplicationContext();
    }

    /**
     * Queues every pair in list order; a null or empty list does nothing, and queueCache's result
     * is ignored.
     */
    public static void cacheAndUploadAll(Context context, double eventTime, ArrayList<ImageUriPair> uris, boolean noUpload, boolean downSample, AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage stage) {
        CacheAndUpload instance = getInstance(context);
        if (!UtilsCommon.isEmptyCollection(uris)) {
            for (ImageUriPair pair : uris) {
                instance.queueCache(eventTime, pair, noUpload, downSample, analyticsInfo, stage);
            }
        }
    }

    public static void cacheAndUpload(Context context, double eventTime, ImageUriPair uri, boolean noUpload, boolean downSample, AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage stage) {
        ArrayList<ImageUriPair> list = new ArrayList<>(1);
        list.add(uri);
        cacheAndUploadAll(context, eventTime, list, noUpload, downSample, analyticsInfo, stage);
    }

    /**
     * Both kinds get one core and one max thread with an unbounded queue. For uploads, the deque
     * overrides add, put and both offer variants to insert at the head, and ThreadPoolExecutor
     * queues through offer. Waiting uploads therefore run newest first: while one runs, queuing A,
     * B and C gives the order C, B, A.
     */
    public static ThreadPoolExecutor createExecutor(boolean cacheTasks) {
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                cacheTasks ? new LinkedBlockingQueue<>() : new LinkedBlockingDeque<Runnable>() {
            @Override
            public boolean add(Runnable runnable) {
                return super.offerFirst(runnable);
            }

            @Override
            public void put(Runnable runnable) throws InterruptedException {
                super.putFirst(runnable);
            }

            @Override
            public boolean offer(Runnable runnable) {
                return offerFirst(runnable);
            }

            @Override
            public boolean offer(Runnable runnable, long timeout, TimeUnit unit) throws InterruptedException {
                return super.offerFirst(runnable, timeout, unit);
            }
        }, new NamedThreadFactory(cacheTasks ? "VM-CacheQ" : "VM-CacheD"));
    }

    /**
     * Records the original error for crash analytics, then, when offline, posts an IOException
     * with the no-connection text instead. postSticky lets a subscriber that registers later still
     * receive it.
     */
    public final void reportError(double eventTime, Throwable error) {
        Context context = this.context;
        AnalyticsUtils.recordCrash(context, null, error);

        if (!UtilsCommon.isOnline(context)) {
            error = new IOException(context.getString(R.string.no_connection));
        }

        EventBus.getDefault().postSticky(new UploaderError(eventTime, error));
    }

    /**
     * Returns false only for a null pair; otherwise it returns true, even when scheduling failed
     * and the error went to reportError.
     */
    public final boolean queueCache(final double eventTime, final ImageUriPair pair, final boolean noUpload,
                                    final boolean downSample, final AnalyticsInfo analyticsInfo, final AnalyticsEvent.ProcessingStage stage) {
        if (pair == null) return false;
        final Uri sourceUri = pair.source.getUri();
        try {
            Log.i(LOG_TAG, "cache task pushed " + sourceUri);

            // Drops any earlier remote result for this source, so awaitUploadCompletion cannot
            // return a stale upload.
            if (!noUpload) {
                remoteUris.remove(sourceUri);
            }

            // Shares the lock with the cache executor swap in the await methods.
            synchronized (CacheAndUpload.class) {
            // Submitting under the lock keeps a task from reaching an executor that an await
            // method has just shut down.
            cacheExecutor.get().execute(new Runnable() {
                @Override
                public final void run() {
                    // An existing pair.cache is kept only if it names a regular file whose header
                    // decodes to a positive width and height; otherwise it is cleared and a new
                    // copy is made.
                    if (!UtilsCommon.isEmpty(pair.cache)) {
                        final File cacheFile = new File(pair.cache.getPath());
                        if (!cacheFile.isFile()) {
                            pair.cache = null;
                        } else {
                            // check immediately before execute
                            String path = cacheFile.getAbsolutePath();
                            try {
                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                opt.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(path, opt);
                                if (opt.outWidth <= 0 || opt.outHeight <= 0) {
                                    pair.cache = null;
                                }
                            } catch (Throwable e) {
                                pair.cache = null;
                                AnalyticsUtils.recordCrash(context, path, e);
                            }
                        }
                    }

                    // A valid existing copy goes straight to upload and is never put into
                    // cachedUris.
                    if (!UtilsCommon.isEmpty(pair.cache)) {
                        if (!noUpload) {
                            enqueueUpload(CacheAndUpload.this, eventTime, sourceUri, pair.cache, analyticsInfo, stage);
                        }
                        return;
                    }

                    SizedImageUri cacheUri = null;
                    try {
                        cacheUri = cacheImage(CacheAndUpload.this, pair, downSample);
                        cachedUris.put(sourceUri, cacheUri);

                        if (!noUpload) {
                            enqueueUpload(CacheAndUpload.this, eventTime, sourceUri, cacheUri.getUri(), analyticsInfo, stage);
                        }
                    } catch (Throwable error) {
                        Log.e(LOG_TAG, "source=" + sourceUri, error);
                        // Names the Cache stage when cacheImage itself failed and cacheUri is
                        // still null; otherwise it names the caller's stage, since the failure
                        // came after caching.
                        AnalyticsUtils.logBreadcrumb((cacheUri == null ? AnalyticsEvent.ProcessingStage.Cache : stage) + ", " + analyticsInfo);
                        reportError(eventTime, error);
                    }
                }
            });
            }
        } catch (Throwable error) {
            // Catches failures of the submission itself, for example a RejectedExecutionException
            // from execute.
            Log.e(LOG_TAG, "source=" + sourceUri, error);
            reportError(eventTime, error);
        }

        return true;
    }

    public static void enqueueUpload(CacheAndUpload instance, double eventTime, final Uri sourceUri, final Uri cacheUri,
                                     final AnalyticsInfo analyticsInfo, final AnalyticsEvent.ProcessingStage stage) {
        Log.i(LOG_TAG, "upload task pushed " + sourceUri.toString());
        // Same lock as the executor swaps, so the task lands in whichever executor is current.
        synchronized (CacheAndUpload.class) {
            instance.uploadExecutor.get().execute(new UploadTask(instance, stage, sourceUri, cacheUri, analyticsInfo, eventTime));
        }
    }

    /**
     * Waits only when the cache executor has started a thread. The old executor is swapped out and
     * shut down, so its queued tasks still run; tasks queued afterwards go to the fresh one and
     * are not awaited. On timeout the old executor is interrupted and null is returned; otherwise
     * the result is a read-only view of cachedUris, not a copy.
     */
    public final Map<Uri, SizedImageUri> awaitCacheCompletion(long millis) throws InterruptedException {
        if (cacheExecutor.get().getPoolSize() > 0) {
            ThreadPoolExecutor old;
            synchronized (CacheAndUpload.class) {
                old = cacheExecutor.getAndSet(createExecutor(true));
                old.shutdown();
            }
            if (!old.awaitTermination(millis, TimeUnit.MILLISECONDS)) {
                old.shutdownNow();
                return null;
            }
        }

        return Collections.unmodifiableMap(cachedUris);
    }

    /**
     * Cache tasks enqueue uploads, so the cache executor is drained first. The uploads it adds go
     * to the upload executor that is swapped and awaited afterwards, and either timeout interrupts
     * its executor and returns null.
     */
    public final Map<Uri, RemoteImageUri> awaitUploadCompletion(long millis) throws InterruptedException {
        if (cacheExecutor.get().getPoolSize() > 0) {
            ThreadPoolExecutor old;
            synchronized (CacheAndUpload.class) {
                old = cacheExecutor.getAndSet(createExecutor(true));
                old.shutdown();
            }
            long time = System.currentTimeMillis();
            if (!old.awaitTermination(millis, TimeUnit.MILLISECONDS)) {
                old.shutdownNow();
                return null;
            }
            // The budget is shared: with millis 5000 and a cache drain of 1200 ms, 3800 ms remain
            // for uploads, and Math.min keeps the remainder from going negative.
            millis -= Math.min(millis, (System.currentTimeMillis() - time));
        }

        if (uploadExecutor.get().getPoolSize() > 0) {
            ThreadPoolExecutor old;
            synchronized (CacheAndUpload.class) {
                old = uploadExecutor.getAndSet(createExecutor(false));
                old.shutdown();
            }
            if (!old.awaitTermination(millis, TimeUnit.MILLISECONDS)) {
                old.shutdownNow();
                return null;
            }
        }

        return Collections.unmodifiableMap(remoteUris);
    }

    /**
     * Reuses a cache URI that RecentImageSource already holds for the source; otherwise it writes
     * a new copy and records it there before returning.
     */
    public static SizedImageUri cacheImage(CacheAndUpload instance, final ImageUriPair pair, final boolean downSample) throws IOException {
        SizedImageUri cacheUri = null;
        RecentImageSource recentImageSource = RecentImageSource.getInstance(instance.context);
        SizedImageUri sizedImage = recentImageSource.getSizedImage(pair.source.getUri());
        if (sizedImage == null || UtilsCommon.isEmpty(sizedImage.getUri())) {
            Uri path = pair.source.getUri();

            Uri sdcard = null;
            if (UtilsCommon.isContentUri(path)) {
                sdcard = Utils.parseUriOrNull(uriToPath.get(path));
            }

            String mime = MimeUtils.getMimeType(instance.context.getContentResolver(), path);
            // PNG only when the MIME helper returns exactly "png"; any other value, null included,
            // gives a JPEG copy.
            Bitmap.CompressFormat compressFormat = "png".equals(mime) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            String name = UtilsCommon.getBaseDirPath(instance.context) + File.separator + SOURCE_DIR
                    + UUID.randomUUID() + ((compressFormat == Bitmap.CompressFormat.PNG) ? ".png" : ".jpeg");

            File cacheFile = new File(name);
            File parent = cacheFile.getParentFile();
            // Throws IOException only when the directory is missing and mkdirs cannot create it.
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Parent directory hasn't been created");
            }

            Size size;

            try {
                size = GlideUtils.saveImageToFile(instance.context, path, cacheFile, DISK_CACHE_STRATEGY, compressFormat, downSample);
            } catch (Throwable error) {
                // Without a mapped path the load error is rethrown; with one, the fallback save
                // runs without down-sampling.
                if (UtilsCommon.isEmpty(sdcard)) {
                    throw error;
                }
                size = GlideUtils.saveImageToFile(instance.context, sdcard, cacheFile, DISK_CACHE_STRATEGY, compressFormat, false);
            }

            cacheUri = new SizedImageUri(Uri.fromFile(cacheFile), size);
            recentImageSource.setCacheUri(pair.source.getUri(), cacheUri);
        } else {
            cacheUri = sizedImage;
        }

        return cacheUri;
    }

    // called in background executor
    public static RemoteImageUri uploadToRemote(Context context, Uri sourceUri, Uri cacheUri,
                                                AnalyticsInfo analyticsInfo, AnalyticsEvent.ProcessingStage stage) throws IOException {

        // recheck
        RecentImageSource recentImageSource = null;
        // Returns the remote image RecentImageSource already has for this source, with no network
        // call. With an empty sourceUri there is no lookup, no stored size and no upload
        // analytics.
        if (!UtilsCommon.isEmpty(sourceUri)) {
            recentImageSource = RecentImageSource.getInstance(context);
            RemoteImageUri sizedImage = recentImageSource.getRemoteImage(sourceUri);
            if (sizedImage != null && !UtilsCommon.isEmpty(sizedImage.getUri())) {
                return sizedImage;
            }
        }

        String cachePath = cacheUri.getPath();
        File cacheFile = new File(cachePath);

        int httpStatusCode = 0;
        String requestId = null;
        Response response = null;
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder();
            builder.setType(MultipartBody.FORM);
            // Form fields: no_resize set to "1", plus the cached file as part image with filename
            // cache.jpeg and OkHttpUtils.IMAGE_MEDIA_TYPE.
            builder.addPart(MultipartBody.Part.Companion.createFormData("no_resize", null, RequestBody.Companion.create("1", null)));
            builder.addPart(MultipartBody.Part.Companion.createFormData(
                    "image", "cache.jpeg",
                    RequestBody.Companion.create(cacheFile, OkHttpUtils.IMAGE_MEDIA_TYPE)));

            MultipartBody body = builder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(Utils.withAppSchemeAsString(context, "https://images.example/upload.php"));
            requestBuilder.method("POST", body);

            Request request = requestBuilder.build();

            OkHttpClient client = OkHttpUtils.getClient(context);

            OkHttpClient.Builder b = new OkHttpClient.Builder(client);
            // The derived client keeps only the UserAgentInterceptor in b.interceptors(); the shared client
            // stays unchanged.
            b.interceptors().clear();
            b.interceptors().add(OkHttpUtils.UserAgentInterceptor.create());
            // Runs synchronously on the calling thread, which is the upload executor's thread when
            // called from UploadTask.
            response = new OkHttpClient(b).newCall(request).execute();

            httpStatusCode = response.code();
            ResponseBody responseBody = response.body();
            // The body text is used as the id for errors and analytics and, on success, as the
            // returned image URL.
            requestId = responseBody == null ? null : responseBody.string();

            // A status outside 200 to 299 is reported to analyticsInfo with the stage label, then
            // raised as HttpException carrying the status and body.
            if (!response.isSuccessful()) {
                if (analyticsInfo != null) {
                    analyticsInfo.onError(context, stage, httpStatusCode, response.message());
                }
                throw new HttpException(httpStatusCode, requestId);
            }

            // Success needs a body that is a valid URL and parses to a non-empty Uri. Its size is
            // then measured from the local copy and stored for the source; any other body ends in
            // IllegalStateException.
            if (URLUtil.isValidUrl(requestId)) {
                Uri imageUri = Utils.parseUriOrNull(requestId);
                if (!UtilsCommon.isEmpty(imageUri)) {
                    Size size = GlideUtils.getImageSize(context, cacheUri);
                    if (recentImageSource != null) {
                        recentImageSource.setUploadSize(sourceUri, imageUri, size);
                    }

                    return new RemoteImageUri(imageUri, size, Instant.now().toEpochMilli());
                }
            }

            throw new IllegalStateException("Invalid image remote URI");
        } finally {
            // Runs after every attempt past the recheck, successful or not. httpStatusCode stays 0
            // when no response arrived, and the source is logged as an MD5 of its string form.
            UtilsCommon.closeSilently(response);

            if (!UtilsCommon.isEmpty(sourceUri)) {
                AnalyticsEvent.logPhotoUploaded(context, requestId, Utils.getMd5OrNull(sourceUri.toString()), httpStatusCode);
            }
        }
    }

    /**
     * Carries one upload's inputs to the upload executor.
     */
    static final class UploadTask implements Runnable {
        public final Uri sourceUri;
        public final Uri cacheUri;
        public final AnalyticsInfo analyticsInfo;
        public final AnalyticsEvent.ProcessingStage stage;
        public final CacheAndUpload instance;
        public final double eventTime;

        public UploadTask(final CacheAndUpload instance, final AnalyticsEvent.ProcessingStage stage, final Uri sourceUri, final Uri cacheUri, final AnalyticsInfo analyticsInfo, final double eventTime) {
            this.instance = instance;
            this.stage = stage;
            this.sourceUri = sourceUri;
            this.cacheUri = cacheUri;
            this.analyticsInfo = analyticsInfo;
            this.eventTime = eventTime;
        }

        @Override
        public final void run() {
            // Makes up to three attempts (i = 0, 1, 2). A failure before the last records a crash,
            // waits about one second, and moves the stage label on: Upload_1 to Upload_2 to
            // Upload_3, and likewise for UploadBg, while other stages stay. The third failure, or
            // any error while handling a failure or storing a result, ends the loop and goes to
            // reportError.
            AnalyticsEvent.ProcessingStage uploadStage = stage;
            Throwable outerError = null;
            for (int i = 0; i <= 2; i++) {
                final RemoteImageUri remoteImageUri;
                try {
                    remoteImageUri = CacheAndUpload.uploadToRemote(instance.context, sourceUri, cacheUri, analyticsInfo, uploadStage);
                } catch (Throwable error) {
                    if (i == 2) {
                        outerError = error;
                        break;
                    }
                    try {
                        error.printStackTrace();
                        AnalyticsUtils.recordCrash(instance.context, null, error);

                        try {
                            // An interrupted sleep is ignored, and the next attempt starts at
                            // once.
                            Thread.sleep(1000);
                        } catch (Throwable ignore) {
                        }

                        switch (uploadStage) {
                            case UploadBg_1:
                                uploadStage = AnalyticsEvent.ProcessingStage.UploadBg_2;
                                break;
                            case UploadBg_2:
                                uploadStage = AnalyticsEvent.ProcessingStage.UploadBg_3;
                                break;
                            case Upload_1:
                                uploadStage = AnalyticsEvent.ProcessingStage.Upload_2;
                                break;
                            case Upload_2:
                                uploadStage = AnalyticsEvent.ProcessingStage.Upload_3;
                                break;
                        }
                    } catch (Throwable inner) {
                        outerError = inner; // last error
                        break;
                    }
                    continue;
                }
                try {
                    // Stores the result and posts a read-only view of remoteUris; postValue is
                    // used because this runs off the main thread.
                    instance.remoteUris.put(sourceUri, remoteImageUri);
                    instance.resultsLiveData.postValue(Collections.unmodifiableMap(instance.remoteUris));
                    return;
                } catch (Throwable error) {
                    outerError = error;
                    break;
                }
            }

            Log.e(CacheAndUpload.LOG_TAG, "source=" + sourceUri, outerError);
            // Logs the stage the task started with, not the advanced retry label.
            AnalyticsUtils.logBreadcrumb(stage + ", " + analyticsInfo);
            instance.reportError(eventTime, outerError);
        }
    }
}
