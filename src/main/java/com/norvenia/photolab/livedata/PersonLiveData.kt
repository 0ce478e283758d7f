/*
 * Loads face embeddings from the face database, groups them into persons and publishes that list
 * while it has active observers. onActive calls loadData, which registers both observers and
 * launches one coroutine at a time in the view model's scope. On the first load, that coroutine
 * posts the list cached in shared preferences. It then waits out the minimum interval, queries the
 * face table and runs parseData, which decodes the embeddings, clusters them and puts the "all"
 * person first. The result is posted and cached. The fields job, reloadPending, inCount and
 * lastLoadTime hold the state that lets repeated calls merge into one reload and lets an unchanged
 * row count skip clustering.
 */
package com.norvenia.photolab.livedata

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.reflect.TypeToken
import com.norvenia.analytics.vmanalytics.EventParams
import com.norvenia.photolab.db.ColumnIndex
import com.norvenia.photolab.db.FacesSource
import com.norvenia.photolab.models.Person
import com.norvenia.photolab.models.gson.Helper
import com.norvenia.photolab.observers.DeliverSelfContentObserver
import com.norvenia.photolab.observers.FacesObserverWrapper
import com.norvenia.photolab.observers.StorageObserverWrapper
import com.norvenia.photolab.sync.SyncConfigService
import com.norvenia.photolab.utils.analytics.AnalyticsUtils
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper
import com.norvenia.photolab.utils.face.FaceFinderState
import com.norvenia.photolab.utils.face.cluster.FaceNetEmbedding
import com.norvenia.photolab.utils.face.cluster.FaceNetHelper
import com.norvenia.photolab.viewmodel.PhotoChooserViewModel
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.math.max

class PersonLiveData(private val viewModel: PhotoChooserViewModel) : LiveData<List<Person>>() {

    /**
     * The load now running. loadData checks whether it is active so that only one load runs at a
     * time.
     */
    private var job: Job? = null
    private val context = viewModel.getApplication<Application>().applicationContext

    /**
     * Its callback calls loadData. If register fails, loadData posts an empty list instead of
     * querying.
     */
    private val storageObserver = StorageObserverWrapper(false) { loadData() }
    private val facesObserver = FacesObserverWrapper(FacesChangeObserver())
    /**
     * Uptime when the last load ended. The next load waits until 5000 ms have passed since then:
     * with 2000 ms elapsed, it delays 3000 ms.
     */
    private val lastLoadTime = AtomicLong(0L)
    /**
     * Set when loadData is called while a job runs. The completion handler clears it and calls
     * loadData once, so any number of calls made during a job lead to a single reload.
     */
    private val reloadPending = AtomicBoolean()

    private val testMode = SyncConfigService.ConfigType.TEST == SyncConfigService.getConfigType(context)
    private val useOldPreviewOrder = AtomicBoolean(false)
    /**
     * Cursor row count of the last successful clustering. A load with the same count skips
     * parsing, and -1 forces the next load to cluster again.
     */
    private var inCount = -1

    private val clusterThreshold = 80.0f

    /**
     * Reads every row into a 128-float embedding keyed by face id, then clusters them. It returns
     * an empty list or Person.STUBS_LIST early, or the clusters with the "all" person at index 0.
     */
    private suspend fun parseData(cursor: Cursor): List<Person> {
        val inputCount = cursor.count
        if (inputCount < Person.MIN_COUNT_FOR_CLUSTERING || !cursor.moveToFirst()) return emptyList()
        // While the face finder is still running and there are few rows, it returns the shared
        // stub list. loadData recognises this list by identity and does not cache it.
        if (inputCount < Person.MIN_COUNT_RUNNING) {
            val stateView = FaceFinderState.getInstance().liveStateView
            val state = stateView.value
            if (state != null && state.running) {
                return Person.STUBS_LIST
            }
        }
        val embeddings =
            LinkedHashMap<Long, FaceNetEmbedding>(inputCount)
        val sourceIndexes = HashMap<Long, Int>(inputCount)
        val testIndex = if (testMode) ColumnIndex.FaceNetTest(cursor) else ColumnIndex.FaceNet(cursor)
        val offFaceIds = ArrayList<Long>()
        val offFaceInfo = ArrayList<String>()
        // One buffer is reused for every row: 512 bytes hold 128 floats of 4 bytes each, read in
        // the buffer's default big-endian order.
        val allocate = ByteBuffer.allocate(512)
        var n = 0
        do {
            val id: Long = cursor.getLong(testIndex.idIndex)
            val blobIndex = testIndex.facenetBlobIndex

            val blob: ByteArray? = if (cursor.isNull(blobIndex)) {
                null
            } else {
                cursor.getBlob(blobIndex)
            }

            val faceRectF = cursor.getString(testIndex.faceRectIndex)
            // In test mode, rows without an embedding are gathered into a test person, each with a
            // short label such as its largest face side or its face count.
            if (testMode && (null == blob || blob.isEmpty())) {
                offFaceIds.add(id)
                val faceCount = cursor.getInt((testIndex as ColumnIndex.FaceNetTest).faceCountIndex)
                if (faceCount == 1) {
                    val rectF = UtilsCommon.parseRectFs(faceRectF)?.firstOrNull()
                    val maxSize = rectF?.let { max(it.width(), it.height()) }
                    // A largest side of 0.35 gives "35%".
                    val infoString = if (null != maxSize) "${(maxSize * 100).toInt()}%" else "UNKNOWN"
                    offFaceInfo.add(infoString)
                } else {
                    offFaceInfo.add("$faceCount FACES")
                }
            } else {
                // Outside test mode, the query keeps only rows with a blob longer than 1 byte. A
                // length other than 512 throws, and loadData catches this and posts an empty list.
                if (blob!!.size != 512) {
                    throw RuntimeException("Illegal length")
                }
                // Rewinding before put writes from index 0, and rewinding after it lets the 128
                // reads start at the first float.
                allocate.rewind()
                allocate.put(blob)
                allocate.rewind()
                val embedding = FloatArray(128)
                for (i in 0..127)
                    embedding[i] = allocate.float

                // A missing or unparsable rect falls back to the full unit rect.
                val faceRect = UtilsCommon.parseRectFs(faceRectF)?.firstOrNull() ?: RectF(0.0f, 0.0f, 1.0f, 1.0f)
                val faceEmbedding = FaceNetEmbedding(
                    id, faceRect, embedding
                )

                embeddings[id] = faceEmbedding
                // Records the cursor position of each face, newest first by the query's sort
                // order. The comparator passed to clusteringChineseWhisper orders faces by it.
                sourceIndexes[id] = n
                n++
            }
        } while (cursor.moveToNext() && embeddings.size < MAX_FACE_COUNT)

        coroutineContext.ensureActive()

        // Preview ids of the list now shown, passed to clustering along with an optional ordering.
        val oldPersonOrder = value?.map { it.previewId }

        coroutineContext.ensureActive()
        val faceNetEmbeddings = FaceNetHelper.clusteringChineseWhisper(
            embeddings,
            clusterThreshold,
            compareBy<Long> { sourceIndexes[it] },
            oldPersonOrder,
            { -> if (useOldPreviewOrder.get() && null != oldPersonOrder && oldPersonOrder.size >= 2) compareBy<Person> { oldPersonOrder.indexOf(it.previewId) } else null },
            5000
        )

        coroutineContext.ensureActive()

        // The test person goes to index 0, and inserting "all" below moves it to index 1.
        if (testMode && !UtilsCommon.isEmpty(offFaceIds)) {
            faceNetEmbeddings.add(
                0, Person(
                    Person.TEST_PERSON_ID, RectF(), offFaceIds.toList(), testInfoArray = offFaceInfo.toTypedArray()
                )
            )
        }

        // Counts every detected face for the "all" person, including faces that have no embedding,
        // which the main query excludes outside test mode.
        val faceCount = FacesSource.getInstance(context).db.readableDatabase.query(
            "face",
            arrayOf("COUNT(*)"),
            "face_detection == 1",
            null,
            null,
            null,
            null
        )?.use {
            if (it.moveToFirst()) it.getInt(0) else 0
        } ?: 0

        faceNetEmbeddings.add(0, Person.createAll(faceCount))

        return faceNetEmbeddings
    }

    override fun onActive() {
        loadData()
    }

    /**
     * Only the observers are removed. A running job is not cancelled, but later loadData calls
     * return at once until an observer is active again.
     */
    override fun onInactive() {
        storageObserver.unregister(context)
        facesObserver.unregister(context)
    }

    /**
     * Synchronized so that checking the job and launching a new one happen as one step when called
     * from observer callbacks and from the completion handler.
     */
    @Synchronized
    fun loadData() {
        if (!hasActiveObservers()) return
        // skip full logic if job is active. Invoke again after complete
        if (job?.isActive == true) {
            reloadPending.set(true)
            return
        }

        if (!storageObserver.register(context)) {
            postValue(emptyList())
            return
        }

        facesObserver.register(context)

        job = viewModel.viewModelScope.launch(Dispatchers.Default) {
            // With no value yet, the cached list is posted first. If restoring fails or finds
            // nothing, an empty list is posted so observers still get a value.
            if (value == null) {
                var result = false
                try {
                    result = restoreCache()
                } catch (error: Throwable) {
                    error.printStackTrace()
                }
                if (!result) {
                    postValue(emptyList())
                }
            }
            val loadTimeout = MIN_UPDATE_INTERVAL_MS - (SystemClock.uptimeMillis() - lastLoadTime.get())
            if (loadTimeout > 0) {
                delay(loadTimeout)
            }
            var error: Throwable? = null
            val start = SystemClock.uptimeMillis()
            // Newest faces come first, by datetaken or, when that is null, by date_modified scaled
            // by 1000. The embedding order in parseData depends on this sort.
            val cursor = FacesSource.getInstance(context).db.readableDatabase.query(
                "face",
                if (testMode) arrayOf(
                    "_id",
                    "facenet_blob",
                    "face_rect",
                    "face_count"
                ) else arrayOf(
                    "_id",
                    "facenet_blob",
                    "face_rect"
                ),
                if (testMode) "face_detection == 1" else "LENGTH(facenet_blob) > 1",
                null,
                null,
                null,
                "COALESCE(datetaken,date_modified*1000) DESC"
            )
            // Ties the cursor to the faces content URI so that changes there are signalled through
            // it.
            cursor.setNotificationUri(
                FacesSource.getInstance(context).appContext.contentResolver,
                FacesSource.contentUri
            )
            try {
                ensureActive()

                val inCount = cursor.count

                // If the row count matches the last clustering, nothing is posted or cached.
                if (inCount != this@PersonLiveData.inCount) {
                    FaceFinderState.getInstance().update(clustering = true)

                    val result = parseData(cursor)

                    val paintComplete = SystemClock.uptimeMillis() - start
                    postValue(result)

                    val manager = AnalyticsWrapper.getManager(context)
                    val builder = EventParams.builder()
                    builder.putInt(inCount, "inputCount")
                    builder.putInt(result.size, "clusterCount")
                    builder.putLong(paintComplete, "time")
                    manager.sendEvent("face_clustering", builder.build(), false)

                    // An identity check: the stub list neither updates inCount nor replaces the
                    // cache, so the next load clusters again.
                    if (result !== Person.STUBS_LIST) { // cluster was success
                        this@PersonLiveData.inCount = inCount
                        // The result is cached as JSON together with the row count it came from,
                        // which restoreCache reads back.
                        context.getSharedPreferences(TAG, Context.MODE_PRIVATE).edit()
                            .putString("cache", Helper.getGson().toJson(result))
                            .putInt("in_count", inCount).commit()
                    }
                }
            } catch (err: Throwable) {
                error = err
                Log.w(TAG, "error", err)
                AnalyticsUtils.reportException(context, null, err)
            } finally {
                FaceFinderState.getInstance().update(clustering = false)
                UtilsCommon.closeSilently(cursor)
                lastLoadTime.set(SystemClock.uptimeMillis())
            }

            if (null != error) {
                postValue(emptyList())
            }
        }
        // Runs however the job ends, including cancellation, and starts the reload that was
        // deferred, if any.
        job?.invokeOnCompletion {
            if (reloadPending.getAndSet(false)) {
                loadData()
            }
        }
    }

    /**
     * Returns false only when nothing is cached. Parse errors propagate to the caller, which logs
     * them and posts an empty list.
     */
    private fun restoreCache(): Boolean {
        val prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
        val str: String? = prefs.getString("cache", null)
        if (str.isNullOrEmpty()) {
            return false
        }
        val faceNetEmbeddings = Helper.getGson().fromJson<ArrayList<Person>>(
            str,
            object : TypeToken<ArrayList<Person>>() {}.type
        )

        // Rebuilds each person whose best preview differs from its current preview, so the cached
        // list shows the best preview.
        faceNetEmbeddings?.forEachIndexed { position, person ->
            if (person.bestPreviewId != null && person.bestPreviewFaceRectF != null) {
                val previewId = person.previewId
                val bestPreviewId = person.bestPreviewId
                if (bestPreviewId == null || previewId != bestPreviewId) {
                    faceNetEmbeddings[position] = Person(
                        person.bestPreviewId, person.bestPreviewFaceRectF, person.list,
                        testInfoArray = person.testInfoArray
                    )
                }
            }
        }
        faceNetEmbeddings?.sort()
        // Restores the count so that an unchanged database skips clustering on the next load.
        inCount = prefs.getInt("in_count", 0)

        postValue(faceNetEmbeddings)
        return true
    }

    internal inner class FacesChangeObserver : DeliverSelfContentObserver() {
        override fun onChange(someSelfUpdate: Boolean) {
            // Clears inCount before loading so that a change in faces reclusters even when the row
            // count stays the same.
            inCount = -1
            loadData()
        }
    }

    companion object {
        private val TAG = UtilsCommon.getTag("PersonLiveData")
        private const val MIN_UPDATE_INTERVAL_MS = 5_000
        private const val MAX_FACE_COUNT = 50_000
    }
}
