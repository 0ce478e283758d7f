/*
 * One class fills four callback roles, and the meaning of its fields depends on which role the
 * caller uses. As a CriticalSection, target is an Uploader and argument a TransportContext. As a
 * Continuation, built by the dedicated constructor, target is a ConfigFetchHandler and argument a
 * HashMap. As a listener event, type 0 notifies an AnalyticsListener, and other types pass target
 * as event time, with argument and time, to a_2.z.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;

import java.util.HashMap;
import java.util.Map;

public final class MultiRoleTask implements ListenerSet.Event, com.applovin.exoplayer2.l.p.a_2, SynchronizationGuard.CriticalSection, Continuation {
    public final int type;
    public final long time;
    public final Object target;
    public final Object argument;

    public MultiRoleTask(Object obj, Object obj2, long j, int i) {
        this.type = i;
        this.target = obj;
        this.argument = obj2;
        this.time = j;
    }

    public MultiRoleTask(ConfigFetchHandler configFetchHandler, long j, HashMap hashMap) {
        // Type is set to 3, a value no switch case names; then and execute never read type.
        this.type = 3;
        this.target = configFetchHandler;
        this.time = j;
        this.argument = hashMap;
    }

    @Override // com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
    public final Object execute() {
        Uploader uploader = (Uploader) this.target;
        TransportContext transportContext = (TransportContext) this.argument;
        long j = this.time;
        // time is added to the value from g.a() before being passed to y0: a reading of 1000 with
        // time 500 gives 1500.
        long nextCallTime = uploader.g.a() + j;
        uploader.c.y0(nextCallTime, transportContext);
        return null;
    }

    @Override // com.google.android.gms.tasks.Continuation
    public final Object then(Task task) {
        ConfigFetchHandler configFetchHandler = (ConfigFetchHandler) this.target;
        Map map = (Map) this.argument;
        int[] iArr = ConfigFetchHandler.k;
        // time and the map go to b with the finished task, so b runs only after the task it
        // continues has completed.
        return configFetchHandler.b(this.time, task, map);
    }

    @Override
    public final void invoke(Object obj) {
        switch (this.type) {
            case 0:
                ((AnalyticsListener) obj).k();
                return;
            default:
                com.applovin.exoplayer2.a.b_2.a_2 eventTime = (com.applovin.exoplayer2.a.b_2.a_2) this.target;
                com.applovin.exoplayer2.a.b_2 listener = (com.applovin.exoplayer2.a.b_2) obj;
                com.applovin.exoplayer2.a.a_2.z(eventTime, this.argument, this.time, listener);
                return;
        }
    }
}
