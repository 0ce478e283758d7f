// Stand-in for com.google.firebase.dynamiclinks.PendingDynamicLinkData (Firebase Dynamic Links, not served by any registry).
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/** A dynamic link that opened the app. */
public class PendingDynamicLinkData {
    private final Uri link;

    public PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
