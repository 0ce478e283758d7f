// Stand-in for com.google.android.gms.ads.LoadAdError (Google Mobile Ads SDK, not served by any registry).
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** Error given to load callbacks. The stand-in SDK has no ad server, so every load ends in NO_FILL. */
public class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain);
        this.responseInfo = responseInfo;
    }

    /** Null: no ad server answered, so there is no response. */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads", null, null);
    }

    /** Reports the load result on the main thread after the call returns, as the SDK does. */
    static void postOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
