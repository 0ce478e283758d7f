package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The store a build is published in (see BuildConfig.market).
 */
public enum Market {
    Play;

    /**
     * Opens the store page of packageName. The install referrer names this app as the source, with
     * the given medium and campaign. The Play Store app is preferred when it can handle the link.
     */
    public Intent getMarketIntent(Context context, String packageName, String medium, String campaign) {
        String referrer = "utm_source=" + context.getPackageName()
                + "&utm_medium=" + medium
                + "&utm_campaign=" + campaign;
        Uri uri = Uri.parse("https://play.google.com/store/apps/details").buildUpon()
                .appendQueryParameter("id", packageName)
                .appendQueryParameter("referrer", referrer)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        Utils.setVendingPackageIfAvailable(context, intent);
        return intent;
    }
}
