/*
 * Shared contract for face detectors. Callers call prepare, then detect, and get a Result holding
 * flag bits, the face count, and boxes as fractions of the bitmap size.
 */
package com.norvenia.photolab.utils.face

import android.graphics.Bitmap
import android.graphics.RectF
import java.util.Arrays

interface Detector {

    suspend fun detect(bitmap: Bitmap): Result

    fun prepare()

    data class Result(val flag: Int, val count: Int, val rects: Array<RectF>?) {

        // True for any nonzero flag, which includes the FLAG_GOOGLE_ERROR of EMPTY_RESULT.
        val flagged get() = flag != 0

        override fun toString(): String {
            return "Result(flag=$flag, count=$count, rects=${Arrays.toString(rects)})"
        }

        companion object {
            const val FLAG_ANDROID = 8
            const val FLAG_GOOGLE = 4
            const val FLAG_GOOGLE_ERROR = 16
        }

    }

    companion object {
        val EMPTY_RESULT = Result(Result.FLAG_GOOGLE_ERROR, 0, null)
    }
}
