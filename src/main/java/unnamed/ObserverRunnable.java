package unnamed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.norvenia.photolab.PhotoLab;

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
        int i = this.kind;
        Observer observer = this.observer;
        LiveData liveData = this.liveData;
        // Kind 0 calls h with the observer; every other kind calls l. The PhotoLab.TAG locals are
        // unused.
        switch (i) {
            case 0:
                liveData.observeForever(observer);
                return;
            default:
                liveData.removeObserver(observer);
                return;
        }
    }
}
