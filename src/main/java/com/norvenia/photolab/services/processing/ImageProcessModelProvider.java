/*
 * Produces the ImageProcessModel array for a processing session, with one model per input image
 * holding its uploaded remote copy and crop. buildImageProcessModels resolves each input's remote
 * image from an upload-result map, then the recent-images database, then the pair's own remote.
 * processModels first builds from stored data only. When some image is missing, it waits on the
 * shared CacheAndUpload, queues uploads and rebuilds. It then checks each remote still exists on
 * the server and re-uploads the ones that don't. Between steps it checks cancellation through the
 * CoroutineOrThread and returns null if cancelled.
 */
package com.norvenia.photolab.services.processing;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.informe.barbify.R;
import com.norvenia.photo.opeapi.ImageProcessModel;
import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.ProcessingProgressEvent;
import com.norvenia.photolab.events.UploaderError;
import com.norvenia.photolab.exceptions.NoPhotoUploadedException;
import com.norvenia.photolab.fragments.ProcessingServerErrorDialogFragment;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.ProcessingProgressState;
import com.norvenia.photolab.models.RemoteImageUri;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.CacheAndUpload;
import com.norvenia.photolab.services.OpeProcessor;
import com.norvenia.photolab.services.RemoteRecentCheckerService;
import com.norvenia.photolab.utils.CoroutineOrThread;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

public class ImageProcessModelProvider {

    public final Context context;
    public final CoroutineOrThread coroutineOrThread;
    public final CacheAndUpload cacheAndUpload;

    public ImageProcessModelProvider(Context context, CoroutineOrThread coroutineOrThread) {
        this.context = context;
        this.coroutineOrThread = coroutineOrThread;
        // Shared CacheAndUpload instance: processModels queues uploads into it and blocks on its
        // completion to collect the resulting remote URIs.
        this.cacheAndUpload = CacheAndUpload.getInstance(context);
    }

    /**
     * Returns null as soon as any input has no usable remote image, discarding models already
     * built. For example, with two inputs where only the first was uploaded, the whole result is
     * null. remoteUris may be null, which limits the lookup to the database and the pair's own
     * remote.
     */
    public static ImageProcessModel[] buildImageProcessModels(Context context,
                                                              TemplateModel templateModel, CropNRotateModel[] uriPairs, Map<Uri, RemoteImageUri> remoteUris) {
        RecentImageSource recentImageSource = RecentImageSource.getInstance(context);
        ImageProcessModel[] pairs = new ImageProcessModel[uriPairs.length];
        for (int i = 0; i < uriPairs.length; i++) {
            CropNRotateModel uriPair = uriPairs[i];

            // When the source size is unknown, the size recorded in the recent-images database is
            // used. The rebuilt model is written back into the caller's uriPairs array, so later
            // rebuilds and the caller see the sized source.
            if (uriPair.uriPair.source.getSize() == null) {
                final SizedImageUri sizedImage = recentImageSource.getSizedImage(uriPair.uriPair.source.getUri());
                if (sizedImage != null && sizedImage.getSize() != null) {
                    SizedImageUri source = new SizedImageUri(uriPair.uriPair.source.getUri(), sizedImage.getSize());
                    uriPairs[i] = uriPair = new CropNRotateModel(new ImageUriPair(source, uriPair.uriPair.cache,
                            uriPair.uriPair.remote, uriPair.uriPair.mCelebrity), uriPair.cropNRotate,
                            uriPair.isResult(), uriPair.isFixed(), uriPair.altMasks);
                }
            }

            SizedImageUri remoteUri;
            // A remote from the upload map wins unless it is absent or its URI is empty. In that
            // case the database's recent remote for the same source URI is tried next.
            if (remoteUris == null
                    || (remoteUri = remoteUris.get(uriPair.uriPair.source.getUri())) == null
                    || UtilsCommon.isEmptyUri(remoteUri.getUri())) {
                // use remote from DB
                remoteUri = recentImageSource.getRemoteImage(uriPair.uriPair.source.getUri());
                if (remoteUri == null) {
                    // Last fallback: the pair's own remote. Without one the whole build fails with
                    // null.
                    if (uriPair.uriPair.remote == null || UtilsCommon.isEmptyUri(uriPair.uriPair.remote.getUri())) {
                        return null;
                    }

                    // This path keeps the pair's crop rectangle as is, even when null. No best
                    // crop is computed because no remote size is looked up here.
                    pairs[i] = new ImageProcessModel(uriPair.uriPair.source,
                            uriPair.uriPair.remote, uriPair.cropNRotate.cropRect,
                            uriPair.cropNRotate.rotateDegrees, uriPair.cropNRotate.flip,
                            uriPair.altMasks,
                            uriPair.isFixed());
                    continue;
                }
            }

            RectF cropRect = uriPair.cropNRotate.cropRect;
            // With no user crop, the template picks the best crop for slot i from the remote
            // image's size.
            if (cropRect == null) {
                cropRect = templateModel.getBestCrop(i, remoteUri.getSize());
            }

            pairs[i] = new ImageProcessModel(uriPair.uriPair.source,
                    remoteUri, cropRect,
                    uriPair.cropNRotate.rotateDegrees, uriPair.cropNRotate.flip,
                    uriPair.altMasks,
                    uriPair.isFixed());
        }

        return pairs;
    }

    @Nullable
    @WorkerThread
    public final ImageProcessModel[] processModels(final double sessionId, TemplateModel templateModel,
                                                   CropNRotateModel[] uriPairs, AnalyticsInfo analyticsInfo, int retryCount) throws Throwable {
        long waitTime = OpeProcessor.WAIT_TIME_MAX;
        long time;
        Map<Uri, RemoteImageUri> remoteUris;

        // The first attempt passes no upload map, so only database remotes and the pairs' own
        // remotes count.
        ImageProcessModel[] result = buildImageProcessModels(context, templateModel, uriPairs, null);

        boolean uploadingShown = false;
        // An empty or null result means at least one image still lacks a remote, so the upload
        // path runs.
        if (UtilsCommon.isEmptyArray(result)) {
            if (isInterrupted()) {
                Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }
            Log.v(OpeProcessor.TAG, "Ok, we have no all images uploaded, let's ask uploader");
            // Posted sticky so a screen that subscribes later still sees that this session is
            // uploading.
            EventBus.getDefault().postSticky(new ProcessingProgressEvent(sessionId, ProcessingProgressState.UPLOADING));
            uploadingShown = true;

            if (isInterrupted()) {
                Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }

            time = System.currentTimeMillis();
            // A null map means the wait was interrupted; it is turned into a user-facing "can't
            // process now" error.
            remoteUris = cacheAndUpload.awaitUploadCompletion(waitTime);
            if (remoteUris == null) {
                Log.e(OpeProcessor.TAG, "Waiting for completion of the uploader service has been interrupted");
                throw new IllegalStateException(context.getString(R.string.error_can_not_process_now));
            }

            // The wait budget shrinks by the time just spent, with WAIT_TIME_MIN as the floor. For
            // example, with 3000 left and an await taking 1200, the next await gets 1800, unless
            // WAIT_TIME_MIN is larger.
            waitTime = Math.max(OpeProcessor.WAIT_TIME_MIN, waitTime + time - System.currentTimeMillis());

            if (isInterrupted()) {
                Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }
            result = buildImageProcessModels(context, templateModel, uriPairs, remoteUris);

            if (isInterrupted()) {
                Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                return null;
            }
            if (UtilsCommon.isEmptyArray(result)) {
                // Only inputs with no remote of their own are queued for caching and upload; the
                // others are left to the rebuild.
                for (CropNRotateModel uriPair : uriPairs) {
                    if (uriPair.uriPair.remote == null
                            || UtilsCommon.isEmptyUri(uriPair.uriPair.remote.getUri())) {
                        cacheAndUpload.queueCache(sessionId, uriPair.uriPair,
                                false, false, analyticsInfo, AnalyticsEvent.ProcessingStage.Upload_1);
                    }
                }

                time = System.currentTimeMillis();
                remoteUris = cacheAndUpload.awaitUploadCompletion(waitTime);
                if (remoteUris == null) {
                    Log.e(OpeProcessor.TAG, "Waiting for completion of the uploader service has been interrupted");
                    throw new IllegalStateException(context.getString(R.string.error_can_not_process_now));
                }

                waitTime = Math.max(OpeProcessor.WAIT_TIME_MIN, waitTime + time - System.currentTimeMillis());

                if (isInterrupted()) {
                    Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
                    return null;
                }
                result = buildImageProcessModels(context, templateModel, uriPairs, remoteUris);
                if (UtilsCommon.isEmptyArray(result)) {
                    // A sticky uploader error is rethrown only if it belongs to this session and
                    // counts as a server error. Anything else ends in NoPhotoUploadedException.
                    UploaderError uploaderError = EventBus.getDefault().getStickyEvent(UploaderError.class);
                    if (uploaderError != null && uploaderError.sessionId == sessionId) {
                        if (ProcessingServerErrorDialogFragment.Companion.isServerError(uploaderError.error)) {
                            throw uploaderError.error;
                        }
                    }
                    throw new NoPhotoUploadedException();
                }
            }
        }

        ArrayList<ImageUriPair> toUpload = new ArrayList<>();

        OkHttpClient client = OkHttpUtils.getClient(context);

        // Every resolved model is checked against the server, including ones found in the
        // database, because a stored remote may no longer exist there.
        ImageProcessModel[] checkedModels = result;
        for (ImageProcessModel item : checkedModels) {
            AnalyticsEvent.ProcessingStage currentStage =
                    AnalyticsEvent.ProcessingStage.Check_1;

            // only a failed request is retried, a negative answer is final
            boolean exists = false;
            // Up to three attempts per model. A returned answer, true or false, ends the loop at
            // once. Only a thrown error leads to a 1-second pause and the next attempt, reported
            // as Check_2 and then Check_3.
            for (int retry = 0; !exists && retry <= 2; retry++) {
                try {
                    exists = RemoteRecentCheckerService.checkRemoteExists(context, client, item.outputUri == null ? null : item.outputUri.getUri(), analyticsInfo, currentStage);
                    break;
                } catch (Throwable throwable) {
                    // A failure on the third attempt is neither logged nor recorded, and the model
                    // is treated as missing.
                    if (retry < 2) {
                        throwable.printStackTrace();
                        AnalyticsUtils.recordCrash(context, null, throwable);
                        try {
                            Thread.sleep(1000);
                        } catch (Throwable ignored) {
                        }
                        switch (currentStage) {
                            case Check_1:
                                currentStage = AnalyticsEvent.ProcessingStage.Check_2;
                                break;
                            case Check_2:
                                currentStage = AnalyticsEvent.ProcessingStage.Check_3;
                                break;
                        }
                    }
                }
            }

            // A missing remote has its recent-image entry cleared so it is not reused. The input
            // is queued again with no cache or remote, forcing a fresh upload.
            if (!exists) {
                Uri outputUri = item.outputUri == null ? null : item.outputUri.getUri();
                if (!UtilsCommon.isEmptyUri(outputUri)) {
                    RecentImageSource.getInstance(context).clearRecentUri(outputUri);
                }
                // With retryCount at 5 the re-upload list is dropped and checking stops, so the
                // models are returned unchanged.
                if (retryCount == 5) {
                    toUpload = null;
                    break;
                } else {
                    toUpload.add(new ImageUriPair(item.inputUri, null, null, null));
                }
            }
        }

        if (UtilsCommon.isEmptyCollection(toUpload)) {
            return result;
        }

        // The UPLOADING event is posted here only if the earlier upload path did not already post
        // it.
        if (!uploadingShown) {
            EventBus.getDefault().postSticky(new ProcessingProgressEvent(sessionId, ProcessingProgressState.UPLOADING));
        }

        if (isInterrupted()) {
            Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
            return null;
        }

        for (ImageUriPair pair : toUpload) {
            cacheAndUpload.queueCache(sessionId, pair,
                    false, false, analyticsInfo, AnalyticsEvent.ProcessingStage.Upload_1);
        }

        // This final wait uses whatever budget is left, and the result is rebuilt from the new
        // map. It can still be null if an upload did not produce a remote.
        remoteUris = cacheAndUpload.awaitUploadCompletion(waitTime);
        if (remoteUris == null) {
            Log.e(OpeProcessor.TAG, "Waiting for completion of the uploader service has been interrupted");
            throw new IllegalStateException(context.getString(R.string.error_can_not_process_now));
        }
        if (isInterrupted()) {
            Log.i(OpeProcessor.TAG, "Worker thread with sessionId " + sessionId + " is interrupted.");
            return null;
        }
        result = buildImageProcessModels(context, templateModel, uriPairs, remoteUris);
        return result;
    }

    /**
     * Cancellation is read from the shared CoroutineOrThread, not from the thread's interrupt
     * flag.
     */
    public final boolean isInterrupted() {
        return coroutineOrThread.isCancelled();
    }
}
