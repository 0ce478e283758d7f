/*
 * Takes one CPU reading from a CpuGaugeCollector for a given Timer and keeps it. Either value of
 * the type tag leads to the same steps. The collector's b method is called with the timer; a
 * non-null CpuMetricReading is added to the collector's a collection, and a null result is
 * dropped.
 */
package unnamed;

import com.google.firebase.perf.logging.AndroidLogger;
import com.google.firebase.perf.session.gauges.CpuGaugeCollector;
import com.google.firebase.perf.util.Timer;
import com.google.firebase.perf.v1.CpuMetricReading;

public final class CpuGaugeTask implements Runnable {

    /**
     * Picks a branch in run, but 0 and every other value end in the same collector calls.
     */
    public final int type;

    public final CpuGaugeCollector collector;
    public final Timer timer;

    public CpuGaugeTask(CpuGaugeCollector collector, Timer timer, int type) {
        this.type = type;
        this.collector = collector;
        this.timer = timer;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                CpuGaugeCollector cpuGaugeCollector = this.collector;
                Timer timer = this.timer;
                AndroidLogger androidLogger = CpuGaugeCollector.g;
                CpuMetricReading reading = cpuGaugeCollector.b(timer);
                // A null reading returns without adding anything, so the collection never receives
                // a null entry from this task.
                if (reading != null) {
                    cpuGaugeCollector.a.add(reading);
                    return;
                }
                return;
            default:
                CpuGaugeCollector cpuGaugeCollector2 = this.collector;
                Timer timer2 = this.timer;
                AndroidLogger androidLogger2 = CpuGaugeCollector.g;
                CpuMetricReading reading2 = cpuGaugeCollector2.b(timer2);
                if (reading2 != null) {
                    cpuGaugeCollector2.a.add(reading2);
                    return;
                }
                return;
        }
    }
}
