/*
 * Checks in the background whether the remote copy of a recently used image still exists, and
 * uploads the image again when it does not. enqueueCheck keeps the caller's AnalyticsInfo in the
 * static pendingInfos map under a random int id. Only that id and the local URI go into the work
 * input, which holds simple values. doWork finds the remote URI recorded in RecentImageSource and
 * probes it with checkRemoteExists. On a miss it clears the stale record and runs CacheAndUpload
 * for the one local image. The map entry is removed at the end of a normal run.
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

import com.norvenia.photolab.db.RecentImageSource;
import com.norvenia.photolab.events.BaseEvent;
import com.norvenia.photolab.models.AnalyticsInfo;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.SizedImageUri;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RemoteRecentCheckerService extends Worker {

    public static final String LOG_TAG = UtilsCommon.createLogTag("RemoteRecentCheckerService");
    /**
     * Holds AnalyticsInfo objects by id between enqueueCheck and doWork. The map lives only in
     * process memory, so after a process restart the lookup finds nothing and doWork falls back to
     * AnalyticsInfo.stub().
     */
    public static final HashMap<Integer, AnalyticsInfo> pendingInfos = new HashMap<>();

    public RemoteRecentCheckerService(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Data args = getInputData();

        Uri imageUri = Utils.parseUriOrNull(args.getString("uri"));
        // A missing or unparsable URI ends the work as success, so it is not retried.
        if (UtilsCommon.isEmptyUri(imageUri)) {
            Log.e(LOG_TAG, "Invalid args");
            return new Result.Success();
        }

        OkHttpClient okHttpClient = OkHttpUtils.getClient(context);

        // This is -1 when the key is absent, and that id normally has no entry, which leads to the
        // stub.
        int infoId = args.getInt("analytics_info", -1);
        AnalyticsInfo info = pendingInfos.get(infoId);
        if (info == null) {
            info = AnalyticsInfo.stub();
        }

        RecentImageSource db = RecentImageSource.getInstance(context);
        SizedImageUri remoteImage = db.getRemoteImage(imageUri);
        // If no remote image is recorded, remoteUri is null. checkRemoteExists treats that as
        // absent, so the image is uploaded.
        Uri remoteUri = remoteImage == null ? null : remoteImage.getUri();

        boolean exists;
        try {
            exists = checkRemoteExists(context, okHttpClient, remoteUri, info, AnalyticsEvent.ProcessingStage.Check);
        } catch (Throwable e) {
            e.printStackTrace();
            return new Result.Success();
        }

        if (!exists) {
            // The stale remote record is cleared only when one existed.
            if (!UtilsCommon.isEmptyUri(remoteUri)) {
                db.clearRecentUri(remoteUri);
            }

            ArrayList<ImageUriPair> batch = new ArrayList<>(1);
            batch.add(new ImageUriPair(imageUri, null, null, null));
            boolean batchIdle = false;

            // The one-element batch is uploaded under the UploadBg_1 stage with the same
            // AnalyticsInfo used for the check.
            CacheAndUpload.cacheAndUploadAll(context, BaseEvent.nextRandom(), batch, batchIdle, false, info, AnalyticsEvent.ProcessingStage.UploadBg_1);
        }

        pendingInfos.remove(infoId);

        return new Result.Success();
    }

    /**
     * Returns true only for a 2xx response to a HEAD request on the remote URI. An empty URI
     * returns false without any request. For any other failure status except 404, for example 500,
     * the code and message are reported to info under the given stage; 404 counts as plain absence
     * and is not reported. An IOException from the call reaches the caller, and the response is
     * closed in every case.
     */
    public static boolean checkRemoteExists(Context context, @NonNull OkHttpClient okHttpClient, @Nullable Uri remoteUri, @Nullable AnalyticsInfo info, AnalyticsEvent.ProcessingStage stage)
            throws IOException {
        if (UtilsCommon.isEmptyUri(remoteUri)) {
            return false;
        }

        boolean exists;
        String url = remoteUri.toString();

        Response response = null;
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.method("HEAD", null);
            response = okHttpClient.newCall(builder.build()).execute();
            exists = response.isSuccessful();
            if (info != null && !exists) {
                int errorCode = response.code();
                if (errorCode != 404) {
                    info.onError(context, stage, errorCode, response.message());
                }
            }
        } finally {
            UtilsCommon.closeSilently(response);
        }
        return exists;
    }

    public static void enqueueCheck(Context context, @NonNull Uri uri, AnalyticsInfo info) {
        int infoId = new Random().nextInt();
        // The info is stored before the work is enqueued, so doWork can find it under the id
        // carried in the input.
        pendingInfos.put(infoId, info);
        Data.Builder data = new Data.Builder()
                .putString("uri", uri.toString())
                .putInt("analytics_info", infoId)
                ;

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RemoteRecentCheckerService.class)
                .addTag(LOG_TAG)
                .setInputData(data.build())
                .build();
        // APPEND under the shared unique name makes the checks run one after another.
        WorkManagerImpl.getInstance(context).enqueueUniqueWork(LOG_TAG, ExistingWorkPolicy.APPEND, request);
    }
}
