/*
 * A SynchronizationGuard critical section that runs one call on an Uploader's event store for a
 * TransportContext; type 0 calls T, any other type calls e0, and the result is returned.
 */
package unnamed;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class UploaderTask implements SynchronizationGuard.CriticalSection {
    public final int type;
    public final Uploader uploader;
    public final TransportContext transportContext;

    public UploaderTask(Uploader uploader, TransportContext transportContext, int i) {
        this.type = i;
        this.uploader = uploader;
        this.transportContext = transportContext;
    }

    @Override
    public final Object execute() {
        int i = this.type;
        TransportContext transportContext = this.transportContext;
        Uploader uploader = this.uploader;
        // Which store call runs depends only on type; the guard that runs execute supplies any
        // locking around it.
        switch (i) {
            case 0:
                return uploader.eventStore.T(transportContext);
            default:
                return uploader.eventStore.e0(transportContext);
        }
    }
}
