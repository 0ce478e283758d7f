package unnamed;

import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;

import java.util.HashMap;

/**
 * Branches of ShareItemClickHandler that are lambdas of Firebase Remote Config (ConfigCacheClient) internals;
 * left out of the build (see README): the served libraries hold the originals and no built code dispatches
 * these ops.
 */
public final class ShareItemClickHandlerLibraryBranches implements SuccessContinuation {
    public final boolean flag;
    public final Object payload;
    public final Object target;

    public ShareItemClickHandlerLibraryBranches(Object target, boolean flag, Object payload) {
        this.target = target;
        this.flag = flag;
        this.payload = payload;
    }

    @Override
    public final Task then(Object obj) {
        ConfigCacheClient configCacheClient = (ConfigCacheClient) this.target;
        boolean flag = this.flag;
        ConfigContainer configContainer = (ConfigContainer) this.payload;
        HashMap hashMap = ConfigCacheClient.d;
        // The cached task is replaced only when flag is set, and the swap happens under the
        // client's lock. Either way the container comes back as a completed task.
        if (flag) {
            synchronized (configCacheClient) {
                configCacheClient.c = Tasks.forResult(configContainer);
            }
        } else {
            configCacheClient.getClass();
        }
        return Tasks.forResult(configContainer);
    }
}
