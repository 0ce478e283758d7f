/*
 * A WorkManager execution listener. When c() is called with a finished work's generational id, it
 * bundles that id with the work specs, configuration and database captured at construction into a
 * SchedulersTask of kind 0. It then submits that task to the executor it was given.
 */
package unnamed;

import androidx.work.Configuration;
import androidx.work.impl.ExecutionListener;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.utils.taskexecutor.SerialExecutor;

import java.util.List;
import java.util.concurrent.Executor;

public final class ExecutionFinishedListener implements ExecutionListener {

    public final Executor executor;
    public final List workSpecs;
    public final Configuration configuration;
    public final WorkDatabase database;

    public ExecutionFinishedListener(SerialExecutor serialExecutor, List workSpecs, Configuration configuration, WorkDatabase database) {
        this.executor = serialExecutor;
        this.workSpecs = workSpecs;
        this.configuration = configuration;
        this.database = database;
    }

    @Override
    public final void c(WorkGenerationalId workGenerationalId, boolean needsReschedule) {
        List workSpecs = this.workSpecs;
        Configuration configuration = this.configuration;
        WorkDatabase database = this.database;
        int flag = Schedulers.a;
        // The task is handed to the executor rather than run directly inside c().
        Runnable command =
                new SchedulersTask(workSpecs, workGenerationalId, configuration, database, 0);
        executor.execute(command);
    }
}
