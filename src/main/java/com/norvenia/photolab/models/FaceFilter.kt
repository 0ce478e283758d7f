package com.norvenia.photolab.models

import android.graphics.RectF
import android.net.Uri

/**
 * Which photos a template recommends, by their detected faces: how many faces (minFaces..
 * maxFaces, each bound optional) and how large the largest face must be (minFaceSize, its longer
 * side as a share of the photo's). Written as a query string such as
 * "min_faces=1&max_faces=1&min_face_size=0.2".
 */
class FaceFilter(
    @JvmField val minFaces: Int?,
    @JvmField val maxFaces: Int?,
    @JvmField val minFaceSize: Float?,
) {
    /**
     * Only a face size bound needs the face rects of each photo.
     */
    val needFacesRect: Boolean
        get() = minFaceSize != null && minFaceSize > 0f

    /**
     * The SQL condition on the face count column, or null without count bounds.
     */
    fun countSqlSelection(column: String): String? {
        val parts = ArrayList<String>(2)
        minFaces?.let { parts.add("$column >= $it") }
        maxFaces?.let { parts.add("$column <= $it") }
        return if (parts.isEmpty()) null else parts.joinToString(" and ")
    }

    /**
     * Whether one of the faces is large enough.
     */
    fun checkFacesRect(rects: Array<RectF?>?): Boolean {
        val minSize = minFaceSize ?: return true
        if (minSize <= 0f) return true
        return rects?.any { it != null && maxOf(it.width(), it.height()) >= minSize } == true
    }

    companion object {
        private const val MIN_FACES = "min_faces"
        private const val MAX_FACES = "max_faces"
        private const val MIN_FACE_SIZE = "min_face_size"
        private val KEYS = arrayOf(MIN_FACES, MAX_FACES, MIN_FACE_SIZE)

        /**
         * Null for empty text or text without any bound.
         */
        @JvmStatic
        fun parse(filter: String?): FaceFilter? {
            if (filter.isNullOrBlank()) return null
            val uri = Uri.parse("filter://face/?" + filter.trim().removePrefix("?"))
            val minFaces = uri.getQueryParameter(MIN_FACES)?.trim()?.toIntOrNull()
            val maxFaces = uri.getQueryParameter(MAX_FACES)?.trim()?.toIntOrNull()
            val minFaceSize = uri.getQueryParameter(MIN_FACE_SIZE)?.trim()?.toFloatOrNull()
            if (minFaces == null && maxFaces == null && minFaceSize == null) return null
            return FaceFilter(minFaces, maxFaces, minFaceSize)
        }

        /**
         * The face filter parameters of a web page's photo request, as filter text; null without
         * any.
         */
        @JvmStatic
        fun extractFaceFilterQueries(uri: Uri?): String? {
            if (uri == null || uri.isOpaque) return null
            val builder = Uri.Builder()
            var any = false
            for (key in KEYS) {
                val value = uri.getQueryParameter(key)
                if (!value.isNullOrBlank()) {
                    builder.appendQueryParameter(key, value)
                    any = true
                }
            }
            return if (any) builder.build().encodedQuery else null
        }
    }
}
