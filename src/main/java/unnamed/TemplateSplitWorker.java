/*
 * Callable that repeatedly polls a shared queue of split tasks, loads processing results for
 * unfinished ones and puts them back until they finish. Finished tasks bump a shared counter.
 * Successful ones store their result under the template id in the shared map and trigger the ready
 * callback. It returns null once a poll finds the queue empty, and aborts with
 * InterruptedException when the parent thread is interrupted.
 */
package unnamed;

import com.norvenia.photolab.doll.DollProcessor;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.services.processing.TemplateProcessingSplitTask;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class TemplateSplitWorker implements Callable<Object> {
    public final ConcurrentLinkedQueue queue;
    /**
     * The interrupt flag of this parent thread, not of the thread running call, is what stops the
     * work.
     */
    public final Thread thread;
    public final ExecutorService executor;
    public final AtomicInteger completedCount;
    public final Map results;
    public final DollProcessor.OnReadyCallback readyCallback;

    public TemplateSplitWorker(
            ConcurrentLinkedQueue taskQueue, Thread parentThread, ExecutorService executor,
            AtomicInteger completedCount,
            int metrics, ConcurrentHashMap results, CallbackDispatcher2 readyCallback
    ) {
        this.queue = taskQueue;
        this.thread = parentThread;
        this.executor = executor;
        this.completedCount = completedCount;
        this.results = results;
        this.readyCallback = readyCallback;
    }

    @Override
    public Object call() throws InterruptedException {

        while (true) {
            // poll returns null when the queue is empty at that instant, which ends this worker
            // even if a task is re-offered to the queue afterwards.
            TemplateProcessingSplitTask task = (TemplateProcessingSplitTask) this.queue.poll();
            if (task == null) {
                return null;
            }

            TemplateModel model = task.input;
            Objects.toString(model);
            if (this.thread.isInterrupted()) {
                // shutdownNow interrupts the executor's running tasks and drops its waiting ones
                // before this worker throws.
                this.executor.shutdownNow();
                throw new InterruptedException();
            }

            // A task that is already finished skips loadProcessingResult() and goes to counting
            // below.
            if (!task.isFinished()) {
                Objects.toString(model);
                task.loadProcessingResult();
            }

            if (!task.isFinished()) {
                Objects.toString(model);
                // Not done yet: put it back for another pass
                this.queue.offer(task);
            } else {
                // The counter counts every finished task, failed ones included; only successes
                // reach the map and the callback.
                this.completedCount.incrementAndGet();
                if (task.isSuccessful()) {
                    Integer id = (int) model.id;
                    this.results.put(id, task.result);
                    // The callback runs only when one was given; the cast holds because the
                    // constructor accepts only CallbackDispatcher2.
                    DollProcessor.OnReadyCallback callback = this.readyCallback;
                    if (callback != null) {
                        ((CallbackDispatcher2) callback).refreshDollState();
                    }
                }
            }
        }
    }
}
