/*
 * Schedules reminder notifications from config on a main-thread Handler and shows them when their
 * delays run out. scheduleNotification checks a throttle kept in shared preferences and posts one
 * delayed task per item. Each task calls show, which picks a content and builds an intent to a
 * stored result or the launcher screen. show then posts the notification and records its time and
 * content id. processingResult is the shared state that decides whether a result-bound reminder
 * still fires.
 */
package com.norvenia.photolab.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.informe.barbify.R
import com.norvenia.photolab.activities.ResultActivity
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.NotificationUtils
import com.norvenia.photolab.utils.singleton.SingletonHolder1

/**
 * Local reminders that the config defines per event (Settings.Notifications.localV2): each item of
 * the event shows one of its notification contents timeInterval seconds later.
 */
class LocalNotificationHelper private constructor(context: Context) {

    /**
     * Only the application context is kept, so a singleton built from an activity does not hold on
     * to that activity.
     */
    val context: Context = context.applicationContext

    /**
     * The result that the "processing" reminder opens. Clearing it (the result was seen) drops
     * the reminders still pending for it.
     */
    @Volatile
    var processingResult: ProcessingResultData? = null

    /**
     * Posting to the main looper makes each delayed show run on the UI thread, whichever thread
     * scheduled it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Schedules the reminders of event. None is scheduled within lastNotificationInterval
     * seconds of the last one shown.
     */
    fun scheduleNotification(event: String, data: ProcessingResultData?) {
        val config = Settings.getLocalNotifications(context, event) ?: return
        val items = config.items ?: return
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // With no stored time the default 0 makes sinceLast the full epoch time, so the first
        // scheduling passes. Example: an interval of 3600 s is 3,600,000 ms, so a reminder shown
        // 600,000 ms ago blocks the whole event.
        val sinceLast = System.currentTimeMillis() - prefs.getLong(KEY_LAST_TIME, 0L)
        if (sinceLast < config.getLastNotificationInterval() * 1000L) {
            return
        }
        // The throttle is checked once here, not per item, so every item of the event is posted
        // even when their delays lie close together.
        for (item in items) {
            handler.postDelayed({
                // A newer result or a seen one cancels this reminder.
                if (data == null || data === processingResult) {
                    show(item, data)
                }
            }, item.getTimeInterval() * 1000L)
        }
    }

    private fun show(item: Settings.Notifications.NotificationEvent.Local, data: ProcessingResultData?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val last = prefs.getInt(KEY_LAST_CONTENT, -1)
        // The last shown content id, or null when none is stored, is handed to the item's choice;
        // when no content comes back nothing is shown.
        val contentId = item.getRandomContent(if (last >= 0) last else null) ?: return
        val content = Settings.getNotification(context, contentId) ?: return
        val intent = if (data != null) {
            ResultActivity.createIntent(
                context, data.result.sessionId, data.template,
                data.cropModels?.let { models -> Array(models.size) { models[it] } },
                null, false, data.result
            )
        } else {
            context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // contentId doubles as the request code, so with FLAG_UPDATE_CURRENT a later reminder with
        // the same content replaces the extras of the earlier PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            context, contentId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val title = content.title!!.getLocalized(context)
        val notification = NotificationUtils.createBuilder(
            context, R.string.extra_push_notification_channel, CHANNEL
        )
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(content.body!!.getLocalized(context))
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .build()
        // Tag CHANNEL plus id contentId means a reminder with the same content replaces one still
        // on screen.
        NotificationManagerCompat.from(context).notify(CHANNEL, contentId, notification)
        prefs.edit()
            .putLong(KEY_LAST_TIME, System.currentTimeMillis())
            .putInt(KEY_LAST_CONTENT, contentId)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "local_notifications"
        private const val KEY_LAST_TIME = "last_time"
        private const val KEY_LAST_CONTENT = "last_content"
        private const val CHANNEL = "reminders"

        @JvmField
        val holder = SingletonHolder1<LocalNotificationHelper, Context>(::LocalNotificationHelper)

        @JvmStatic
        fun getInstance(context: Context): LocalNotificationHelper = holder.getInstance(context)
    }
}
