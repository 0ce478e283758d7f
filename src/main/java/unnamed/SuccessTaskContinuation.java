package unnamed;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Success step that ignores the previous task's result and completes with the value it was given:
 * a config fetch answers with its fetch response once the fetched container is stored.
 */
public final class SuccessTaskContinuation implements SuccessContinuation<Object, Object> {

    public final Object value;
    public final int kind;

    public SuccessTaskContinuation(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final Task<Object> then(Object ignored) {
        return Tasks.forResult(value);
    }
}
