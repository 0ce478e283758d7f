/*
 * Keeps the watched pack ids both in memory and in shared preferences, and runs one background
 * polling coroutine over them. Every change to the set and to job happens under the instance's
 * lock. The poll loop holds the lock only while it copies the set, so its network calls run
 * without it. checkPack records an id and starts the loop when none is active. cancelCheck stops
 * the loop once the set empties, and the loop also ends by itself when it finds the set empty.
 */
package com.norvenia.photolab.utils.web

import android.content.Context
import android.content.Intent
import android.util.Log
import com.norvenia.photolab.activities.CheckPackAlertActivity
import com.norvenia.photolab.client.PhotoPackClient
import com.norvenia.photolab.inapp.UserIdsSource
import com.norvenia.photolab.models.config.Settings
import com.norvenia.photolab.utils.KtUtils
import com.norvenia.photolab.utils.singleton.SingletonHolder1
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Watches the paid photo packs that web pages asked about (checkPhotoPack, cancelCheck). Every
 * pack_ready check period it asks the photo pack service whether they are ready; a ready pack is
 * no longer watched and, after the pack_ready show delay, CheckPackAlertActivity offers to open
 * it. Nothing is watched without a valid pack_ready config. The watched packs survive restarts.
 */
class PhotoPackChecker private constructor(context: Context) {

    /**
     * Only the application context is kept, since this singleton outlives whatever Context built
     * it.
     */
    private val appContext: Context = context.applicationContext
    private val prefs = appContext.getSharedPreferences("photo_pack_checker", Context.MODE_PRIVATE)
    /**
     * The set read from preferences is copied, because a string set returned by SharedPreferences
     * must not be modified.
     */
    private val packs = LinkedHashSet<String>(prefs.getStringSet(KEY_PACKS, null) ?: emptySet())
    private var job: Job? = null

    init {
        startChecking()
    }

    @Synchronized
    fun checkPack(packId: String) {
        // A duplicate id is not saved again, but startChecking still runs. A repeated request can
        // therefore restart a loop that had stopped.
        if (packs.add(packId)) {
            save()
        }
        startChecking()
    }

    @Synchronized
    fun cancelCheck(packId: String) {
        if (packs.remove(packId)) {
            save()
        }
        // Removing one of several ids leaves the loop running; it just drops that id from its next
        // copy.
        if (packs.isEmpty()) {
            job?.cancel()
            job = null
        }
    }

    private fun save() {
        // A new HashSet is written because apply() stores asynchronously while packs keeps
        // changing.
        prefs.edit().putStringSet(KEY_PACKS, HashSet(packs)).apply()
    }

    @Synchronized
    private fun startChecking() {
        if (packs.isEmpty() || job?.isActive == true) {
            return
        }
        // Without a pack_ready config no loop starts, and the ids stay saved for a later call.
        val packReady = Settings.getPackReady(appContext) ?: return
        // A missing, zero or negative period falls back to the default. For example, 0 gives
        // 30_000 ms between rounds.
        val period = packReady.getCheckPeriodMs()?.takeIf { it > 0 } ?: DEFAULT_CHECK_PERIOD_MS
        job = GlobalScope.launch(Dispatchers.IO) {
            while (true) {
                val ids = synchronized(this@PhotoPackChecker) {
                    if (packs.isEmpty()) {
                        // Clearing job inside the lock lets the next startChecking launch a fresh
                        // loop.
                        job = null
                        return@launch
                    }
                    packs.toList()
                }
                for (id in ids) {
                    if (isReady(id)) {
                        // onReady waits out its show delay inside this loop, so later ids in the
                        // round are checked only after that.
                        onReady(id, packReady)
                    }
                }
                delay(period)
            }
        }
    }

    /**
     * Any failure counts as not ready, so the id stays watched and is tried again next round.
     */
    private fun isReady(packId: String): Boolean = try {
        val purchases = UserIdsSource.getInstance(appContext).purchasesData
        val response = PhotoPackClient.getInstance(appContext).api
            .checkPack(PhotoPackClient.CheckRequest(packId, purchases))
            .execute()
        response.isSuccessful && response.body()?.ready == true
    } catch (e: Throwable) {
        Log.w(TAG, "Photo pack $packId check failed", e)
        false
    }

    private suspend fun onReady(packId: String, packReady: Settings.PackReady) {
        synchronized(this) {
            // The id may have been cancelled during the network call. In that case no alert is
            // shown.
            if (!packs.remove(packId)) {
                return
            }
            save()
        }
        delay(packReady.getShowDelayMs() ?: 0L)
        withContext(Dispatchers.Main) {
            val intent = Intent(appContext, CheckPackAlertActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            appContext.startActivity(intent)
        }
    }

    companion object : SingletonHolder1<PhotoPackChecker, Context>(::PhotoPackChecker) {
        private val TAG = KtUtils.tagOf(PhotoPackChecker::class)
        private const val KEY_PACKS = "packs"
        private const val DEFAULT_CHECK_PERIOD_MS = 30_000L
    }
}
