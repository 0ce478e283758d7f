/*
 * Loads the ids of face-detected media, newest first, on a background coroutine and publishes them
 * as MediaIds. Storage and face observers call loadData, which is also called from onActive, and
 * it registers both observers before each query. A change that arrives while a load is running
 * only sets reloadPending, and the completion handler then starts one more load. Loads are spaced
 * at least RELOAD_DELAY ms after the last load that returned ids. A filter that needs face
 * rectangles is applied row by row in readFaceIds.
 */
package com.norvenia.photolab.livedata

import android.app.Application
import android.database.Cursor
import android.os.SystemClock
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.norvenia.photolab.db.FacesSource
import com.norvenia.photolab.models.FaceFilter
import com.norvenia.photolab.models.MediaIds
import com.norvenia.photolab.observers.DeliverSelfContentObserver
import com.norvenia.photolab.observers.FacesObserverWrapper
import com.norvenia.photolab.observers.StorageObserverWrapper
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.viewmodel.PhotoChooserViewModel
import com.norvenia.stickers.utils.UtilsCommon
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Publishes ids of face-detected media, newest first, optionally narrowed by the FaceFilter parsed
 * from filter; reloads on storage or face changes while it has active observers.
 */
class FacesLiveData(
    private val viewModel: PhotoChooserViewModel,
    private val context: Application,
    val filter: String?
) : LiveData<MediaIds>() {
    private val faceFilter: FaceFilter? = FaceFilter.parse(filter)
    private val storageObserver = StorageObserverWrapper(false) { loadData() }
    private val facesObserver = FacesObserverWrapper(object : DeliverSelfContentObserver() {
        override fun onChange(selfChange: Boolean) {
            loadData()
        }
    })
    /**
     * Uptime of the last load that returned ids. It starts at 0, so the first diff is the whole
     * uptime and the first load is normally not delayed.
     */
    private val lastLoadTime = AtomicLong(0L)
    /**
     * Set when loadData is called while a load is running, and cleared by the completion handler,
     * so many changes in a row lead to only one extra load.
     */
    private val reloadPending = AtomicBoolean()
    private var loadJob: Job? = null

    override fun onActive() {
        loadData()
    }

    /**
     * Observers are dropped here, and loadData returns early while nothing observes, so no loads
     * run while inactive.
     */
    override fun onInactive() {
        storageObserver.unregister(context)
        facesObserver.unregister(context)
    }

    /**
     * loadJob and reloadPending are checked and set under this lock, which the completion handler
     * also takes.
     */
    @Synchronized
    private fun loadData() {
        if (!hasActiveObservers()) return
        // When register reports false, nothing is loaded and the face observer is not registered.
        if (!storageObserver.register(context)) {
            return
        }
        loadJob?.takeIf { it.isActive }?.let {
            reloadPending.set(true)
            return
        }
        facesObserver.register(context)
        val job = viewModel.viewModelScope.launch(Dispatchers.Default) {
            // For example, a last load at 10000 and now 11200 give diff 1200 and d 1800, so the
            // query waits 1800 ms.
            val diff = SystemClock.uptimeMillis() - lastLoadTime.get()
            val d = RELOAD_DELAY - diff
            if (d > 0) {
                delay(d)
            }
            val source = FacesSource.getInstance(context)
            val db = source.db.readableDatabase
            // With a count selection "x" the clause becomes "face_detection == 1 and x"; a null or
            // empty selection leaves only "face_detection == 1".
            val countSelection = faceFilter?.countSqlSelection("face_count")
            val where =
                "face_detection == 1" + if (!TextUtils.isEmpty(countSelection)) " and $countSelection" else ""
            val cursor = db.query(
                "face",
                if (faceFilter?.needFacesRect == true) {
                    arrayOf("_id", "face_rect")
                } else {
                    arrayOf("_id")
                },
                where,
                null,
                null,
                null,
                "COALESCE(datetaken,date_modified*1000) DESC"
            )

            cursor.setNotificationUri(
                source.appContext.contentResolver,
                FacesSource.contentUri
            )
            try {
                val ids = readFaceIds(cursor)
                postValue(MediaIds(ids))
                if (ids.isNotEmpty()) {
                    // An empty result does not move lastLoadTime, so the next load is not held
                    // back.
                    lastLoadTime.set(SystemClock.uptimeMillis())
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                AnalyticsUtils.recordCrash(context, null, t)
                // On failure an empty MediaIds is still posted, so observers get a value.
                postValue(MediaIds())
            } finally {
                UtilsCommon.closeSilently(cursor)
            }
        }
        // The same lock is taken as in loadData, so loadJob is already assigned when this runs,
        // and the job has finished, so a pending reload launches a new job.
        job.invokeOnCompletion {
            synchronized(this@FacesLiveData) {
                if (reloadPending.getAndSet(false)) {
                    loadData()
                }
            }
        }
        loadJob = job
    }

    private fun readFaceIds(c: Cursor?): LongArray {
        val count = c?.count ?: 0
        // A null or empty cursor gives an empty array.
        if (count <= 0 || !c!!.moveToFirst()) return longArrayOf()
        // These indexes follow the column order of the projection in loadData.
        val idIndex = 0
        val rectIndex = 1
        val filter = faceFilter

        if (filter?.needFacesRect == true) {
            val ids = ArrayList<Long>(count)
            // For large lists with no value yet, post a first batch early
            var partialDelivery = count >= PARTIAL_DELIVERY_MIN_COUNT && value == null
            while (true) {
                val facesRect = UtilsCommon.parseRects(c.getString(rectIndex))
                val ok = filter.checkFacesRect(facesRect)
                if (ok) {
                    ids.add(c.getLong(idIndex))
                }

                // For example, with 800 rows and no value yet, the first 50 accepted ids are
                // posted once with the flag set to true, and the full array is still returned at
                // the end.
                if (partialDelivery && ids.size >= PARTIAL_BATCH_SIZE) {
                    postValue(MediaIds(ids.toLongArray(), true))
                    partialDelivery = false
                }

                if (!c.moveToNext()) break
            }
            return ids.toLongArray()
        } else {
            // With no rect check every row is kept, so the array is sized to the row count and i <
            // count keeps writes within it.
            val ids = LongArray(count)
            var i = 0
            do {
                ids[i++] = c.getLong(idIndex)
            } while (c.moveToNext() && i < count)
            return ids
        }
    }

    companion object {
        /**
         * Milliseconds, since it is compared with uptimeMillis differences.
         */
        const val RELOAD_DELAY = 3000
        const val PARTIAL_DELIVERY_MIN_COUNT = 500
        const val PARTIAL_BATCH_SIZE = 50

        private val TAG: String = UtilsCommon.getTag("FacesLiveData")
    }
}
