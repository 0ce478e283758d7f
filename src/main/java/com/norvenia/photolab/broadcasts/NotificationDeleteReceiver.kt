package com.norvenia.photolab.broadcasts

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.work.impl.WorkManagerImpl
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper

/**
 * Told by the system when the user dismisses a push notification: the notification's pending
 * attachment download (unique work named by the notification id) is cancelled, so it cannot post
 * the notification again, and the dismissal is reported with the push's v1, v2 and action.
 */
class NotificationDeleteReceiver : BaseBroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1)
        if (notificationId != -1) {
            WorkManagerImpl.getInstance(context).cancelUniqueWork(notificationId.toString())
        }
        AnalyticsWrapper.getManager(context).sendEvent(
            "push_dismissed", EventParams.newBuilder()
                .putString("v1", intent.getStringExtra(EXTRA_V1))
                .putString("v2", intent.getStringExtra(EXTRA_V2))
                .putString("action", intent.getStringExtra(EXTRA_ACTION))
                .eventParams, false
        )
    }

    companion object {
        private const val EXTRA_NOTIFICATION_ID = "notification_id"
        private const val EXTRA_V1 = "push_v1"
        private const val EXTRA_V2 = "push_v2"
        private const val EXTRA_ACTION = "push_action"

        /**
         * One pending intent per notification id, so each notification reports its own push.
         */
        fun createDeleteIntent(
            context: Context,
            v1: String?,
            notificationId: Int,
            v2: String?,
            action: String?
        ): PendingIntent {
            val intent = Intent(context, NotificationDeleteReceiver::class.java)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                .putExtra(EXTRA_V1, v1)
                .putExtra(EXTRA_V2, v2)
                .putExtra(EXTRA_ACTION, action)
            return PendingIntent.getBroadcast(
                context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
