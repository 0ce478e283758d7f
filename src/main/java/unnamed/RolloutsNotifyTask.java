package unnamed;

import com.google.firebase.remoteconfig.interop.rollouts.RolloutsState;
import com.google.firebase.remoteconfig.interop.rollouts.RolloutsStateSubscriber;

/**
 * Hands a rollouts state to one subscriber, on the executor it is posted to.
 */
public final class RolloutsNotifyTask implements Runnable {

    public final RolloutsStateSubscriber subscriber;
    public final RolloutsState state;
    public final int kind;

    public RolloutsNotifyTask(RolloutsStateSubscriber subscriber, RolloutsState state, int kind) {
        this.subscriber = subscriber;
        this.state = state;
        this.kind = kind;
    }

    @Override
    public final void run() {
        subscriber.onRolloutsStateChanged(state);
    }
}
