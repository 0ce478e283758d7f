package unnamed;

import java.util.concurrent.Executor;

/**
 * Runs each task at once on the calling thread, for task continuations that need no thread hop.
 */
public final class TaskExecutor implements Executor {

    public final int kind;

    public TaskExecutor(int kind) {
        this.kind = kind;
    }

    @Override
    public final void execute(Runnable command) {
        command.run();
    }
}
