package com.norvenia.photolab.services

import android.content.Context
import android.content.Intent
import com.norvenia.analytics.vmanalytics.IVMAnalyticProvider.EventWithNum
import com.norvenia.analytics.vmanalytics.VMAnalyticProvider

/**
 * Sends the analytics events still pending when the app's task was removed. OnTerminateAppService
 * starts it, in its own ":analytics" process (see the manifest), with the events in "extra_events",
 * or calls callIntentHandler inline from the app's process.
 */
class SendAnalyticsEventsService : BaseIntentService() {

    override fun onHandleIntent(intent: Intent?) {
        val events = intent?.getParcelableArrayListExtra<EventWithNum>(EXTRA_EVENTS) ?: return
        // The service stops when this returns, so the send is always waited for here.
        callIntentHandler(this, events, true)
    }

    companion object {
        const val EXTRA_EVENTS = "extra_events"

        /**
         * Queues the events in this process's provider and sends the queue; with block set the call
         * waits for the send. Returns true when nothing is left pending.
         */
        @JvmStatic
        fun callIntentHandler(context: Context, events: ArrayList<EventWithNum>, block: Boolean): Boolean {
            val provider = VMAnalyticProvider.getInstance(context)
            provider.addPendingEvents(events)
            return provider.sendPending(block)
        }

        @JvmStatic
        fun sendEvents(context: Context, events: ArrayList<*>) {
            @Suppress("UNCHECKED_CAST")
            callIntentHandler(context, events as ArrayList<EventWithNum>, true)
        }
    }
}
