package unnamed;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

/**
 * Branches of CompositeCallback that are lambdas of datatransport (Uploader) internals; left out of the build
 * (see README): the served libraries hold the originals and no built code dispatches these ops.
 */
public final class CompositeCallbackLibraryBranches implements SynchronizationGuard.CriticalSection {
    public final Object first;
    public final Object second;
    public final Object third;
    public final long time;

    /**
     * This form is the only one execute accepts.
     */
    public CompositeCallbackLibraryBranches(Uploader uploader, Iterable iterable, TransportContext transportContext, long j) {
        this.first = uploader;
        this.second = iterable;
        this.third = transportContext;
        this.time = j;
    }

    @Override
    public final Object execute() {
        Uploader uploader = (Uploader) this.first;
        EventStore eventStore = uploader.eventStore;
        Iterable iterable = (Iterable) this.second;
        eventStore.U(iterable);
        // The events are stored first. Then y0 gets the clock value plus time; for example, clock
        // 1000 and time 500 pass 1500.
        eventStore.y0(uploader.g.a() + this.time, (TransportContext) this.third);
        return null;
    }
}
