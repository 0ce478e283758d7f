/*
 * Loads a bitmap for a stop-frame uri on the injected executor. The uri is parsed into a stop
 * frame, and VideoPreviewLoader builds a Glide request for that frame's video uri and time, which
 * is then submitted and waited on.
 */
package androidx.media3.transformer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.bumptech.glide.RequestManager
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.ListeningScheduledExecutorService
import com.norvenia.photolab.sdvideo.VideoPreviewLoader
import com.norvenia.photolab.sdvideo.render.SdVideoStopFrame
import com.norvenia.stickers.utils.UtilsCommon
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException

/**
 * Loads a bitmap for a video stop frame
 */
class SdVideoFrameBitmapLoader constructor(
    private val glide: RequestManager,
    listeningExecutorService: ListeningScheduledExecutorService
) {
    private val listeningExecutor: ListeningExecutorService = listeningExecutorService

    fun loadBitmapAsync(uri: Uri, options: BitmapFactory.Options?): ListenableFuture<Bitmap> {
        // The blocking Glide wait runs on an executor thread, and the returned future completes
        // with the bitmap or with the failure.
        return listeningExecutor.submit(Callable<Bitmap> { loadFrameBitmap(uri, this) })
    }

    companion object {
        init {
            UtilsCommon.getTag("SdVideoFrameBitmapLoader")
        }

        @JvmStatic
        fun loadFrameBitmap(
            uri: Uri,
            loader: SdVideoFrameBitmapLoader
        ): Bitmap {
            // Failures and interruptions of the Glide wait are wrapped in RuntimeException, which
            // then fails the future returned by loadBitmapAsync.
            return try {
                val stopFrame = SdVideoStopFrame.fromUri(uri)

                VideoPreviewLoader.buildRequest(
                    loader.glide, stopFrame.uri,
                    stopFrame.time,
                    false
                ).submit().get()
            } catch (e: ExecutionException) {
                throw RuntimeException(e)
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            }
        }
    }

}
