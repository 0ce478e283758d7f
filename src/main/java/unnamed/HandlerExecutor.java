/*
 * Runs each submitted task by posting it to the stored Handler, so it executes later on that
 * handler's thread rather than on the caller's. Kind 0, 1 and every other value all take the same
 * post path.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {
    public final int kind;
    public final Handler handler;

    public HandlerExecutor(int kind, Handler handler) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final void execute(Runnable runnable) {
        Handler handler = this.handler;
        switch (this.kind) {
            case 0:
                handler.post(runnable);
                return;
            case 1:
                handler.post(runnable);
                return;
            default:
                handler.post(runnable);
        }
    }
}
