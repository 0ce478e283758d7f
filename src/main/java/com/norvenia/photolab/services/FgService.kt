package com.norvenia.photolab.services

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Base of the process-wide singletons that run one background job at a time, keyed by a session
 * id of type T, while an ongoing notification tells the user about it.
 */
abstract class FgService<T : Any>(context: Context) {

    val context: Context = context.applicationContext

    /** Id of the ongoing notification shown while a job runs. */
    abstract val id: Int

    /** Session id of the last started job. */
    @JvmField
    @Volatile
    var sessionId: T? = null

    @Volatile
    var job: Job? = null
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun isRunning(): Boolean = job?.isActive == true

    /** Stops the running job; its notification is removed when the job ends. */
    fun cancel() {
        job?.cancel()
    }

    /**
     * Starts block for sessionId in the background, cancelling the job before it, and shows
     * notification until block ends.
     */
    @Synchronized
    fun runInForeground(
        sessionId: T, notification: Notification, name: String,
        block: suspend CoroutineScope.() -> Unit
    ) {
        job?.cancel()
        this.sessionId = sessionId
        val notifications = NotificationManagerCompat.from(context)
        notifications.notify(id, notification)
        val started = scope.launch(CoroutineName(name), CoroutineStart.LAZY) {
            try {
                block()
            } finally {
                synchronized(this@FgService) {
                    // A newer job owns the notification now.
                    if (job === coroutineContext[Job]) {
                        notifications.cancel(id)
                    }
                }
            }
        }
        job = started
        started.start()
    }
}
