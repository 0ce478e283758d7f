/*
 * Receives the built target intent from UserProfileActivity, starts a DeepLinkJob with
 * MainActivity under it, then reports the open and releases a waiting thread through the shared
 * CountDownLatch. The fields are captured at construction, and nothing else uses them.
 */
package com.norvenia.photolab.activities.deeplink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.lifecycle.MutableLiveData;

import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.UserProfileActivity;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;

import java.util.concurrent.CountDownLatch;

public final class DeepLinkIntentCallback implements UserProfileActivity.BuildMeCallback {
    public final Context context;
    public final boolean inForeground;
    public final MutableLiveData jobData;
    public final Uri uri;
    public final AnalyticsEvent.DeeplinkType type;
    public final String extra;
    public final CountDownLatch latch;

    public DeepLinkIntentCallback(Context context, boolean inForeground,
                                  MutableLiveData jobData, Uri uri,
                                  AnalyticsEvent.DeeplinkType type,
                                  String extra, CountDownLatch latch) {
        this.context = context;
        this.inForeground = inForeground;
        this.jobData = jobData;
        this.uri = uri;
        this.type = type;
        this.extra = extra;
        this.latch = latch;
    }

    @Override
    public final void onIntentReady(Intent intent) {
        try {
            // MainActivity always comes first in the array, so the target opens on top of it. A
            // null intent starts only the main screen. For example, intent X gives the array
            // [Main, X].
            DeepLinkJob.start(context, intent == null ? new Intent[]{
                            MainActivity.createIntent(context)} : new Intent[]{
                            MainActivity.createIntent(context), intent},
                    inForeground, jobData);

            // The extra value is passed as the install time, and the action is null.
            DeepLinkAnalytics.reportDeepLinkOpen(context, uri, type, null, extra);
            // This runs only when both calls above return normally. A Throwable jumps to the catch
            // below without counting the latch down.
            latch.countDown();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
