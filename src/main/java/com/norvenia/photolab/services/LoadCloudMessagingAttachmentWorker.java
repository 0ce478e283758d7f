/*
 * Downloads the image attached to a push and re-posts the push notification with that picture.
 * enqueue packs the push fields into work input and schedules network-bound unique work keyed by
 * the fixed notification id, so a newer push replaces a pending download. doWork proceeds only
 * while the text notification with that id, posted earlier by MyFcmListenerService, is still
 * showing. It then fetches the attachment, decodes it with Glide, and posts the picture version
 * through CloudMessagesHandler.showNotification under the same id. Failed downloads are retried
 * until the run attempt count reaches 3.
 */
package com.norvenia.photolab.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.bumptech.glide.Glide;
import com.informe.barbify.R;
import com.norvenia.photolab.broadcasts.NotificationDeleteReceiver;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.network.OkHttpUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoadCloudMessagingAttachmentWorker extends Worker {
    public static final String TAG = UtilsCommon.getTag("LoadCloudMessagingAttachmentWorker");

    public LoadCloudMessagingAttachmentWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void enqueue(Context context, String action, String attachment, String title, String body,
                               String v1, String v2) {
        Data.Builder inputBuilder = new Data.Builder();
        // Must equal the id MyFcmListenerService posts under; it names the notification to update
        // and, as a string, the unique work that service cancels.
        inputBuilder.putInt("NOTIFICATION_ID", 1578734135);
        inputBuilder.putString("action", action);
        inputBuilder.putString("attachment", attachment);
        inputBuilder.putString("title", title);
        inputBuilder.putString("body", body);
        inputBuilder.putString("v1", v1);
        inputBuilder.putString("v2", v2);
        Data input = inputBuilder.build();

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LoadCloudMessagingAttachmentWorker.class)
                .setConstraints(constraints)
                .setInputData(input)
                .addTag(TAG)
                .build();

        // REPLACE cancels any queued or running download for an earlier push.
        WorkManagerImpl.getInstance(context)
                .enqueueUniqueWork(Integer.toString(1578734135), ExistingWorkPolicy.REPLACE, request);
    }

    @Override
    public final Result doWork() {
        Context context = getApplicationContext();

        Data inputData = getInputData();
        // Defaults to -1 when absent, which matches no notification, so the work fails below.
        int notificationId = inputData.getInt("NOTIFICATION_ID", -1);
        String attachment = inputData.getString("attachment");
        String action = inputData.getString("action");
        String title = inputData.getString("title");
        String body = inputData.getString("body");
        String v1 = inputData.getString("v1");
        String v2 = inputData.getString("v2");

        boolean downloadOk = false;

        // Built before the visibility check, so its config-refresh side effect runs even when the
        // notification is already gone.
        Intent pendingIntent = CloudMessagesHandler.createPushIntent(context, action, v1, v2);

        boolean isActive = false;
        try {
            StatusBarNotification[] activeNotifications = ((NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
            if (!UtilsCommon.isEmpty(activeNotifications)) {
                for (StatusBarNotification notification : activeNotifications) {
                    if (notification != null && notification.getId() == notificationId) {
                        isActive = true;
                        break;
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, th);
        }

        if (!isActive) {
            Log.i(TAG, notificationId + " not found in getActiveNotifications()");
            AnalyticsEvent.logPushextDownloadDone(context, v1, v2, action, false);
            // Returned as failure rather than retry, so WorkManager does not run this work again.
            return Result.failure();
        }

        Response response = null;

        try {
            Request request = new Request.Builder()
                    .url(attachment)
                    .get()
                    .build();

            final long connectTimeout = 5000L;
            final long readTimeout = 5000L;
            // Derives a client from the shared one with 5-second connect and read timeouts.
            OkHttpClient.Builder builder = OkHttpUtils.createBuilder(OkHttpUtils.getClient(context),
                    connectTimeout, readTimeout);
            OkHttpClient client = new OkHttpClient(builder);

            response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                // A non-2xx status becomes an IOException carrying the code and is handled with
                // every other failure below.
                throw new IOException(Integer.toString(response.code()));
            }

            byte[] payload = response.body().bytes();

            // The body has been read in full, so the response is closed and cleared here; the
            // finally block then closes it only when an error struck earlier.
            UtilsCommon.closeSilently(response);
            response = null;

            // Blocks this worker thread until Glide decodes the bytes into a bitmap sized for a
            // 512 by 512 target.
            Bitmap image = Glide.get(context).getRequestManagerRetriever()
                    .get(context)
                    .asBitmap()
                    .load(payload)
                    .submit(512, 512)
                    .get();

            // add delete intent
            PendingIntent deleteIntent = NotificationDeleteReceiver.Companion.createDeleteIntent(context, v1, notificationId, v2, action);

            NotificationCompat.Builder notificationBuilder = NotificationUtils.createBuilder(context,
                    R.string.push_notification_channel, "push");

            // create content intent
            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the notification id as the request code with FLAG_UPDATE_CURRENT updates the
            // matching PendingIntent rather than adding a second one.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            CloudMessagesHandler.showNotification(context, notificationBuilder, notificationId, title, body, image, contentIntent, deleteIntent);

            downloadOk = true;
        } catch (Throwable th) {
            th.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, th);
            downloadOk = false;
        } finally {
            UtilsCommon.closeSilently(response);
        }

        AnalyticsEvent.logPushextDownloadDone(context, v1, v2, action, downloadOk);

        // Run attempt counts 0, 1 and 2 give retry and 3 gives failure, so a download is tried at
        // most four times.
        return downloadOk ? Result.success() :
                (getRunAttemptCount() < 3 ? Result.retry() : Result.failure());
    }
}
