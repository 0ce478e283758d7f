/*
 * Exposes a prefetch state constant that the static initializer sets to 0 when the class loads.
 */
package com.norvenia.photolab.ads.appopen;

import com.norvenia.stickers.utils.UtilsCommon;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppOpenAdPrefetcher {

    /**
     * Always 0, as assigned in the static block.
     */
    public static final int prefetchState;

    static {
        prefetchState = 0;
        UtilsCommon.getTag("AppOpenAdPrefetcher");
        TimeUnit.HOURS.toMillis(4L);
        TimeUnit minutes = TimeUnit.MINUTES;
        minutes.toMillis(30L);
        minutes.toMillis(1L);
        new SimpleDateFormat("kk:mm:ss:SSS", Locale.US);
    }
}
