/*
 * Runs face detection with the ML Kit-based GoogleDetector where Engine allows it, and falls back
 * to the platform AndroidDetector otherwise. Both paths go through detectWith, which prepares the
 * detector and records it in infos. detectBlocking wraps the suspend path for plain worker
 * threads.
 */
package com.norvenia.photolab.utils.face

import android.content.Context
import android.graphics.Bitmap
import androidx.annotation.WorkerThread
import com.norvenia.photolab.services.FaceFinderService.Engine
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.runBlocking

@WorkerThread
class FaceFinder(context: Context, fast: Boolean) {

    val infos = HashMap<Detector, Info>()

    val androidDetector = AndroidDetector()

    /**
     * If construction throws, the field stays null and every detect call skips to the Android
     * path.
     */
    var googleDetector: GoogleDetector? = try {
        GoogleDetector(context, fast)
    } catch (t: Throwable) {
        t.printStackTrace()
        null
    }

    @WorkerThread
    suspend fun detect(bitmap: Bitmap, engine: Engine): Detector.Result? {
        try {
            if (engine != Engine.ANDROID_ONLY) {
                googleDetector?.let {
                    return detectWith(bitmap, it)
                }
            }
        } catch (t: Throwable) {
            // After any Google failure, its client is closed and dropped for the lifetime of this
            // instance, so later calls use only the Android path.
            t.printStackTrace()
            close()
            googleDetector = null
        }

        // With GOOGLE_ONLY and no usable Google detector, the result is EMPTY_RESULT flagged as a
        // Google error rather than null.
        if (engine == Engine.GOOGLE_ONLY) {
            return Detector.EMPTY_RESULT
        }

        return try {
            detectWith(bitmap, androidDetector)
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }
    }

    @WorkerThread
    suspend fun detectWith(bitmap: Bitmap, detector: Detector): Detector.Result {
        detector.prepare()

        infos.getOrPut(detector) { Info(detector) }

        val result = detector.detect(bitmap)

        return result
    }

    @WorkerThread
    fun detectBlocking(bitmap: Bitmap, engine: Engine): Detector.Result? {
        // runBlocking holds the calling thread until detection finishes.
        return runBlocking {
            detect(bitmap, engine)
        }
    }

    fun close() {
        // This releases only the ML Kit client and leaves googleDetector set.
        googleDetector?.detector?.close()
    }

    class Info(detector: Detector) {
        init {
            UtilsCommon.getTag(detector.javaClass.simpleName)
        }
    }
}
