package com.norvenia.photolab.services.download

import android.net.Uri
import android.os.Bundle

/**
 * What a download saves: the result's local uri, or its bytes, the remote url it came from and
 * the editor state drawn over it. Two ids are equal when all four match, so saving the same
 * result again finds the earlier copy.
 */
class DownloadUniqueId(
    @JvmField val uri: Uri?,
    @JvmField val bytes: ByteArray?,
    @JvmField val remoteUrl: String?,
    @JvmField val extras: Bundle?
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DownloadUniqueId) return false
        return uri == other.uri &&
            (bytes?.contentEquals(other.bytes) ?: (other.bytes == null)) &&
            remoteUrl == other.remoteUrl &&
            bundlesEqual(extras, other.extras)
    }

    override fun hashCode(): Int {
        var result = uri?.hashCode() ?: 0
        result = 31 * result + (bytes?.contentHashCode() ?: 0)
        result = 31 * result + (remoteUrl?.hashCode() ?: 0)
        // Bundles have no content hash; only their keys take part.
        result = 31 * result + (extras?.keySet()?.hashCode() ?: 0)
        return result
    }

    companion object {
        /**
         * Compares keys and values, going into nested bundles; arrays compare by content.
         */
        @Suppress("DEPRECATION")
        fun bundlesEqual(a: Bundle?, b: Bundle?): Boolean {
            if (a === b) return true
            if (a == null || b == null) return false
            if (a.keySet() != b.keySet()) return false
            for (key in a.keySet()) {
                val va = a.get(key)
                val vb = b.get(key)
                val same = when {
                    va is Bundle && vb is Bundle -> bundlesEqual(va, vb)
                    va is ByteArray && vb is ByteArray -> va.contentEquals(vb)
                    va is IntArray && vb is IntArray -> va.contentEquals(vb)
                    va is FloatArray && vb is FloatArray -> va.contentEquals(vb)
                    va is LongArray && vb is LongArray -> va.contentEquals(vb)
                    va is Array<*> && vb is Array<*> -> va.contentDeepEquals(vb)
                    else -> va == vb
                }
                if (!same) return false
            }
            return true
        }
    }
}
