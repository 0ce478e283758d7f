/*
 * Finds the frame showing at a given time, moving forward only: frame i is checked against the
 * time less i transition lengths, so times must not go backwards.
 */
package com.norvenia.photolab.sdvideo.render

import com.norvenia.photolab.sdvideo.SdVideoTransition
import com.norvenia.photolab.utils.Utils
import java.util.ArrayList

class RenderFramesCursor(private val frames: ArrayList<RenderFrame>, private val transition: SdVideoTransition) {
    private var index = 0
    fun getFrameAt(timeUs: Long): RenderFrame? {
        val newTimeUs = timeUs - index * transition.totalDurationUs
        val frame = (if (Utils.isValidIndex(index, frames)) frames[index] else null) ?: return null
        if (newTimeUs < frame.timeUs) return null
        // Past this frame's window, so the cursor moves on and retries with the same absolute
        // time.
        if (frame.timeUs + transition.totalDurationUs < newTimeUs) {
            index++
            return getFrameAt(timeUs)
        }
        return frame
    }
}
