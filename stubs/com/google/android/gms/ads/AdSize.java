// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK, not served by any registry).
package com.google.android.gms.ads;

import android.content.Context;

/** A banner size in dp. */
public final class AdSize {
    private final int widthDp;
    private final int heightDp;

    public AdSize(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    /**
     * Full-width anchored banner: 50 dp high on phones, 90 dp from a leaderboard's 728 dp width up.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        return new AdSize(widthDp, widthDp >= 728 ? 90 : 50);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public String toString() {
        return widthDp + "x" + heightDp + "_as";
    }
}
