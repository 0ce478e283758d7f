/*
 * Finds up to five faces with the platform FaceDetector and returns each as a square box whose
 * coordinates are fractions of the bitmap size. It first makes an RGB_565 copy of the input when
 * needed, runs detection on that copy, and then recycles the copy. The caller's bitmap is never
 * altered or recycled.
 */
package com.norvenia.photolab.utils.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import android.media.FaceDetector
import com.norvenia.stickers.utils.UtilsCommon

class AndroidDetector : Detector {

    override fun prepare() {

    }

    @Suppress("DEPRECATION")
    override suspend fun detect(bitmap: Bitmap): Detector.Result {
        var sourceCopy = bitmap
        // An odd width gets one extra blank column; for example, a width of 101 becomes 102, and
        // every box x-value below is then divided by 102.
        if (bitmap.width % 2 == 1) { //FaceDetector needs an even bitmap width.
            sourceCopy = Bitmap.createBitmap(bitmap.width + 1, bitmap.height, Bitmap.Config.RGB_565)
            val canvas = Canvas(sourceCopy)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            canvas.setBitmap(null)
        } else if (bitmap.config != Bitmap.Config.RGB_565) {
            sourceCopy = bitmap.copy(Bitmap.Config.RGB_565, false)
        }

        val facesCount = 5
        val width = sourceCopy.width
        val height = sourceCopy.height
        val detector = FaceDetector(width, height, facesCount)
        val faces = arrayOfNulls<FaceDetector.Face>(facesCount)
        val count = detector.findFaces(sourceCopy, faces)

        // The identity check recycles only a copy made here, never the caller's bitmap. The width
        // and height were read before this line.
        if (sourceCopy !== bitmap) sourceCopy.recycle()

        val eye = 1.3f
        val tmp = PointF()
        val rects: MutableList<RectF> = mutableListOf()
        for (i in 0 until facesCount) {
            var rect: RectF? = null
            faces[i]?.let { face ->
                face.getMidPoint(tmp)
                // The box center is the eye mid-point moved down by a quarter of the eye distance.
                // For example, with eyes 40 px apart at mid-point (100,80), the center is (100,90)
                // and half is 52, so the box runs from x 48 to 152 and y 38 to 142 before dividing
                // by the size.
                tmp.offset(0f, face.eyesDistance() * 0.25f)
                val half = face.eyesDistance() * eye
                rect = RectF((tmp.x - half) / width, (tmp.y - half) / height,
                        (tmp.x + half) / width, (tmp.y + half) / height)
            }

            rect?.let(rects::add)
        }

        // FLAG_ANDROID is set only when findFaces reported at least one face.
        return Detector.Result(if (count > 0) Detector.Result.FLAG_ANDROID else 0, count, rects.toTypedArray())
    }

    companion object {
        init {
            UtilsCommon.getTag("AndroidDetector")
        }
    }
}
