/*
 * Continuation that, on Android O or later, reacts to a prior task whose Integer result is 402. In
 * that case it runs FcmBroadcastProcessor.a with the stored context, intent and flag and chains a
 * further step. In every other case it returns the prior task unchanged.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.util.PlatformVersion;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FcmBroadcastProcessor;

public final class FcmRetryContinuation implements Continuation {
    public final Context context;
    public final Intent intent;
    public final boolean flag;

    public FcmRetryContinuation(Context context, Intent intent, boolean flag) {
        this.context = context;
        this.intent = intent;
        this.flag = flag;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        Object obj = FcmBroadcastProcessor.c;
        // isAtLeastO is checked first, so getResult is never called below O. On O and later, a
        // failed prior task makes getResult throw.
        return PlatformVersion.isAtLeastO() && ((Integer) task.getResult()).intValue() == 402 ? FcmBroadcastProcessor.a(this.context, this.intent, this.flag).continueWith(new TaskExecutor(16), new MultiPurposeDispatcher(1)) : task;
    }
}
