/*
 * Detects faces with an ML Kit client and converts each bounding box to fractions of the bitmap
 * width and height. The client's mode is chosen once at construction, and FaceFinder closes it
 * through the detector field.
 */
package com.norvenia.photolab.utils.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.norvenia.photolab.utils.Utils
import com.norvenia.stickers.utils.UtilsCommon
import kotlinx.coroutines.tasks.await

class GoogleDetector constructor(context: Context, fast: Boolean) : Detector {

    internal val detector =
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(
                    if (!fast
                        && UtilsCommon.RELEASE && Utils.isHighEndDevice(context)
                    ) FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE
                    else FaceDetectorOptions.PERFORMANCE_MODE_FAST
                )
                .build()
        )

    override fun prepare() {

    }

    override suspend fun detect(bitmap: Bitmap): Detector.Result {
        // A rotation of 0 treats the bitmap as already upright.
        val rotation = 0

        val image = InputImage.fromBitmap(bitmap, rotation)

        // await suspends until the ML Kit task completes, and a failed task is thrown here to the
        // caller.
        val faces = detector.process(image).await()

        // No faces gives flag 0 with null rects, while AndroidDetector returns an empty array in
        // that case.
        return if (UtilsCommon.isEmpty(faces)) Detector.Result(0, 0, null) else {
            val rects = faces.map {
                // For example, a left edge of 50 px in a 200 px wide bitmap becomes 0.25.
                RectF(
                    it.boundingBox.left.toFloat() / bitmap.width,
                    it.boundingBox.top.toFloat() / bitmap.height,
                    it.boundingBox.right.toFloat() / bitmap.width,
                    it.boundingBox.bottom.toFloat() / bitmap.height
                )
            }.toTypedArray()
            Detector.Result(Detector.Result.FLAG_GOOGLE, faces.size, rects)
        }
    }

    companion object {
        init {
            UtilsCommon.getTag("GoogleDetector")
        }
    }
}
