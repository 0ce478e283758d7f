/*
 * Runnable that attaches or detaches one Observer on one LiveData when run. LiveData asserts the
 * main thread for both calls, so this must run on the main thread.
 */
package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;


public final class ObserverRunnable implements Runnable {
    public final int kind;
    public final LiveData liveData;
    public final Observer observer;

    public ObserverRunnable(LiveData liveData, Observer observer, int i) {
        this.kind = i;
        this.liveData = liveData;
        this.observer = observer;
    }

    @Override
    public final void run() {
        Observer observer = this.observer;
        LiveData liveData = this.liveData;
        // Kind 0 starts observing forever with the observer; every other kind removes it.
        switch (this.kind) {
            case 0:
                // observeForever keeps delivering updates, whatever any lifecycle does, until
                // removeObserver runs, as the other kind does.
                liveData.observeForever(observer);
                return;
            default:
                liveData.removeObserver(observer);
                return;
        }
    }
}
