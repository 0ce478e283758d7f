package com.norvenia.photolab.activities;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Handles a pending dynamic link. If the result carries a link, this screen is replaced by the
 * deep-link screen opened on that link.
 */
class MainActivity$2 implements OnSuccessListener<PendingDynamicLinkData> {
    public final MainActivity activity;

    public MainActivity$2(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
        // A null result means there is no pending link; it is logged as null and ignored.
        Uri uri = pendingDynamicLinkData != null ? pendingDynamicLinkData.getLink() : null;
        Log.i(MainActivity.logTag, "FirebaseDynamicLinks onSuccess: " + uri);
        if (UtilsCommon.isEmpty(uri)) {
            return;
        }
        // The fifth argument is true when the analytics wrapper is not idle.
        Intent intent = DeepLinksActivity.createIntent(this.activity, null, null, null, !AnalyticsWrapper.getInstance(this.activity).isIdle(), false);
        intent.setData(uri);
        MainActivity mainActivity = this.activity;
        // startActivity after finish still launches the deep-link screen, and the main screen
        // leaves the back stack.
        mainActivity.finish();
        mainActivity.startActivity(intent);
    }
}
