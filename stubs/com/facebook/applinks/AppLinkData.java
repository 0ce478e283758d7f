// Stand-in for com.facebook.applinks.AppLinkData (Facebook SDK applinks module, not served by any registry).
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

/** A deferred app link: the link the app was installed through, and its ref. */
public class AppLinkData {
    private final Uri targetUri;
    private final String ref;

    public AppLinkData(Uri targetUri, String ref) {
        this.targetUri = targetUri;
        this.ref = ref;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public String getRef() {
        return ref;
    }

    /**
     * Asks for the link the app was installed through. That answer comes from Facebook's servers,
     * which the stand-in has not: the handler always hears that there is none.
     */
    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        completionHandler.onDeferredAppLinkDataFetched(null);
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
