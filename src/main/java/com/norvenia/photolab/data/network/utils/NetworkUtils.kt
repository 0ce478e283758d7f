/*
 * Returns at most the first 40 characters from a single read of a character stream.
 */
package com.norvenia.photolab.data.network.utils

import java.io.InputStreamReader

internal class NetworkUtils private constructor() {

    internal companion object {
        fun readHead(reader: InputStreamReader): String {
            val firstBuf = CharArray(80)
            // A single read may return fewer than 80 characters, and -1 at end of stream or 0
            // gives an empty string.
            val count = reader.read(firstBuf)
            return if (count > 0) {
                var head = String(firstBuf, 0, count)
                if (head.length > 40) {
                    head = head.substring(0, 40)
                }
                head
            } else {
                ""
            }
        }
    }
}
