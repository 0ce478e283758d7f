/*
 * Copies the outcome of a finished Task into the held TaskCompletionSource and always returns
 * null, so the continuation's own task resolves to null. Only successful results and non-null
 * exceptions are forwarded. A cancelled task has a null exception, so it leaves the source
 * incomplete.
 */
package unnamed;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.internal.common.Utils;

import java.util.concurrent.ExecutorService;

public final class TaskCompletionContinuation implements Continuation {
    public final int kind;
    public final TaskCompletionSource source;

    public TaskCompletionContinuation(int i, TaskCompletionSource taskCompletionSource) {
        this.kind = i;
        this.source = taskCompletionSource;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        TaskCompletionSource taskCompletionSource = this.source;
        switch (this.kind) {
            case 0:
                // Kind 0 forwards the outcome with trySet, so a source that is already set is left as is.
                if (task.isSuccessful()) {
                    // getResult is read only after isSuccessful, so it cannot throw here.
                    taskCompletionSource.trySetResult(task.getResult());
                    return null;
                } else if (task.getException() == null) {
                    return null;
                } else {
                    taskCompletionSource.trySetException(task.getException());
                    return null;
                }
            case 1:
                // Kind 1 forwards the outcome with set, which fails on a source that is already set.
                if (task.isSuccessful()) {
                    // If the source is already complete, setResult throws, and that exception
                    // fails the task returned by continueWith instead of reaching the source.
                    taskCompletionSource.setResult(task.getResult());
                    return null;
                } else if (task.getException() == null) {
                    return null;
                } else {
                    // setException on a source that is already complete throws in the same way.
                    taskCompletionSource.setException(task.getException());
                    return null;
                }
            default:
                // Any other kind forwards the outcome like kind 0.
                if (task.isSuccessful()) {
                    taskCompletionSource.trySetResult(task.getResult());
                    return null;
                } else if (task.getException() == null) {
                    return null;
                } else {
                    taskCompletionSource.trySetException(task.getException());
                    return null;
                }
        }
    }
}
