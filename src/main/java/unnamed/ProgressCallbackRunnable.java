package unnamed;

import com.facebook.GraphRequest;

public final class ProgressCallbackRunnable implements Runnable {
    public final GraphRequest.Callback callback;
    public final long progress;
    public final long total;

    /**
     * progress and total are handed to the callback. The callback must be an OnProgressCallback,
     * or run throws ClassCastException.
     */
    public ProgressCallbackRunnable(GraphRequest.Callback callback, long progress, long total) {
        this.callback = callback;
        this.progress = progress;
        this.total = total;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ((GraphRequest.OnProgressCallback) this.callback).onProgress(this.progress, this.total);
    }
}
