/*
 * Routes each edited media item to an asset loader: items marked as video stop frames go to a
 * stop-frame loader factory, and all others go to an ExoPlayer-based loader factory. Each delegate
 * factory is built the first time it is needed and then kept in a field, so later items of the
 * same kind reuse it.
 */
package androidx.media3.transformer

import android.content.Context
import android.os.Looper
import androidx.media3.common.util.Clock
import androidx.media3.exoplayer.source.MediaSource

class SdVideoAssetLoaderFactory(context: Context) : AssetLoader.Factory {
    /**
     * Only the application context is held, so the factory does not keep the caller's context
     * alive.
     */
    private val context: Context = context.applicationContext
    private val decoderFactory: Codec.DecoderFactory = DefaultDecoderFactory(context)
    private val enableTranscoding: Boolean = false
    private val clock: Clock = Clock.DEFAULT
    private val mediaSourceFactory: MediaSource.Factory? = null
    private var stopFrameLoaderFactory: SdVideoStopFrameAssetLoader.Factory? = null
    private var exoPlayerLoaderFactory: ExoPlayerAssetLoader.Factory? = null

    override fun createAssetLoader(
        editedMediaItem: EditedMediaItem,
        looper: Looper,
        listener: AssetLoader.Listener
    ): AssetLoader {
        val localConfiguration = editedMediaItem.mediaItem.localConfiguration
        // Stop frames are recognized by mime type if present, otherwise by uri scheme
        val isStopFrame = localConfiguration?.mimeType?.let {
            // A present mime type decides on its own: a mime of "video/mp4" gives false even if
            // the uri scheme is "sdvideoframe". Only a null mime type, or a null configuration,
            // falls back to the scheme check.
            it == "image/sdvideoframe"
        } ?: (localConfiguration?.uri?.scheme == "sdvideoframe")
        if (isStopFrame) {
            if (stopFrameLoaderFactory == null) {
                stopFrameLoaderFactory = SdVideoStopFrameAssetLoader.Factory(context)
            }
            return stopFrameLoaderFactory!!.createAssetLoader(editedMediaItem, looper, listener)
        }

        if (exoPlayerLoaderFactory == null) {
            exoPlayerLoaderFactory =
                if (mediaSourceFactory == null) ExoPlayerAssetLoader.Factory(
                    context,
                    decoderFactory,
                    enableTranscoding,
                    clock
                ) else ExoPlayerAssetLoader.Factory(
                    context,
                    decoderFactory,
                    enableTranscoding,
                    clock,
                    mediaSourceFactory
                )
        }
        return exoPlayerLoaderFactory!!.createAssetLoader(editedMediaItem, looper, listener)
    }
}
