package unnamed;

import com.facebook.GraphRequest;

public final class ProgressCallbackRunnable implements Runnable {
    public final GraphRequest.Callback callback;

    /**
     * progress and total are discarded. The callback must be an OnProgressCallback, or run throws
     * ClassCastException.
     */
    public ProgressCallbackRunnable(GraphRequest.Callback callback, long progress, long total) {
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ((GraphRequest.OnProgressCallback) this.callback).a();
    }
}
