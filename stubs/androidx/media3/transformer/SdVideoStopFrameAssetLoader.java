// Stand-in for androidx.media3.transformer.SdVideoStopFrameAssetLoader, the loader that the in-tree
// SdVideoAssetLoaderFactory hands stop-frame items to (not in the tree; media3-transformer, whose
// AssetLoader it implements, is not served by any registry).
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Would feed a stop frame (a still taken from a video) to the export as image frames. There is no
 * export pipeline to feed here, so starting reports an error.
 */
public final class SdVideoStopFrameAssetLoader implements AssetLoader {
    private final Handler handler;
    private final Listener listener;

    SdVideoStopFrameAssetLoader(Looper looper, Listener listener) {
        this.handler = new Handler(looper);
        this.listener = listener;
    }

    @Override
    public void start() {
        handler.post(() -> listener.onError(new ExportException("Stop frame export is not available",
                null, ExportException.ERROR_CODE_UNSPECIFIED)));
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    public static final class Factory implements AssetLoader.Factory {
        public Factory(Context context) {
        }

        @Override
        public AssetLoader createAssetLoader(EditedMediaItem editedMediaItem, Looper looper, Listener listener) {
            return new SdVideoStopFrameAssetLoader(looper, listener);
        }
    }
}
