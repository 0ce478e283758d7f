/*
 * Reports memory pressure to analytics. It is registered as a ComponentCallbacks2 and sends one
 * on_system_low_memory event per low-memory callback or critical trim. Each event carries the trim
 * flag, the current low-memory state, the low-RAM device state and the total RAM.
 */
package com.norvenia.photolab.utils

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration

import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.stickers.utils.UtilsCommon

class LowMemoryListener(val context: Context) : ComponentCallbacks2 {

    companion object {
        val TAG = KtUtils.tagOf(LowMemoryListener::class)
    }

    fun reportLowMemory(trimMemory: Boolean) {
        val manager = AnalyticsWrapper.getManager(context)
        val ep = EventParams.newBuilder()

        ep.putString("is_trim", if (trimMemory) "1" else "0")
        val lowMemoryState = if (UtilsCommon.isLowMemory(context, false)) "1" else "0"

        ep.putString("isLowMemory", lowMemoryState)
        ep.putBoolean("isBlacklisted", UtilsCommon.isLowRamDevice(context, false))
        // Divides by 1024 twice, so 4294967296 becomes 4096.
        val totalRamMB = UtilsCommon.getTotalRam(context) / 1024L / 1024L
        ep.putLong(totalRamMB, "totalRamMB")

        manager.sendEvent("on_system_low_memory", ep.build(), false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {

    }

    override fun onLowMemory() {
        reportLowMemory(false)
    }

    override fun onTrimMemory(level: Int) {
        // Lower trim levels are ignored; only the critical running level is reported, with is_trim
        // set to 1.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            reportLowMemory(true)
        }
    }
}
