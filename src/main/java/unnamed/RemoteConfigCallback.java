/*
 * Routes both outcomes of a Play services Task to static RemoteConfigManager methods: failure goes
 * to b with the exception, and success goes to a with the result.
 */
package unnamed;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.perf.config.RemoteConfigManager;

public final class RemoteConfigCallback implements OnSuccessListener, OnFailureListener {

    public final RemoteConfigManager manager;

    public RemoteConfigCallback(final RemoteConfigManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onFailure(final Exception ex) {
        RemoteConfigManager.b(this.manager, ex);
    }

    @Override
    public final void onSuccess(final Object o) {
        // The task result must be a Boolean or this cast throws ClassCastException; a null result
        // is passed on as null.
        RemoteConfigManager.a(this.manager, (Boolean)o);
    }
}
