// Stand-in for com.facebook.applinks.AppLinkData (Facebook SDK applinks module, not served by any registry).
package com.facebook.applinks;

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

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }
}
