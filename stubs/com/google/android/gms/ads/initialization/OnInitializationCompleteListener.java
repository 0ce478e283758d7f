// Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener (Google Mobile Ads SDK, not served by any registry).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
