/*
 * Runnable whose work depends on which constructor built it: the CameraX constructor sets mode 0
 * and the ListenableFuture constructor sets mode 1. In mode 0, run posts a call to CameraX.b on
 * the executor, passing the instance, its context, the executor, the completer and the timeout. In
 * mode 1, run posts a SwitchRunnable for the future, completer and timeout on the same executor.
 * Either way, run itself only posts work and returns at once.
 */
package unnamed;

import android.content.Context;

import androidx.camera.core.CameraX;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public final class CameraInitRunnable implements Runnable {
    public final Executor executor;
    public final int mode;
    public final CallbackToFutureAdapter.Completer completer;
    public final Object source;
    public final long timeoutMs;

    public CameraInitRunnable(CameraX cameraX, Executor executor, long timeoutMs, CallbackToFutureAdapter.Completer completer) {
        this.mode = 0;
        this.source = cameraX;
        this.executor = executor;
        this.timeoutMs = timeoutMs;
        this.completer = completer;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        Object obj = this.source;
        switch (mode) {
            case 0:
                CameraX cameraX = (CameraX) obj;
                Executor executor = this.executor;
                long timeoutMs = this.timeoutMs;
                CallbackToFutureAdapter.Completer completer = this.completer;
                // The context is read from the CameraX instance on the calling thread, before the
                // work is posted.
                Context context = cameraX.j;
                executor.execute(() -> CameraX.b(cameraX, context, executor, completer, timeoutMs));
                return;
            default:
                this.executor.execute(new SwitchRunnable((ListenableFuture) obj, this.completer, this.timeoutMs, 0));
                return;
        }
    }

    public CameraInitRunnable(Executor executor, ListenableFuture listenableFuture, CallbackToFutureAdapter.Completer completer, long timeoutMs) {
        this.mode = 1;
        this.executor = executor;
        this.source = listenableFuture;
        this.completer = completer;
        this.timeoutMs = timeoutMs;
    }
}
