package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.Objects;

/**
 * Branches of UploadTask that are lambdas of datatransport (Uploader) internals; left out of the build
 * (see README): the served libraries hold the originals and no built code dispatches these ops.
 */
public final class UploadTaskLibraryBranches implements Runnable {

    public final int mode;

    public final Object uploader;
    public final Object context;
    public final Object completion;

    public final int attempt;

    public UploadTaskLibraryBranches(
            Uploader uploader,
            TransportContext transportContext, int attemptNumber, Runnable completion
    ) {
        this.mode = 0;
        this.uploader = uploader;
        this.context = transportContext;
        this.attempt = attemptNumber;
        this.completion = completion;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0:
                Uploader uploader = (Uploader)this.uploader;
                TransportContext transportContext = (TransportContext)this.context;
                Runnable completion = (Runnable)this.completion;
                int attempt = this.attempt;
                SynchronizationGuard guard = uploader.f;
                try {
                    EventStore eventStore = uploader.c;
                    Objects.requireNonNull(eventStore);
                    guard.b(new StoreEventsForDestinationAction(eventStore, 17));

                    NetworkInfo networkInfo = ((ConnectivityManager)uploader.a.getSystemService("connectivity"))
                            .getActiveNetworkInfo();
                    // With no active connected network, the attempt is deferred through the guard
                    // instead of uploading now.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        uploader.a(transportContext, attempt);
                    } else {
                        guard.b(new DeferTransportContextAction(uploader, transportContext, attempt, 3));
                    }
                } catch (SynchronizationException e) {
                    // If the guard cannot synchronize, the context is rescheduled with the attempt
                    // number raised by one.
                    uploader.d.a(transportContext, attempt + 1);
                } finally {
                    // completion runs on every path, including when an unchecked exception
                    // propagates out of run.
                    completion.run();
                }
                return;
        }
    }
}
