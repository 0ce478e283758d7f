package unnamed;

import java.util.concurrent.Executor;

/**
 * Runs each task at once on the calling thread; the profile write already runs on its own
 * single-thread executor.
 */
public final class InlineExecutor implements Executor {

    public final int kind;

    public InlineExecutor(int kind) {
        this.kind = kind;
    }

    @Override
    public final void execute(Runnable command) {
        command.run();
    }
}
