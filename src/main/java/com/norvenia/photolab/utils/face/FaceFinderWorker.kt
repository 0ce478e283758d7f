/*
 * Scans the device's image store for faces as a WorkManager job and caches, per image, the
 * detector result and a 128-float face embedding in FacesSource. doWork loads the cache, queries
 * MediaStore and feeds each row into a flow. Cached rows are reused, and may only get a missing
 * embedding. New rows are decoded by decodeBitmap, run through FaceFinder concurrently via
 * flatMapMerge, then given an embedding by computeFaceNetBlob in collect before insertion. The
 * detector and FaceNet model are created lazily under a lock on the worker class, progress goes to
 * FaceFinderState throughout, and release closes both after every run.
 */
package com.norvenia.photolab.utils.face

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.graphics.Bitmap
import android.os.BatteryManager
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.FutureTarget
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.norvenia.photolab.db.FacesSource
import com.norvenia.photolab.services.FaceFinderService
import com.norvenia.photolab.utils.PermissionHelper
import com.norvenia.photolab.utils.Utils
import com.norvenia.photolab.utils.analytics.AnalyticsEvent
import com.norvenia.photolab.utils.face.cluster.FaceNetHelper
import com.norvenia.photolab.utils.face.cluster.FaceNetModel
import com.norvenia.stickers.utils.GlideUtils
import com.norvenia.stickers.utils.UtilsCommon
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map

class FaceFinderWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    companion object {
        private val TAG = UtilsCommon.getTag("FaceFinderWorker")

        @JvmField
        val WORK_TAG: String = TAG

        /**
         * Adds an AND clause that drops images of one folder. On Android Q and later it compares
         * relative_path with exactly "Pictures/<name>/", so images in deeper subfolders still
         * pass. Earlier versions compare bucket_display_name with the bare name. SQLite's IS NOT
         * treats NULL as a value, so rows with a null column are kept.
         */
        fun StringBuilder.appendFolderExclusion(folderName: String) {
            append(" AND ")
            if (UtilsCommon.isAndroidQOrHigher()) {
                append("relative_path").append(" IS NOT 'Pictures/")
                    .append(folderName).append("/'")
            } else {
                append("bucket_display_name").append(" IS NOT '")
                    .append(folderName).append("'")
            }
        }

        /**
         * Decodes image id into a bitmap of about edge by edge pixels, bypassing Glide's memory
         * and disk caches and preferring RGB_565. On failure it logs and leaves data.bitmap
         * untouched. decodeTime is recorded only on success, while data.time grows either way. The
         * future is returned so the caller can clear the Glide target.
         */
        private suspend fun decodeBitmap(
            worker: FaceFinderWorker, edge: Int,
            data: ProcessData, glide: RequestManager, info: FaceFinderService.LogInfo
        ): FutureTarget<Bitmap>? {
            val uri = ContentUris.withAppendedId(UtilsCommon.getImagesContentUri(), data.id)
            var future: FutureTarget<Bitmap>? = null
            val startTime = SystemClock.uptimeMillis()
            @Suppress("USELESS_CAST")
            val requestBuilder = GlideUtils.createBitmapRequest(glide, uri)
                .skipMemoryCache(true as Boolean)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .format(DecodeFormat.PREFER_RGB_565)
                .transform(DetectorFit())
            try {
                val startTimeRead = SystemClock.uptimeMillis()
                // The future is assigned before get(), so it is returned to the caller even when
                // get() throws.
                future = requestBuilder.submit(edge, edge)
                // get() blocks until Glide finishes, so it runs on the IO dispatcher rather than
                // on the worker's dispatcher.
                val bitmap = withContext(Dispatchers.IO) {
                    future.get()
                }
                info.decodeTime.add(SystemClock.uptimeMillis() - startTimeRead)
                data.bitmap = bitmap
            } catch (e: Throwable) {
                Log.e(TAG, "id ${worker.id}", e)
            }
            data.time += SystemClock.uptimeMillis() - startTime
            return future
        }

        /**
         * Returns whether the FaceNet model can be used now. The first caller creates the model,
         * starts the asynchronous file load under the class lock, and waits up to 5 seconds. Every
         * call then tries initSync once the task has succeeded. A load that is still running or
         * has failed makes this return false, and a later call checks again. On devices without
         * FaceNet support it always returns false.
         */
        private fun initFaceNetModel(worker: FaceFinderWorker): Boolean {
            if (UtilsCommon.isFaceNetSupported()) {
                if (!worker.modelInitStarted) {
                    var initAsyncTask: Task<File>? = null
                    synchronized(FaceFinderWorker::class.java) {
                        if (!worker.modelInitStarted) {
                            worker.faceNetModel =
                                FaceNetModel(worker.applicationContext, FaceNetHelper.modelInfo)
                            initAsyncTask =
                                FaceNetHelper.loadFaceNetModel(worker.applicationContext)
                            Log.i("FaceNetModel", "initAsync")
                            worker.modelInitTask = initAsyncTask
                            worker.modelInitStarted = true
                        }
                    }
                    // wait a little for the model loading started here
                    initAsyncTask?.let {
                        try {
                            // A timeout or load error is swallowed here, so a slow load only makes
                            // this call return false.
                            Tasks.await(it, 5, TimeUnit.SECONDS)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }
                if (!worker.modelReady) {
                    synchronized(FaceFinderWorker::class.java) {
                        val task = worker.modelInitTask
                        // isSuccessful stays false while the task runs, so readiness is reached on
                        // whichever later call first sees the finished task.
                        if (!worker.modelReady && task != null && task.isSuccessful) {
                            worker.faceNetModel!!.initSync(task.result)
                            worker.modelReady = true
                        }
                    }
                }
            }
            return worker.modelReady
        }

        /**
         * Turns a face crop into 512 bytes: 128 floats written through a big-endian ByteBuffer. It
         * returns an empty array when the bitmap or model is missing, or when the worker is
         * stopped. An embedding of any other length throws, and both callers catch that.
         */
        private fun computeFaceNetBlob(worker: FaceFinderWorker, bitmap: Bitmap?): ByteArray {
            var result = ByteArray(0)
            val faceNetModel = worker.faceNetModel
            if (bitmap == null || faceNetModel == null || worker.isStopped) {
                return result
            }
            val newImage =
                if (bitmap.config != Bitmap.Config.ARGB_8888) {
                    bitmap.copy(Bitmap.Config.ARGB_8888, false)
                } else {
                    bitmap
                }
            // Both the upstream flow and collect call this, and flatMapMerge collects upstream in
            // a separate coroutine, so the model is locked.
            synchronized(faceNetModel) {
                val embedding = faceNetModel.computeEmbedding(newImage!!)
                if (embedding.size != 128) {
                    throw RuntimeException("Illegal length")
                }
                result = ByteArray(embedding.size * 4).also {
                    ByteBuffer.wrap(it).asFloatBuffer().put(embedding)
                }
            }
            // Only the ARGB_8888 copy made here is recycled; the caller's bitmap is left alone.
            if (newImage != bitmap) {
                newImage.recycle()
            }
            return result
        }
    }

    /**
     * Volatile so the double-checked creation in faceFinderCreated sees the flag set by another
     * thread.
     */
    @Volatile
    private var faceFinderCreated = false
    private var faceFinder: FaceFinder? = null

    /**
     * Passed to every detect call and to the LogInfo report.
     */
    private val engine = FaceFinderService.getEngine(context)

    /**
     * Zero means the battery has not yet been read in this run.
     */
    private var lastBatteryCheck: Long = 0
    private var charging: Boolean = false
    /**
     * Set once the model load has been started, so only one load is begun per worker.
     */
    private var modelInitStarted = false
    @Volatile
    private var modelReady = false
    private var faceNetModel: FaceNetModel? = null
    private var modelInitTask: Task<File>? = null

    /**
     * Carries one MediaStore row through the stages. decodeBitmap sets bitmap and collect clears
     * it, the detector stage sets detectorResult, and time sums decode and detect milliseconds.
     */
    data class ProcessData(
        val id: Long,
        val dateModified: Long,
        val originalWidth: Int,
        val originalHeight: Int,
        val dateTakenOriginal: Long?,
        val dateTaken: Long,
        val faceImage: FacesSource.FaceImage?,
        var bitmap: Bitmap? = null,
        var detectorResult: Detector.Result? = null,
        var time: Long = 0
    )

    @SuppressLint("CommitPrefEdits", "ApplySharedPref")
    override suspend fun doWork(): Result {
        val context = applicationContext
        val params = inputData
        /**
         * A missing value is read as -1 and replaced by 3000. An explicit -1 also yields 3000.
         */
        val faceLimitFound =
            params.getInt("limit_faced_count", -1)
        val limitFacedCount =
            if (faceLimitFound == -1) 3000 else faceLimitFound

        val totalCount = AtomicInteger()
        val readyCount = AtomicInteger()
        val readyPersonCount = AtomicInteger()

        /**
         * Without image permission the job reports success, so WorkManager does not schedule a
         * retry.
         */
        if (!PermissionHelper.hasImagePermission(context)) {
            return Result.success()
        }

        if (isStopped) {
            return Result.failure()
        }

        val skipped = AtomicInteger()
        val skippedFaceNetNotReady = AtomicInteger()
        val verifiedFacedImageCount = AtomicInteger()
        var cursor: Cursor? = null

        try {
            val report = FaceFinderService.LogInfo(engine)
            val facesSource = FacesSource.getInstance(context)
            val preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE)
            // Any stored version other than 9, including none, clears every cached face before the
            // scan. commit writes the new value synchronously.
            if (preferences.getInt("version", -1) != 9) {
                FacesSource.getInstance(context).deleteAll()

                preferences.edit().putInt("version", 9).commit()
            }

            val startTime = SystemClock.uptimeMillis()
            try {
                val currentState = FaceFinderState.getInstance().liveStateView.value
                // a finished state is kept, anything else starts over
                if (currentState == null || !(currentState.ready > 0 && currentState.ready >= currentState.total)) {
                    FaceFinderState.getInstance().update(running = true)
                }

                // Cached entries are keyed by image id and removed as rows match. Whatever remains
                // after a full scan belongs to images no longer returned by the query, and is
                // deleted after the scan.
                val cachedImages = facesSource.loadAllFaces()
                val images = cachedImages.images
                val maxDateImagesCache = cachedImages.maxDate

                val faceCachesCount = images.size()

                // Excludes GIFs and four named folders.
                val query = StringBuilder("mime_type != 'image/gif'")
                query.appendFolderExclusion("PhotoLab")
                query.appendFolderExclusion("ToonMe")
                query.appendFolderExclusion("NewProfilePic")
                query.appendFolderExclusion("ToonCoin")
                val where = query.toString()

                val cr = context.contentResolver
                // Column order here fixes the indices read later: 0 id, 1 datetaken, 2
                // date_modified, 3 width, 4 height.
                cursor = Utils.queryMedia(
                    cr,
                    UtilsCommon.getImagesContentUri(),
                    arrayOf(
                        "_id",
                        "datetaken",
                        "date_modified",
                        "width",
                        "height"
                    ),
                    where,
                    1000000
                )

                // An empty result still ends in the finally block, which closes the cursor and
                // publishes a final state.
                if (cursor == null || !cursor.moveToFirst()) {
                    return Result.success()
                }

                val imageCursor: Cursor = cursor
                val count = imageCursor.count
                totalCount.set(count)
                val glide = Glide.with(context)
                // Libraries of more than 5000 images make FaceFinder use its fast detector.
                val forceFastDetector = count > 5000

                AnalyticsEvent.faceDetectorStart(context, totalCount.get(), faceCachesCount)
                // Walks the cursor from its first row. In a do-while, continue jumps to the
                // moveToNext condition, so skipped and cached rows still advance the cursor.
                val imagesFlow = flow {
                    do {
                        if (isStopped) {
                            break
                        }
                        // For example, position 40 with 3 rows skipped by the charging gate gives
                        // readyCount 37. readyPersonCount also subtracts rows whose embedding was
                        // skipped.
                        readyCount.set(imageCursor.position - skipped.get())
                        readyPersonCount.set(imageCursor.position - skipped.get() - skippedFaceNetNotReady.get())
                        val startTimeIter = SystemClock.uptimeMillis()
                        val id = imageCursor.getLong(0)
                        val dateModified = imageCursor.getLong(2)
                        val originalWidth = imageCursor.getInt(3)
                        val originalHeight = imageCursor.getInt(4)
                        val dateTakenOriginal = if (imageCursor.isNull(1)) null else imageCursor.getLong(1)
                        // datetaken is in milliseconds and date_modified in seconds, hence the
                        // factor 1000 when falling back.
                        val dateTaken = dateTakenOriginal ?: (dateModified * 1000)
                        val image = images.get(id)
                        val data = ProcessData(
                            id, dateModified, originalWidth, originalHeight,
                            dateTakenOriginal, dateTaken, image
                        )
                        // Rows already cached, or taken after the newest cached date, are exempt
                        // from the charging gate below. For example, with maxDate 1000 a row with
                        // dateTaken 1500 is never skipped for battery reasons.
                        val skip = image != null || (maxDateImagesCache > 0 && dateTaken > maxDateImagesCache)
                        if (image != null) {
                            images.delete(id)
                            // A changed date_modified skips this block, so the image is detected
                            // again and emitted.
                            if (dateModified == image.dateModified) {
                                val detected = image.detected
                                val faceCount = image.faceCount

                                // A row that is marked detected but has a negative faceCount is
                                // detected again instead of reused.
                                if (!(detected && faceCount < 0)) {
                                    val needCalculateFacenet = !image.hasFacenet &&
                                        detected && faceCount == 1 &&
                                        !TextUtils.isEmpty(image.facesRectText)
                                    if (needCalculateFacenet && initFaceNetModel(this@FaceFinderWorker)) {
                                        // Computed once per cached entry: it is true when the
                                        // first rect is wider or taller than 0.1.
                                        if (image.cachedDetected == null) {
                                            image.cachedDetected =
                                                faceCount == 1 && image.getFirstRect()
                                                    ?.let { it.width() > 0.1F || it.height() > 0.1F }
                                                    ?: false
                                        }

                                        if (image.cachedDetected == true) {
                                            val bitmap = FaceNetHelper.loadCroppedFace(
                                                glide,
                                                id,
                                                image.getFirstRect()!!
                                            )
                                            val faceNetBlob = computeFaceNetBlob(
                                                this@FaceFinderWorker,
                                                bitmap
                                            )
                                            facesSource.update(id, faceNetBlob)
                                            // For cached rows the measured time covers the whole
                                            // iteration, from startTimeIter onward.
                                            report.facenetTime.add(SystemClock.uptimeMillis() - startTimeIter)

                                            // readyPerson is capped at total minus 1, so only the
                                            // final update in finally can report completion.
                                            FaceFinderState.getInstance().update(
                                                running = true,
                                                total = totalCount.get(),
                                                readyPerson = minOf(totalCount.get() - 1, readyPersonCount.get() + images.size())
                                            )
                                        }
                                    }

                                    if (detected) {
                                        verifiedFacedImageCount.incrementAndGet()
                                    }
                                    report.cachedCount.incrementAndGet()
                                    // Cached rows end here without being emitted, so they never
                                    // reach decoding or detection.
                                    continue
                                }
                            }
                        }

                        // Once limitFacedCount faced images have been counted, new rows are
                        // processed only while charging. Otherwise they are counted as skipped,
                        // which keeps the final ready count below total.
                        if (!skip && verifiedFacedImageCount.get() >= limitFacedCount) {
                            if (!checkCharging(context)) {
                                skipped.incrementAndGet()
                                continue
                            }
                        }

                        emit(data)
                    } while (imageCursor.moveToNext())
                }.map { data ->
                    val future = decodeBitmap(this@FaceFinderWorker, 384, data, glide, report)
                    // too small decodes are repeated with a larger size
                    data.bitmap?.let { bitmap ->
                        if (bitmap.width < 220 || bitmap.height < 220) {
                            // The first target is cleared before retrying at 800, so its bitmap is
                            // released. If the retry fails, data.bitmap stays null.
                            glide.clear(future)
                            data.bitmap = null
                            decodeBitmap(this@FaceFinderWorker, 800, data, glide, report)
                        }
                    }
                    // Adds the remaining cache entries so the progress shown includes cached
                    // images not yet reached. For example, readyCount 37 with 500 entries left and
                    // total 1000 gives ready 537.
                    FaceFinderState.getInstance().update(
                        running = true,
                        total = totalCount.get(),
                        ready = minOf(readyCount.get() + images.size(), totalCount.get() - 1),
                        readyPerson = minOf(readyPersonCount.get() + images.size(), totalCount.get() - 1)
                    )
                    data
                }

                // flatMapMerge runs detection for several decoded images at once, so the counters
                // it touches are atomic.
                val faces = imagesFlow.flatMapMerge { data ->
                    flow {
                        if (isStopped) {
                            return@flow
                        }
                        var detected = true
                        val time = SystemClock.uptimeMillis()
                        data.bitmap?.let { bitmap ->
                            try {
                                // Every concurrent detection shares the single FaceFinder created
                                // here.
                                this@FaceFinderWorker.faceFinderCreated(context, forceFastDetector)
                                val result = faceFinder!!.detect(bitmap, engine)
                                report.detectTime.add(SystemClock.uptimeMillis() - time)
                                // A null result leaves detected true. A result flag of 16 sets it
                                // false, and the check below then throws outside this try. That
                                // ends the whole flow, and the exception is caught by the handler
                                // around the scan.
                                detected = result?.flag != 16
                                // Only flagged results count toward limitFacedCount.
                                if (result != null && result.flagged) {
                                    verifiedFacedImageCount.incrementAndGet()
                                    report.detectedFacesCount.incrementAndGet()
                                } else {
                                    report.noFacesCount.incrementAndGet()
                                }
                                data.detectorResult = result
                            } catch (error: Throwable) {
                                Log.e(TAG, "id ${data.id}", error)
                            }
                        }
                        check(detected) { "Force stop FaceFinder: no valid Face detector" }

                        data.time += SystemClock.uptimeMillis() - time
                        emit(data)
                    }
                }

                // Runs sequentially for each detected image: computes the embedding and inserts a
                // row. Images with no bitmap are still inserted, with empty detector fields.
                faces.collect { data ->
                    if (isStopped || data == null) return@collect
                    val id = data.id

                    val startTime2 = SystemClock.uptimeMillis()

                    var faceNetBlob: ByteArray? = null
                    try {
                        var skipFaceNet = false
                        var faceNetBitmap: Bitmap? = null
                        if (data.bitmap != null && data.detectorResult != null) {
                            val rects = data.detectorResult?.rects

                            // An embedding is made only when exactly one face is found and its
                            // first rect is wider or taller than 0.1.
                            if (data.detectorResult?.count == 1 &&
                                rects?.firstOrNull() != null && (rects.firstOrNull()!!.width() > 0.1F || rects.firstOrNull()!!.height() > 0.1F)) {
                                if (!initFaceNetModel(this@FaceFinderWorker)) {
                                    // The row is still inserted without an embedding. It is
                                    // counted so readyPerson lags and the job may ask for a retry.
                                    skipFaceNet = true
                                } else {
                                    faceNetBitmap = FaceNetHelper.cropFace(
                                        glide,
                                        id,
                                        data.detectorResult!!.rects!!.firstOrNull()!!,
                                        data.bitmap!!
                                    )
                                }
                            }
                        }

                        if (skipFaceNet) {
                            skippedFaceNetNotReady.incrementAndGet()
                        }

                        faceNetBlob =
                            if (!skipFaceNet) computeFaceNetBlob(this@FaceFinderWorker, faceNetBitmap) else null
                    } catch (e: Throwable) {
                        Log.e(TAG, "id $id", e)
                    }

                    // Drops the decoded bitmap reference before the database write.
                    data.bitmap = null
                    if (faceNetBlob != null && faceNetBlob.size != 0) {
                        val calculateTime = SystemClock.uptimeMillis() - startTime2
                        report.facenetTime.add(calculateTime)
                    }

                    val detectedFace = data.detectorResult
                    // Without a detector result this stores flag 0, flagged false, count 0 and no
                    // rects. Rects are joined with "|".
                    facesSource.insert(
                        id,
                        data.dateTakenOriginal,
                        data.dateModified,
                        faceNetBlob,
                        detectedFace?.flag ?: 0,
                        detectedFace?.flagged == true,
                        detectedFace?.count ?: 0,
                        detectedFace?.rects?.map { UtilsCommon.rectToString(it) }
                            ?.let { TextUtils.join("|", it) },
                        data.originalWidth,
                        data.originalHeight
                    )
                } // end faces.collect

                Log.w(
                    TAG,
                    "Report: ${SystemClock.uptimeMillis() - startTime}ms $report"
                )

                // Leftover cache entries are deleted only after a scan that was not stopped. An
                // exception jumps past this step.
                if (!isStopped && images.size() > 0) {
                    facesSource.deleteFaces(images)
                }
            } catch (cancelled: Throwable) {
                Log.e(
                    TAG,
                    if (cancelled is CancellationException) "Cancelled" else "Error",
                    cancelled
                )
            } finally {
                val detectedFacesCount = report.detectedFacesCount.get()
                val noFacesCount = report.noFacesCount.get()
                val facenetCount = report.facenetTime.count
                // Finish analytics are sent only if at least one image was detected, found
                // faceless, or given an embedding.
                if (detectedFacesCount > 0 || noFacesCount > 0 || facenetCount > 0) {
                    AnalyticsEvent.faceDetectorFinish(
                        context,
                        totalCount.get(),
                        detectedFacesCount,
                        noFacesCount,
                        facenetCount,
                        SystemClock.uptimeMillis() - startTime,
                        report.decodeTime.sum() + report.detectTime.sum(),
                        report.facenetTime.sum()
                    )
                }

                // ready equals total only when the run was not stopped and nothing was skipped;
                // readyPerson additionally requires that no embedding was skipped.
                FaceFinderState.getInstance().update(
                    running = false,
                    total = totalCount.get(),
                    ready = if (isStopped || skipped.get() != 0) readyCount.get() else totalCount.get(),
                    readyPerson = if (isStopped || skipped.get() != 0 || skippedFaceNetNotReady.get() != 0) readyPersonCount.get() else totalCount.get()
                )
                UtilsCommon.closeSilently(cursor)
            }

            // Asks for exactly one retry, on the first attempt, when embeddings were skipped
            // because the model was not yet ready but the model has become ready since.
            if (!isStopped && skippedFaceNetNotReady.get() > 0 && modelReady && runAttemptCount == 0) {
                return Result.retry()
            }
            return Result.success()
        } catch (t: Throwable) {
            t.printStackTrace()
            // Errors outside the scan retry until the third attempt, then fail; a stopped worker
            // fails at once.
            return if (isStopped || runAttemptCount >= 3)
                Result.failure()
            else
                Result.retry()
        } finally {
            // Runs on every exit path, so the detector and model interpreter are closed even after
            // errors.
            release()
        }
    }

    // battery state is read again at most every 30 seconds
    private fun checkCharging(context: Context): Boolean {
        // Charging counts only when status is charging or full and level divided by scale is at
        // least 0.2. For example, 15 of 100 gives 0.15 and returns false.
        if (lastBatteryCheck == 0L || SystemClock.uptimeMillis() - lastBatteryCheck > 30000L) {
            charging = try {
                val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                if (intent != null) {
                    val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                    (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) &&
                        intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1).toFloat() /
                        intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) >= 0.2
                } else {
                    false
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                false
            }
            // The timestamp is updated even after an exception, so a false result is reused for
            // the next 30 seconds.
            lastBatteryCheck = SystemClock.uptimeMillis()
        }
        return charging
    }

    /**
     * Double-checked creation under the class lock. forceFastDetector takes effect only on the
     * first call of a run.
     */
    private fun faceFinderCreated(context: Context, forceFastDetector: Boolean) {
        if (!faceFinderCreated) {
            synchronized(FaceFinderWorker::class.java) {
                if (!faceFinderCreated) {
                    faceFinder = FaceFinder(context.applicationContext, forceFastDetector)
                    faceFinderCreated = true
                }
            }
        }
    }

    /**
     * Closes the detector and the model interpreter under the same class lock used to create them.
     */
    private fun release() {
        synchronized(FaceFinderWorker::class.java) {
            faceFinder?.let {
                try {
                    it.close()
                    faceFinder = null
                } catch (t :Throwable) {
                    t.printStackTrace()
                }
            }
            faceNetModel?.interpreter?.close()
        }
    }
}
