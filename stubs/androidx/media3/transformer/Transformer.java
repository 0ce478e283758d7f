// Stand-in for androidx.media3.transformer.Transformer (media3-transformer, not served by any registry).
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Exports edited media to a file. There is no encoding pipeline here: an export asks the asset
 * loader to start, and every loader reports that it cannot, so the export ends in onError.
 */
public final class Transformer {
    private final List<Listener> listeners;
    private final AssetLoader.Factory assetLoaderFactory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AssetLoader assetLoader;

    Transformer(List<Listener> listeners, AssetLoader.Factory assetLoaderFactory) {
        this.listeners = listeners;
        this.assetLoaderFactory = assetLoaderFactory;
    }

    /**
     * outputPath is ignored and no file is written: unlike the library, which exports to that
     * path, an export here can only end in onError on the main looper, never in onCompleted.
     */
    public void start(EditedMediaItem editedMediaItem, String outputPath) {
        final Composition composition = new Composition(editedMediaItem);
        AssetLoader.Listener loaderListener = exception -> handler.post(() -> {
            for (Listener listener : listeners) {
                listener.onError(composition, new ExportResult(), exception);
            }
        });
        // The library falls back to its default asset loader when none is set; this stub reports
        // an error instead.
        if (assetLoaderFactory == null) {
            loaderListener.onError(new ExportException("No asset loader to read the input",
                    null, ExportException.ERROR_CODE_UNSPECIFIED));
            return;
        }
        assetLoader = assetLoaderFactory.createAssetLoader(editedMediaItem, Looper.getMainLooper(), loaderListener);
        assetLoader.start();
    }

    public void cancel() {
        if (assetLoader != null) {
            assetLoader.release();
            assetLoader = null;
        }
        handler.removeCallbacksAndMessages(null);
    }

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {
        }

        default void onFallbackApplied(Composition composition, TransformationRequest originalTransformationRequest,
                                       TransformationRequest fallbackTransformationRequest) {
        }

        /** Declared because a caller overrides it; nothing here calls it. */
        default void b() {
        }
    }

    public static final class Builder {
        private final List<Listener> listeners = new ArrayList<>();
        private AssetLoader.Factory assetLoaderFactory;

        public Builder(Context context) {
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Builder setAssetLoaderFactory(AssetLoader.Factory factory) {
            this.assetLoaderFactory = factory;
            return this;
        }

        public Transformer build() {
            return new Transformer(new ArrayList<>(listeners), assetLoaderFactory);
        }
    }
}
