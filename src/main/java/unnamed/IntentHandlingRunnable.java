/*
 * Runs handleIntent on the stored service, then completes the stored task source with a null
 * result, so anything waiting on its task learns that handling is over.
 */
package unnamed;

import android.content.Intent;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.EnhancedIntentService;

// The service handles the intent; the task source gets its result afterwards, even if handling fails.
public final class IntentHandlingRunnable implements Runnable {
  public final EnhancedIntentService service;
  public final Intent intent;
  public final TaskCompletionSource taskSource;

  public IntentHandlingRunnable(EnhancedIntentService service, Intent intent, TaskCompletionSource taskSource) {
    this.service = service;
    this.intent = intent;
    this.taskSource = taskSource;
  }

  @Override
  public final void run() {
    Intent intent = this.intent;
    TaskCompletionSource taskCompletionSource = this.taskSource;
    int TASK_EXCEPTION = EnhancedIntentService.h;
    EnhancedIntentService service = this.service;
    try {
      service.handleIntent(intent);
    } finally {
      // Because this sits in finally, an exception from handleIntent still propagates out of run,
      // while the task completes successfully rather than with that exception. Running twice would
      // call setResult on an already completed source, which throws IllegalStateException.
      taskCompletionSource.setResult(null);
    }
  }
}
