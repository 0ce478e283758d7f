/*
 * Collects loaded frames into a bitmap array one slot at a time. Once no slot is null, it posts a
 * TaskRunnable with the complete list to the view. The array is passed in from outside, so
 * listeners built with different indices can fill one shared array, and whichever listener fills
 * the last empty slot does the post.
 */
package com.norvenia.photolab.fragments.videotrimmer

import android.graphics.Bitmap
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import unnamed.TaskRunnable

class VideoFrameRequestListener(
    private val bitmaps: Array<Bitmap?>,
    private val index: Int,
    private val view: VideoTrimmerView
) : RequestListener<Any> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Any>,
        isFirstResource: Boolean
    ): Boolean {
        e?.printStackTrace()
        // Returning false lets Glide go on to notify the target about the failure, and the slot
        // stays null.
        return false
    }

    override fun onResourceReady(
        resource: Any,
        model: Any,
        target: Target<Any>,
        dataSource: DataSource,
        isFirstResource: Boolean
    ): Boolean {
        // A null resource leaves the slot empty, so that frame keeps the batch from finishing.
        bitmaps[index] = resource as Bitmap?

        // Is not yet completely loaded
        if (!bitmaps.all { it != null }) return true

        // The task is posted to the view rather than run here; the `!!` cannot fail because the
        // check above found every entry non-null.
        view.post(
            TaskRunnable(
                16,
                view,
                bitmaps.map { it!! }
                    .toList()
            )
        )
        // Returning true tells Glide the result was handled here, so the target itself does not
        // receive the bitmap.
        return true
    }
}
