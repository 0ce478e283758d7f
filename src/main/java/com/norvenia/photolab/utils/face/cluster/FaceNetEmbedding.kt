/*
 * Holds a face's id, rectangle and embedding vector, with equality, hashing and text form built
 * from all three fields.
 */
package com.norvenia.photolab.utils.face.cluster

import android.graphics.RectF
import java.util.Arrays

class FaceNetEmbedding(
    val id: Long,
    val faceRectF: RectF,
    val embedding: FloatArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            // self check
            return true
        }
        if (other !is FaceNetEmbedding) {
            // null check
            return false
        }
        if (this.id != other.id) {
            return false
        }
        if (this.faceRectF != other.faceRectF) {
            return false
        }
        // Arrays compare by reference by default, so contentEquals is needed for equal values to
        // match.
        if (!this.embedding.contentEquals(other.embedding)) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + faceRectF.hashCode()
        // Hashing the array by content keeps hashCode consistent with equals.
        result = 31 * result + embedding.contentHashCode()
        return result
    }

    override fun toString(): String {
        return "FaceNetEmbedding(id=$id, faceRectF=$faceRectF, embedding=${embedding.contentToString()})"
    }
}
