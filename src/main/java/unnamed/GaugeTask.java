/*
 * A Runnable that holds back a GaugeManager call for one session id and application process state
 * until an executor runs it. Type 0 calls the static d and any other type calls c; each gets the
 * same manager, id and state captured at construction.
 */
package unnamed;

import com.google.firebase.perf.session.gauges.GaugeManager;
import com.google.firebase.perf.v1.ApplicationProcessState;

public final class GaugeTask implements Runnable {
    public final int type;
    public final ApplicationProcessState processState;
    public final GaugeManager gaugeManager;
    /**
     * Captured when the task is built, so the call uses the session id from scheduling time, not
     * from run time.
     */
    public final String sessionId;

    public GaugeTask(GaugeManager gaugeManager, String str, ApplicationProcessState applicationProcessState, int i) {
        this.type = i;
        this.gaugeManager = gaugeManager;
        this.sessionId = str;
        this.processState = applicationProcessState;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.type;
        GaugeManager gaugeManager = this.gaugeManager;
        ApplicationProcessState applicationProcessState = this.processState;
        String str = this.sessionId;
        switch (i) {
            case 0:
                GaugeManager.d(gaugeManager, str, applicationProcessState);
                return;
            default:
                GaugeManager.c(gaugeManager, str, applicationProcessState);
                return;
        }
    }
}
