// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not served by any registry).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** SDK entry point. Initialization has no adapters to start, so it completes at once. */
public final class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener != null) {
            LoadAdError.postOnMain(() -> listener.onInitializationComplete(new InitializationStatus() {
            }));
        }
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
