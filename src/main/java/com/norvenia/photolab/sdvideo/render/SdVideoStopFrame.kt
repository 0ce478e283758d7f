/*
 * Describes a still frame of a video taken from a URI's query: w and h give the size, time the
 * position, and video the source URI.
 */
package com.norvenia.photolab.sdvideo.render

import android.net.Uri

class SdVideoStopFrame(val width: Int, val height: Int, val time: Long, val uri: Uri) {
    companion object {
        fun fromUri(rawUri: Uri): SdVideoStopFrame {
            // A missing w, h or time throws from the !! checks, and a non-numeric value throws
            // NumberFormatException.
            val uri = Uri.parse(rawUri.getQueryParameter("video"))
            return SdVideoStopFrame(
                Integer.parseInt(rawUri.getQueryParameter("w")!!),
                Integer.parseInt(rawUri.getQueryParameter("h")!!),
                java.lang.Long.parseLong(rawUri.getQueryParameter("time")!!),
                uri
            )
        }
    }
}
