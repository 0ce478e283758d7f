package unnamed;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationException;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.norvenia.photolab.fragments.PhotoChooserPagerFragment;

import java.util.List;
import java.util.Objects;

/**
 * Runs one of two unrelated jobs chosen by mode: 0 is a transport upload attempt, 1 adds gallery
 * photos to a fragment. The fields are typed Object because each mode stores different types in
 * them.
 */
public final class UploadTask implements Runnable {

    public final int mode;

    public final Object uploader;
    public final Object context;
    public final Object completion;

    public final int attempt;

    public UploadTask(
            Uploader uploader,
            TransportContext transportContext, int attemptNumber, Runnable completion
    ) {
        this.mode = 0;
        this.uploader = uploader;
        this.context = transportContext;
        this.attempt = attemptNumber;
        this.completion = completion;
    }

    public UploadTask(PhotoChooserPagerFragment fragment, List tabs, ImageView imageView, int attempt) {
        this.mode = 1;
        this.uploader = fragment;
        this.context = tabs;
        this.completion = imageView;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        // Any mode other than 0 takes the gallery branch, and its casts would fail on upload
        // fields.
        switch (this.mode) {
            default:
                PhotoChooserPagerFragment.addGalleryPhotos(
                        (PhotoChooserPagerFragment)this.uploader,
                        (List)this.context,
                        (ImageView)this.completion,
                        this.attempt);
                return;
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
