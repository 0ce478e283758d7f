/*
 * Takes one memory reading from a MemoryGaugeCollector for a given Timer and keeps it. Both values
 * of the type tag run the same steps. The collector's c method is called with the timer; a
 * non-null AndroidMemoryReading is added to the collector's b collection, and a null result is
 * dropped.
 */
package unnamed;

import com.google.firebase.perf.logging.AndroidLogger;
import com.google.firebase.perf.session.gauges.MemoryGaugeCollector;
import com.google.firebase.perf.util.Timer;
import com.google.firebase.perf.v1.AndroidMemoryReading;

public final class MemoryGaugeTask implements Runnable {

    /**
     * Picks a branch in run, but 0 and every other value end in the same collector calls.
     */
    public final int type;

    public final MemoryGaugeCollector collector;
    public final Timer timer;

    public MemoryGaugeTask(MemoryGaugeCollector collector, Timer timer, int type) {
        this.type = type;
        this.collector = collector;
        this.timer = timer;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                MemoryGaugeCollector memoryGaugeCollector = this.collector;
                Timer timer = this.timer;
                AndroidLogger androidLogger = MemoryGaugeCollector.f;
                AndroidMemoryReading reading = memoryGaugeCollector.c(timer);
                // A null reading returns without adding anything, so the collection never receives
                // a null entry from this task.
                if (reading != null) {
                    memoryGaugeCollector.b.add(reading);
                    return;
                }
                return;
            default:
                MemoryGaugeCollector memoryGaugeCollector2 = this.collector;
                Timer timer2 = this.timer;
                AndroidLogger androidLogger2 = MemoryGaugeCollector.f;
                AndroidMemoryReading reading2 = memoryGaugeCollector2.c(timer2);
                if (reading2 != null) {
                    memoryGaugeCollector2.b.add(reading2);
                    return;
                }
                return;
        }
    }
}
