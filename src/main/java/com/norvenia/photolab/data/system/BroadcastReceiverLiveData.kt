/*
 * A LiveData that listens for one broadcast action only while it has active observers, registering
 * on the application context in onActive and unregistering in onInactive. Subclasses turn each
 * intent into a value through extractValue. An optional initializer sets a value on each
 * activation.
 */
package com.norvenia.photolab.data.system

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.LiveData

@Suppress("LeakingThis")
abstract class BroadcastReceiverLiveData<T>(
    context: Context,
    action: String,
    private val initializer: (() -> T)?
) : LiveData<T>() {

    private val intentFilter: IntentFilter = IntentFilter(action)

    private val context: Context = context.applicationContext

    private val broadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            // Null intents are ignored, and extractValue gets the application context.
            intent?.also { value = extractValue(this@BroadcastReceiverLiveData.context, it) }
        }
    }

    override fun onActive() {
        context.registerReceiver(broadcastReceiver, intentFilter)

        initializer?.also { value = it() }
    }

    override fun onInactive() {
        context.unregisterReceiver(broadcastReceiver)
    }

    abstract fun extractValue(context: Context, intent: Intent): T
}
