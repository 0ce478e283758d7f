/*
 * Holds the base state and timing for one ad slot. It tracks when the ad loaded and when it was
 * shown, in uptime milliseconds, plus whether it is loading, failed or clicked, and it logs
 * analytics for each step. A single timeoutRunnable on the main-thread handler calls onExpired
 * when the reload time comes: onShown arms it for thirty minutes, while onLoaded and a click
 * cancel it. getTimeUntilReload drives isExpired, shouldPreload and scheduleLoad's choice between
 * waiting and expiring at once.
 */
package com.norvenia.photolab.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.AdHelper;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;

public abstract class Ad extends AdSettingsWrapper {

    /**
     * One handler on the main looper is shared by all ads, so every timeout and failure callback
     * runs on the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final Context context;
    public final String placement;
    public final int position;
    public String screenName;
    /**
     * A value of -1 means "not yet"; hasShown and isLoaded test for values above zero.
     */
    public long shownAtMillis = -1;
    public long loadedAtMillis = -1;
    public boolean failed = false;
    public boolean loading = false;
    public boolean clicked = false;

    /**
     * This runnable is posted with a delay by onShown and scheduleLoad, and removed by onLoaded
     * and handleClick.
     */
    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onExpired();
            AdHelper.getPreloadManager(context);
        }
    };

    public String source;

    public String target;

    public abstract boolean allowsReload();

    public abstract void onExpired();

    public Ad(@NonNull Context context, Settings.Ads.AdSettings settings, String placement, int position) {
        super(settings);
        this.context = context;
        this.placement = placement;
        this.position = position;
    }

    public void logEvent(String screenName){
        AnalyticsEvent.logAdsClick(context, screenName, getUnitId(), placement, position, source, target);
    }

    public long getCacheTimeMillis() {
        return Settings.getAdsAfterShownCacheTimeMillis(context);
    }

    public final long getTimeUntilReload() {
        // An ad that was never shown returns -1, so it counts as neither expired nor blocked from
        // preloading.
        if (!hasShown()) {
            return -1;
        }
        long reloadAt;
        if (isLoaded()) {
            final long cacheTimeMillis = getCacheTimeMillis();
            // A cache time of zero or less sets reloadAt to 0, which makes the difference
            // negative, and it is then clamped to 0, meaning the reload is due.
            reloadAt = cacheTimeMillis > 0 ? loadedAtMillis + cacheTimeMillis : 0;
        } else {
            // not loaded: reload 30 minutes after shownAtMillis
            reloadAt = shownAtMillis + (30 * 60 * 1000);
        }
        final long uptimeMillis = SystemClock.uptimeMillis();
        long timeUntilReload = reloadAt - uptimeMillis;
        // Example: reloadAt 10,000 with uptime 9,500 gives 500, which becomes 0. A past reloadAt
        // also ends as 0, so a shown ad yields either 0 or at least 1000.
        if (timeUntilReload < 1000) {
            // less than a second left counts as due now
            timeUntilReload = 0;
        }
        return timeUntilReload;
    }

    /**
     * True once the reload of a shown ad is due, so it should not be shown again.
     */
    public boolean isExpired() {
        return getTimeUntilReload() == 0;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isFailed() {
        return failed;
    }

    public boolean hasShown() {
        return shownAtMillis > 0;
    }

    public boolean isLoaded() {
        return loadedAtMillis > 0;
    }

    public boolean shouldPreload() {
        // An ad that was never shown gets -1 from getTimeUntilReload, which passes the last test.
        return !failed && (!isLoaded() || allowsReload()) && getTimeUntilReload() != 0;
    }

    public void onReset() {
        clicked = false;
        logClosed();
    }

    public final void handleClick() {
        clicked = true;
        // Removing the pending timer stops it from calling onExpired for an ad that was clicked.
        mainHandler.removeCallbacks(timeoutRunnable);
        logEvent(screenName);
    }

    public void onAdClicked(com.facebook.ads.Ad ad) {
        handleClick();
    }

    public void requestLoad() {
        scheduleLoad(false);
    }

    public void scheduleLoad(boolean force) {
        // loading is set in every case. With force set, nothing else happens in this method.
        loading = true;
        if (!force) {
            if (shouldPreload()) {
                final long timeUntilReload = getTimeUntilReload();
                if (timeUntilReload != 0) {
                    // When preloading is allowed and time is left, expiry waits that long on the
                    // main handler; in every other case the runnable runs at once below.
                    mainHandler.postDelayed(timeoutRunnable, timeUntilReload);
                    return;
                }
            }
            timeoutRunnable.run();
        }
    }

    public void onLoadFailed(Integer code, String message) {
        failed = true;
        Log.e("AdPreloadManager", "ad (id=" + settings.id + ", unitId=" + getUnitId() + ") onFail: " + code + " " + message);
        logFailed(code, message);
        // onExpired runs synchronously here, while the preload manager hears of the failure on a
        // later main-thread pass, and only if it is an AdPreloadManager.
        onExpired();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                var preloadManager = AdHelper.getPreloadManager(context);
                if (preloadManager instanceof AdPreloadManager apm) {
                    apm.onAdFailed(Ad.this);
                }
            }
        });
    }

    public void onShown() {
        // SystemClock.uptimeMillis does not count deep sleep, and it is the same clock that
        // getTimeUntilReload reads.
        shownAtMillis = SystemClock.uptimeMillis();
        // Thirty minutes matches the reload window that getTimeUntilReload uses for an ad that is
        // not loaded.
        mainHandler.postDelayed(timeoutRunnable, 30 * 60 * 1000);
        clicked = false;
        logShown();
    }

    public void onLoaded(ActivityOrFragment af) {
        screenName = AnalyticsUtils.getScreenName(af.requireActivity());
        loadedAtMillis = SystemClock.uptimeMillis();
        loading = false;
        clicked = false;
        // This cancels any pending expiry armed by onShown or scheduleLoad, since a fresh load
        // restarts the cycle.
        mainHandler.removeCallbacks(timeoutRunnable);
    }

    public void logShown() {
        AnalyticsEvent.logAdRequestDone(context, getUnitId(), 1, null, null, source, target);
    }

    public void logFailed(Integer code, String message) {
        // logShown passes 1 and logFailed passes 0 in the same slot. The error code is sent as
        // text, or null when it is missing.
        AnalyticsEvent.logAdRequestDone(context, getUnitId(), 0,
                code != null ? Integer.toString(code) : null, message, source, target);
    }

    public void logClosed() {
        AnalyticsEvent.logAdRequestSend(context, getUnitId());
    }
}
