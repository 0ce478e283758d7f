package com.norvenia.photolab.activities;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.applinks.AppLinkData;
import com.norvenia.photolab.activities.deeplink.DeepLinksActivity;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Handles a deferred app link the same way as a dynamic link: this screen is replaced by the
 * deep-link screen on the target URI.
 */
class MainActivity$3 implements AppLinkData.CompletionHandler {
    public final MainActivity activity;

    public MainActivity$3(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
        // Any throwable is recorded as a crash and swallowed, so this callback never throws back
        // into the SDK.
        try {
            Uri targetUri = appLinkData != null ? appLinkData.getTargetUri() : null;
            // A missing link data object or an empty target only logs and stops.
            if (UtilsCommon.isEmpty(targetUri)) {
                Log.i(MainActivity.logTag, "onDeferredAppLink: AppLinkData is Null");
                return;
            }
            Intent intent = DeepLinksActivity.createIntent(this.activity, null, null, null, !AnalyticsWrapper.getInstance(this.activity).isIdle(), false);
            intent.setData(targetUri);
            MainActivity mainActivity = this.activity;
            mainActivity.finish();
            mainActivity.startActivity(intent);
            // The ref is logged only after the deep-link screen has been started.
            Log.i(MainActivity.logTag, "onDeferredAppLink: " + appLinkData.getRef());
        } catch (Throwable th) {
            AnalyticsUtils.recordCrash(this.activity, null, th);
            th.printStackTrace();
        }
    }
}
