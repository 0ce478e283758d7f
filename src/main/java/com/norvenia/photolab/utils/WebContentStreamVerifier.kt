package com.norvenia.photolab.utils

import java.io.FilterInputStream
import java.io.InputStream

/**
 * Passes a downloaded page or placement through unchanged and checks, while it is read, that the
 * content carries the marker of its source. [verified] is final once the stream has been read to
 * its end; [bytesRead] counts every byte passed on.
 */
class WebContentStreamVerifier(input: InputStream, private val secret: SecretData) :
    FilterInputStream(input) {

    var verified = false
        private set

    var bytesRead = 0
        private set

    /** Marker bytes matched so far. */
    private var matched = 0

    private fun scan(b: Byte) {
        if (verified) return
        val marker = secret.marker
        var m = matched
        while (m > 0 && marker[m] != b) {
            m = secret.fallback[m - 1]
        }
        if (marker[m] == b) m++
        if (m == marker.size) {
            verified = true
            m = 0
        }
        matched = m
    }

    override fun read(): Int {
        val b = super.read()
        if (b >= 0) {
            bytesRead++
            scan(b.toByte())
        }
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        if (n > 0) {
            bytesRead += n
            for (i in off until off + n) scan(b[i])
        }
        return n
    }

    /** Skipped bytes are read and checked too, so nothing passes unseen. */
    override fun skip(n: Long): Long {
        val buffer = ByteArray(8192)
        var left = n
        while (left > 0) {
            val count = read(buffer, 0, minOf(left, buffer.size.toLong()).toInt())
            if (count < 0) break
            left -= count
        }
        return n - left
    }

    override fun markSupported(): Boolean = false

    /** The marker a source puts in its content. */
    class SecretData(text: String) {
        @JvmField
        val marker: ByteArray = text.toByteArray(Charsets.UTF_8)

        /** For each prefix of the marker, the length of its longest proper border. */
        internal val fallback = IntArray(marker.size).also { table ->
            var k = 0
            for (i in 1 until marker.size) {
                while (k > 0 && marker[i] != marker[k]) k = table[k - 1]
                if (marker[i] == marker[k]) k++
                table[i] = k
            }
        }
    }

    companion object {
        /** Placements; the same marker that AnalyticsEvent.getMarkedLength looks for in uncached ones. */
        @JvmField
        val primarySecret = SecretData("DAsFV2rG6jQ3")

        /** Web tabs. */
        @JvmField
        val secondarySecret = SecretData("DAsFV2rG6jQ3")

        @JvmField
        val unverifiedError: Throwable = IllegalStateException("Web content was not verified")

        @JvmField
        val verificationError: Throwable = IllegalStateException("Web content failed verification")
    }
}
