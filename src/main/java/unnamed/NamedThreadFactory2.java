/*
 * Thread factory that names each new thread with the stored name. Kinds 0 and 1 build a plain
 * Thread, and any other kind delegates to ai.b.
 */
package unnamed;

import androidx.media3.common.util.Util;

import com.applovin.exoplayer2.l.ai;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory2 implements ThreadFactory {
    public final int kind;
    public final String name;

    public NamedThreadFactory2(String str, int i) {
        this.kind = i;
        this.name = str;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                int i = Util.a;
                // The thread is returned unstarted and takes its daemon status and priority from
                // the thread calling newThread.
                return new Thread(runnable, this.name);
            case 1:
                int i2 = Util.a;
                return new Thread(runnable, this.name);
            default:
                Thread b = ai.b(this.name, runnable);
                return b;
        }
    }
}
