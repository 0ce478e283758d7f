/*
 * Runnable that calls one of two static methods of a WorkManager DelayMetCommandHandler, chosen by
 * kind.
 */
package unnamed;

import androidx.work.impl.background.systemalarm.DelayMetCommandHandler;

public final class DelayMetRunner implements Runnable {

    public final int kind;

    public final DelayMetCommandHandler handler;

    public DelayMetRunner(DelayMetCommandHandler delayMetCommandHandler, int i) {
        this.kind = i;
        this.handler = delayMetCommandHandler;
    }

    @Override // java.lang.Runnable
    public final void run() {
        DelayMetCommandHandler delayMetCommandHandler = this.handler;
        // Kinds 0 and 1, and any value outside 0 to 3, call c; kinds 2 and 3 call b. Because
        // several values share a target, a new kind needing a different call must get its own case
        // here.
        switch (this.kind) {
            case 0:
                DelayMetCommandHandler.c(delayMetCommandHandler);
                return;
            case 1:
                DelayMetCommandHandler.c(delayMetCommandHandler);
                return;
            case 2:
                DelayMetCommandHandler.b(delayMetCommandHandler);
                return;
            case 3:
                DelayMetCommandHandler.b(delayMetCommandHandler);
                return;
            default:
                DelayMetCommandHandler.c(delayMetCommandHandler);
                return;
        }
    }
}
