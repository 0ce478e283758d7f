package com.norvenia.photolab.sync

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.norvenia.photolab.utils.singleton.SingletonHolder
import com.norvenia.photolab.events.ConfigLoadingEndEvent
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * Runs the config download of SyncConfigService in the background, one job at a time.
 */
class SyncConfigJobLauncher private constructor() {

    /** The last started download; active while it runs. */
    @Volatile
    var job: Job? = null
        private set

    /**
     * Starts SyncConfigService.fetchConfig unless a download is already running. source names the
     * caller in the log.
     */
    @Synchronized
    fun internalLaunchJob(context: Context, source: String?) {
        if (job?.isActive == true) {
            return
        }
        val appContext = context.applicationContext
        // Taken before the job starts, so the analytics time includes the wait for a thread.
        val startTimeUptime = SystemClock.uptimeMillis()
        Log.i(TAG, "Config update requested by $source")
        job = GlobalScope.launch(Dispatchers.IO + CoroutineName("VM-SyncConfig")) {
            val result = SyncConfigService.fetchConfig(appContext, startTimeUptime)
            EventBus.getDefault().post(ConfigLoadingEndEvent(result?.second == true))
        }
    }

    companion object {
        private val TAG = UtilsCommon.getTag("SyncConfigJobLauncher")

        @JvmField
        val instanceHolder = SingletonHolder(::SyncConfigJobLauncher)
    }
}
