// Stand-in for androidx.media3.transformer.ExoPlayerAssetLoader (media3-transformer, not served by any registry).
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.source.MediaSource;

/**
 * Reads video and audio through a player. There is no decode-and-encode pipeline here to feed, so
 * starting reports an error.
 */
public final class ExoPlayerAssetLoader implements AssetLoader {
    private final Handler handler;
    private final Listener listener;

    ExoPlayerAssetLoader(Looper looper, Listener listener) {
        this.handler = new Handler(looper);
        this.listener = listener;
    }

    @Override
    public void start() {
        // Unlike the library, which plays the item through ExoPlayer and passes its samples on,
        // this stub only posts an export error to the listener's looper.
        handler.post(() -> listener.onError(new ExportException("Video export is not available",
                null, ExportException.ERROR_CODE_UNSPECIFIED)));
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    public static final class Factory implements AssetLoader.Factory {
        public Factory(Context context, Codec.DecoderFactory decoderFactory, boolean forceInterpretHdrAsSdr, Clock clock) {
        }

        public Factory(Context context, Codec.DecoderFactory decoderFactory, boolean forceInterpretHdrAsSdr, Clock clock,
                       MediaSource.Factory mediaSourceFactory) {
        }

        @Override
        public AssetLoader createAssetLoader(EditedMediaItem editedMediaItem, Looper looper, Listener listener) {
            return new ExoPlayerAssetLoader(looper, listener);
        }
    }
}
