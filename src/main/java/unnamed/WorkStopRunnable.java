/*
 * Calls the static Processor.a with the held processor, work id and fixed flag on whichever thread
 * runs this.
 */
package unnamed;

import androidx.work.impl.Processor;
import androidx.work.impl.model.WorkGenerationalId;

// The flag handed to the processor is always false.
public final class WorkStopRunnable implements Runnable {
  public final Processor processor;
  public final WorkGenerationalId workId;
  public final boolean reschedule;

  public WorkStopRunnable(Processor processor, WorkGenerationalId workId) {
    this.processor = processor;
    this.workId = workId;
    this.reschedule = false;
  }

  @Override
  public final void run() {
    Processor.a(processor, workId, reschedule);
  }
}
