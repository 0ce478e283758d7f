/*
 * Uses Glide to draw a single video frame, chosen by time in milliseconds, into an ImageView. load
 * either clears the view or starts a request built by buildRequest. buildRequest takes any
 * RequestManager and can also build a small thumbnail request for the same instant.
 */
package com.norvenia.photolab.sdvideo

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.bitmap.VideoDecoder
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.informe.barbify.R
import com.norvenia.stickers.utils.UtilsCommon

class VideoPreviewLoader(val imageView: ImageView, val videoUri: Uri) {

    /**
     * Glide.with(imageView) ties these requests to the lifecycle of the view's host.
     */
    private val requestManager = Glide.with(imageView)

    fun load(timeMs: Long?, listener: RequestListener<Bitmap>) {
        if (timeMs == null) {
            // A null time cancels any pending request and removes the shown frame, so an empty
            // slot shows no stale image.
            requestManager.clear(imageView)
        } else {
            buildRequest(requestManager, videoUri, timeMs, false)
                .listener(listener)
                .into(imageView)
        }
    }

    companion object {
        /**
         * 48 dp converted to pixels once, used as the thumbnail request size.
         */
        val previewSize = UtilsCommon.dpToPx(48)

        fun buildRequest(
            glide: RequestManager,
            videoUri: Uri,
            timeMs: Long,
            preloadNeighbour: Boolean
        ): RequestBuilder<Bitmap> {
            var builder = glide.asBitmap().load(videoUri)
                .placeholder(R.drawable.sd_video_movie_placeholder)
                .dontTransform()
            // Glide's frame option takes microseconds, so 2500 ms becomes 2,500,000.
            // OPTION_CLOSEST asks for the frame nearest that time rather than the nearest sync
            // frame.
            val options = RequestOptions().frame(timeMs * 1000).set(
                VideoDecoder.FRAME_OPTION, MediaMetadataRetriever.OPTION_CLOSEST
            )
            builder = builder.apply(options)
            if (preloadNeighbour) {
                // The thumbnail request decodes the same instant at previewSize, so a small
                // version can appear before the full-size frame.
                builder.thumbnail(
                    glide.asBitmap().load(videoUri)
                    .dontTransform()
                    .override(previewSize)
                    .apply(
                        RequestOptions().frame(timeMs * 1000).set(
                            VideoDecoder.FRAME_OPTION,
                            MediaMetadataRetriever.OPTION_CLOSEST
                        )
                    )
                )
            }
            return builder
        }
    }
}
