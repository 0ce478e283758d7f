package com.norvenia.photolab.fragments;

import android.content.Context;

import com.norvenia.photolab.models.Banner;

/**
 * Follow-up work for a banner placement that was shown.
 */
public final class BannerHelper {

    private BannerHelper() {
    }

    /**
     * Runs off the main thread once the shown banner's fragment goes away: the placement is
     * downloaded again, so the next banner is ready when it is shown next.
     */
    public static void updateInfo(HighLoadWebBannerFragment fragment, Context context, String bannerId) {
        Banner banner = fragment.banner;
        if (banner != null) {
            banner.preloadNext(context, bannerId);
        }
    }
}
