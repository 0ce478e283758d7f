/*
 * Shared helpers for push handling. createPushIntent builds the deep-link intent for a push action
 * and first triggers a config refresh when the action's navigate parameter is anything other than
 * url. If analytics is not idle, it enqueues a network-bound CheckNewConfigService job. Otherwise
 * it resets SyncConfigService.lastUpdateMillis and launches a config update only when the app is
 * in the background. showNotification fills a caller-supplied builder and posts it under the given
 * id, using a big-picture style when a bitmap is given and big text otherwise.
 */
package com.norvenia.photolab.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.informe.barbify.R;
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity;
import com.norvenia.photolab.sync.CheckNewConfigService;
import com.norvenia.photolab.sync.SyncConfigService;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

public class CloudMessagesHandler {
    public static final String TAG = UtilsCommon.getTag("CloudMessagesHandler");

    public static Intent createPushIntent(Context context, String action, String v1, String v2) {
        // This not-idle state both selects the branch below and is passed to DeepLinksActivity as
        // the UIBlocked flag.
        boolean UIBlocked = !AnalyticsWrapper.getInstance(context).isIdle();

        if (action != null) {
            boolean needUpdate = false;
            try {
                // Prefixing ? lets the action be read as a query string: navigate=tab&x=1 yields
                // tab and needs an update, while navigate=url or an action without navigate does
                // not.
                Uri uri = Uri.parse("?" + action);
                String type = uri.getQueryParameter("navigate");
                needUpdate = type != null && !"url".equals(type);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if (needUpdate) {
                if (UIBlocked) {
                    Constraints constraints = new Constraints.Builder()
                            .setRequiredNetworkType(NetworkType.CONNECTED)
                            .build();
                    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckNewConfigService.class)
                            .setConstraints(constraints)
                            .addTag(CheckNewConfigService.tag)
                            .build();
                    // Unique work under CheckNewConfigService.tag with REPLACE keeps at most one
                    // queued check; a newer push replaces the earlier one.
                    WorkManagerImpl.getInstance(context)
                            .enqueueUniqueWork(CheckNewConfigService.tag, ExistingWorkPolicy.REPLACE, request);
                } else {
                    try {
                        // Reset even when the app is in the foreground, where no update is
                        // launched here.
                        SyncConfigService.lastUpdateMillis = 0L;
                        if (!UtilsCommon.isAppInForeground()) {
                            if (!SyncConfigService.tryLaunchConfigUpdate(context, TAG, true)) {
                                Log.e(TAG, "Refresh config: AppInBackground - start SyncConfigService failed (perhaps no internet)");
                            }
                        }
                    } catch (Throwable th) {
                        // Failures are reported and swallowed, so the deep-link intent is still
                        // returned.
                        AnalyticsUtils.recordCrash(context, null, th);
                        th.printStackTrace();
                    }
                }
            }
        }

        return DeepLinksActivity.createIntent(context, action, v1, v2, UIBlocked, true);
    }

    public static void showNotification(Context context, NotificationCompat.Builder builder, int id, String contentTitle,
                                        String contentText, Bitmap smallIcon, PendingIntent contentIntent,
                                        PendingIntent deleteIntent) {
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(com.norvenia.photolab.utils.NotificationUtils.COLOR_PROGRESS);

        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        // When the same id is posted again, as the attachment worker does, the notification
        // updates without a second sound.
        builder.setOnlyAlertOnce(true);
        builder.setAutoCancel(true);
        builder.setSound(alarmSound);
        builder.setContentIntent(contentIntent);

        if (smallIcon != null) {
            builder.setLargeIcon(smallIcon);
            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
            bigPictureStyle.bigPicture(smallIcon);
            // Passing null hides the large icon in the expanded view, where the picture itself is
            // shown.
            bigPictureStyle.bigLargeIcon((Bitmap) null);
            bigPictureStyle.setSummaryText(contentText);
            builder.setStyle(bigPictureStyle);
        } else {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(contentText);
            builder.setStyle(bigTextStyle);
        }

        // add delete intent
        if (deleteIntent != null) {
            builder.setDeleteIntent(deleteIntent);
        }

        // Builds the notification and issues it.
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Posting under an id that is already shown replaces that notification.
        notificationManager.notify(id, notification);
    }
}
