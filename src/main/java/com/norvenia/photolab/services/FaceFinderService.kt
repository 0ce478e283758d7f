package com.norvenia.photolab.services

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.annotation.WorkerThread
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.norvenia.photolab.models.CropNRotateBase
import com.norvenia.photolab.utils.face.DetectorFit
import com.norvenia.photolab.utils.face.Detector
import com.norvenia.photolab.utils.face.FaceFinder
import com.norvenia.photolab.utils.face.FaceFinderWorker
import com.norvenia.photolab.utils.glide.Crop
import com.norvenia.stickers.utils.GlideUtils
import com.norvenia.stickers.utils.UtilsCommon
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Face detection: a background scan of the gallery (FaceFinderWorker) and blocking checks of
 * single images.
 */
object FaceFinderService {

    private const val WORK_NAME = "FaceFinder"
    private const val DETECT_SIZE = 800

    /** Which detectors are asked: DEFAULT tries Google's and falls back to Android's. */
    enum class Engine {
        DEFAULT, ANDROID_ONLY, GOOGLE_ONLY
    }

    /** Counters and timings of one gallery scan, for its log line. */
    class LogInfo(val engine: Engine) {
        val decodeTime = Times()
        val detectTime = Times()
        val facenetTime = Times()
        val detectedFacesCount = AtomicInteger()
        val noFacesCount = AtomicInteger()
        val cachedCount = AtomicInteger()

        override fun toString(): String =
            "LogInfo(engine=$engine, decode=$decodeTime, detect=$detectTime, facenet=$facenetTime, " +
                "faces=$detectedFacesCount, noFaces=$noFacesCount, cached=$cachedCount)"
    }

    /** Count and total milliseconds of timed steps. */
    class Times {
        private val total = AtomicLong()
        private val counter = AtomicInteger()

        val count: Int get() = counter.get()

        fun add(millis: Long) {
            total.addAndGet(millis)
            counter.incrementAndGet()
        }

        fun sum(): Int = total.get().toInt()

        override fun toString(): String = "${count}x ${total.get()}ms"
    }

    /**
     * Google's detector needs Play services; without them Android's detector alone is used.
     */
    @JvmStatic
    fun getEngine(context: Context): Engine =
        if (UtilsCommon.isGmsAvailable(context)) Engine.DEFAULT else Engine.ANDROID_ONLY

    /**
     * Queues a scan of the gallery. limitFacedCount caps the images with faces looked at while
     * not charging; -1 leaves the worker's default.
     */
    @JvmStatic
    fun enqueue(context: Context, limitFacedCount: Int, policy: ExistingWorkPolicy) {
        val request = OneTimeWorkRequest.Builder(FaceFinderWorker::class.java)
            .setInputData(Data.Builder().putInt("limit_faced_count", limitFacedCount).build())
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(WORK_NAME, policy, request)
    }

    /**
     * Whether bitmap shows a face. Throws when no detector could look at it.
     */
    @JvmStatic
    @WorkerThread
    fun hasFace(context: Context, bitmap: Bitmap): Boolean {
        val faceFinder = FaceFinder(context.applicationContext, false)
        try {
            val result = faceFinder.detectBlocking(bitmap, getEngine(context))
            check(result != null && result.flag != Detector.Result.FLAG_GOOGLE_ERROR) { "No face detector" }
            return result.count > 0
        } finally {
            faceFinder.close()
        }
    }

    /**
     * Whether the image at uri, after cropNRotate, shows a face. Throws when it can't be decoded
     * or no detector could look at it.
     */
    @JvmStatic
    @WorkerThread
    fun hasFace(context: Context, uri: Uri, cropNRotate: CropNRotateBase?): Boolean {
        val glide = Glide.with(context.applicationContext)
        val request = GlideUtils.createBitmapRequest(glide, uri)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .format(DecodeFormat.PREFER_RGB_565)
        val future = (if (cropNRotate != null) request.transform(Crop(cropNRotate, false), DetectorFit())
            else request.transform(DetectorFit()))
            .submit(DETECT_SIZE, DETECT_SIZE)
        try {
            return hasFace(context, future.get())
        } finally {
            glide.clear(future)
        }
    }
}
