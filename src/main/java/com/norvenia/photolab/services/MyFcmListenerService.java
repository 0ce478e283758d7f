/*
 * Receives push messages and device token updates. For a data message with both title and body, it
 * posts a text notification under the fixed id 1578734135 with content and delete intents. If the
 * message has an attachment, it then enqueues LoadCloudMessagingAttachmentWorker to re-post that
 * notification with the image. Otherwise it cancels any pending attachment download, so that
 * download cannot overwrite the new text. Messages missing a title or body are only logged to
 * analytics and show nothing.
 */
package com.norvenia.photolab.services;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.informe.barbify.R;
import com.norvenia.photolab.broadcasts.NotificationDeleteReceiver;
import com.norvenia.photolab.utils.NotificationUtils;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Map;

import org.json.JSONObject;

public class MyFcmListenerService extends FirebaseMessagingService {
    static final String TAG = UtilsCommon.getTag("MyFcmListenerService");

    @Override
    public final void onMessageReceived(RemoteMessage message) {
        Map<String, String> recived = message.getData();
        if (recived == null) {
            return;
        }

        try {
            String action = recived.get("action");
            String attachment = recived.get("attachment");
            String title = recived.get("title");
            String body = recived.get("body");

            String v1 = null;
            String v2 = null;
            try {
                // A missing or malformed p leaves v1 and v2 null; a valid p that lacks either key
                // gives an empty string instead.
                JSONObject jo = new JSONObject(recived.get("p"));
                v1 = jo.optString("v1");
                v2 = jo.optString("v2");
            } catch (Throwable ignored) {
            }

            boolean contentNotEmpty = !TextUtils.isEmpty(title) && !TextUtils.isEmpty(body);

            Integer activeNotifications = null;
            // The active-notification count is only reported with the receipt event, and it may be
            // null.
            Pair<Integer, ?> active = NotificationUtils.countActiveNotifications(this);
            if (active != null) {
                activeNotifications = active.first;
            }
            AnalyticsEvent.logPushextReceived(this, activeNotifications, v1, v2, action, contentNotEmpty);

            if (contentNotEmpty) {
                Intent pendingIntent = CloudMessagesHandler.createPushIntent(this, action, v1, v2);

                // Shared with LoadCloudMessagingAttachmentWorker, whose unique work name is this
                // id as a string.
                int notificationId = 1578734135;

                Bitmap smallIcon = null;
                boolean mustRemoveNotification = true;

                if (!TextUtils.isEmpty(attachment)) {
                    mustRemoveNotification = false;
                } else {
                    // Without an attachment there is nothing to download, so the download is
                    // logged as not done right away.
                    AnalyticsEvent.logPushextDownloadDone(this, v1, v2, action, false);
                }


                if (mustRemoveNotification) {
                    WorkManagerImpl.getInstance(this)
                            .cancelUniqueWork(Integer.toString(notificationId));
                }

                // add delete intent
                PendingIntent deleteIntent = NotificationDeleteReceiver.Companion.createDeleteIntent(this, v1,
                        notificationId, v2, action);

                NotificationCompat.Builder notificationBuilder = NotificationUtils.createBuilder(this,
                        R.string.push_notification_channel, "push");

                // create content intent
                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, pendingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                CloudMessagesHandler.showNotification(this, notificationBuilder, notificationId, title, body,
                        smallIcon, contentIntent, deleteIntent);

                // Enqueued only after showNotification, because the worker proceeds only while a
                // notification with this id is active.
                if (!mustRemoveNotification) {
                    LoadCloudMessagingAttachmentWorker.enqueue(this, action,
                            attachment, title, body, v1, v2);
                }
            }
        } catch (Throwable th) {
            // Any failure is logged and the message is dropped.
            Log.e(CloudMessagesHandler.TAG, "onMessageReceived", th);
        }
    }

    @Override
    public final void onNewToken(String token) {
        Utils.saveCloudMessagingToken(this, token, true,
                AnalyticsEvent.CloudMessagingTokenFrom.Flow);
        Utils.saveLastFcmToken(this, token);
    }
}
