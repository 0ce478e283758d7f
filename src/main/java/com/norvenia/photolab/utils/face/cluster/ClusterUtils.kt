package com.norvenia.photolab.utils.face.cluster

import android.graphics.Bitmap
import android.graphics.Rect

object ClusterUtils {

    /**
     * The part of bitmap inside rect (clipped to the bitmap, at least one pixel).
     */
    @JvmStatic
    fun cropBitmap(bitmap: Bitmap, rect: Rect): Bitmap {
        val left = rect.left.coerceIn(0, bitmap.width - 1)
        val top = rect.top.coerceIn(0, bitmap.height - 1)
        val right = rect.right.coerceIn(left + 1, bitmap.width)
        val bottom = rect.bottom.coerceIn(top + 1, bitmap.height)
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top)
    }
}

/**
 * Similarity of two face embeddings: the sum of the products of their values.
 */
fun dotProduct(a: FloatArray, b: FloatArray): Float {
    var sum = 0f
    for (i in a.indices) {
        sum += a[i] * b[i]
    }
    return sum
}
