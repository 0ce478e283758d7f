// Stand-in for androidx.media3.transformer.AssetLoader (media3-transformer, not served by any registry).
package androidx.media3.transformer;

import android.os.Looper;

/** Reads an item's samples for an export. */
public interface AssetLoader {
    void start();

    void release();

    interface Factory {
        AssetLoader createAssetLoader(EditedMediaItem editedMediaItem, Looper looper, Listener listener);
    }

    interface Listener {
        void onError(ExportException exportException);
    }
}
