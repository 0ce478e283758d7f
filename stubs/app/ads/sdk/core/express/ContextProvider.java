// Stand-in for app.ads.sdk.core.express.ContextProvider (an ad SDK's context holder; no source in the
// tree and no registry serves it).
package app.ads.sdk.core.express;

import android.content.Context;

/** The process's application context, for code that has no context of its own. */
public final class ContextProvider {
    private ContextProvider() {
    }

    /** The running Application (from the process's ActivityThread), or null before it exists. */
    public static Context getContext() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
