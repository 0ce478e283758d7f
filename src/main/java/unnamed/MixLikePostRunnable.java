/*
 * Posts a sticky EventBus event carrying a mix id and the composition's like count and liked flag.
 * The fields are read when the task runs, not when it is constructed, and later subscribers still
 * receive the last event posted.
 */
package unnamed;

import com.norvenia.photolab.events.MixLikeEvent;
import com.norvenia.photolab.models.CompositionModel;

import org.greenrobot.eventbus.EventBus;

public final class MixLikePostRunnable implements Runnable {
    public final long mixId;
    public final CompositionModel composition;

    public MixLikePostRunnable(long mixId, CompositionModel composition) {
        this.mixId = mixId;
        this.composition = composition;
    }

    @Override
    public final void run() {
        EventBus.getDefault().postSticky(new MixLikeEvent(this.mixId, this.composition.likes, this.composition.meLiked));
    }
}
