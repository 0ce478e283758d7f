/*
 * Bundles the scrub bar, the popup container, its frame loader and failure listener, and a ready
 * callback, together with a pixel margin and a mutable seeking flag.
 */
package com.norvenia.photolab.sdvideo

import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import androidx.media3.ui.DefaultTimeBar
import com.bumptech.glide.request.RequestListener
import com.norvenia.stickers.utils.UtilsCommon

class SdVideoTimelinePreviewDelegate(val timeBar: DefaultTimeBar,
                                     val previewLayout: FrameLayout,
                                     val loader: VideoPreviewLoader,
                                     val frameLoadListener: RequestListener<Bitmap>,
                                     val onPreviewReady: () -> Unit) {
    val previewMargin = UtilsCommon.dpToPxF(12f)
    var isSeeking = false

    init {
        // The popup starts hidden as soon as the delegate is built.
        previewLayout.visibility = View.INVISIBLE
    }

}
