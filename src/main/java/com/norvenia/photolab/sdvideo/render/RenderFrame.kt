/*
 * Pairs a bitmap with its timestamp; compareTo uses timeUs alone, so sorting orders frames by
 * time.
 */
package com.norvenia.photolab.sdvideo.render

import android.graphics.Bitmap

data class RenderFrame(val timeUs: Long, val bitmap: Bitmap) : Comparable<RenderFrame> {
    override fun compareTo(other: RenderFrame): Int {
        return timeUs.compareTo(other.timeUs)
    }
}
