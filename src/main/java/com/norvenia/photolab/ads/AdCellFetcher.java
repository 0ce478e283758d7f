/*
 * Loads native ads per AdSource and keeps them as reusable cells for list adapters, reloading them
 * once they age. Sources whose provider is "admob" load through AdLoader; all others load through
 * the com.facebook.ads NativeAd. A NativeAdsManager path feeds horizontal scroll strips. The
 * isLoading flag allows only one cell request at a time, and isScrollLoading does the same for
 * strips. A success stores the ad, clears all fail counts and posts onDataChanged to every
 * AdListener on the main thread. A failure makes the source back off until a later success.
 * refreshExpired reloads cells and strips that have passed their lifetime.
 */
package com.norvenia.photolab.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.norvenia.photolab.adapters.groups.TypedContentAdapter;
import com.norvenia.photolab.ads.cells.AdMobUtils;
import com.norvenia.photolab.ads.cells.FBNativeAd;
import com.norvenia.photolab.ads.cells.INativeAd;
import com.norvenia.photolab.models.AdSource;
import com.norvenia.photolab.utils.GDPRChecker;
import com.norvenia.photolab.utils.KtUtilsKt;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Pair;

import unnamed.TaskContinuation;

public class AdCellFetcher {

    public static final String TAG = UtilsCommon.getTag("AdCellFetcher");

    /**
     * The singleton holds only the application context and reaches the activity through a
     * WeakReference, so the static field does not pin an activity.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile AdCellFetcher instance;

    /**
     * Double-checked locking on the volatile field creates the instance once. Later calls replace
     * activityRef only when the held activity has been collected, or was never set, and the caller
     * passed an Activity, so a live activity is never swapped out.
     */
    public static AdCellFetcher getInstance(Context context) {
        AdCellFetcher local = instance;
        if (local == null) {
            synchronized (AdCellFetcher.class) {
                local = instance;
                if (local == null) {
                    instance = local = new AdCellFetcher(context);
                }
            }
        }

        if (local.activityRef.get() == null && context instanceof Activity) {
            local.activityRef = new WeakReference<>((Activity) context);
        }

        return local;
    }

    /**
     * Registered consumers, iterated on the main thread by notifyListeners.
     */
    public final ArrayList<AdListener> listeners = new ArrayList<>();
    /**
     * Guards the single-cell path. loadCell sets it and every completion callback clears it, so
     * only one cell request runs at a time across all sources.
     */
    public final AtomicBoolean isLoading = new AtomicBoolean();
    /**
     * Same guard for loadScroll. It is independent of isLoading, so a scroll load and a cell load
     * can run at the same time.
     */
    public final AtomicBoolean isScrollLoading = new AtomicBoolean();
    @NonNull
    public final Context context;
    /**
     * Lifetime in milliseconds of an attached ad before refreshExpired reloads it: 30 minutes on
     * tablets, 30 seconds elsewhere.
     */
    public final long refreshInterval;
    /**
     * Density-based cap on cells per source; getMaxCount never returns more than this.
     */
    public final int maxCells;
    /**
     * Per-source desired cell counts; a missing or non-positive entry counts as 1.
     */
    public final HashMap<AdSource, Integer> maxCounts = new HashMap<>();
    public final HashMap<AdSource, List<AdCellHolder>> cellsBySource = new HashMap<>();
    public final HashMap<AdSource, AdScrollHolder> scrollHoldersBySource = new HashMap<>();
    /**
     * Failures per source since the last success. Any success clears the whole map, not just the
     * entry for the source that succeeded.
     */
    public final HashMap<AdSource, Integer> failCounts = new HashMap<>();
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    public int adapterId;
    public int retryCount;
    public long lastLoadTime;

    public AdCellFetcher(@NonNull Context context) {
        // Only the application context is kept, so the long-lived instance outlives any activity
        // passed in.
        this.context = context.getApplicationContext();
        boolean isTablet = UtilsCommon.isTablet(context, false);
        this.refreshInterval = isTablet ? 30 * 60 * 1000L : 30 * 1000L;
        int dpi = UtilsCommon.getDpi(context, false);
        // Density buckets: 96 dpi or less gives 1 cell, below 128 gives 2, below 192 gives 3, and
        // anything higher gives 5. For example, 160 dpi gives 3 and 240 dpi gives 5.
        this.maxCells = dpi <= 96 ? 1 : dpi < 128 ? 2 : dpi < 192 ? 3 : 5;
    }

    /**
     * Clamps the stored count to the range 1 to maxCells. A stored 4 with maxCells 3 yields 3, and
     * a missing or zero entry yields 1.
     */
    public int getMaxCount(@NonNull AdSource adSource) {
        Integer count = maxCounts.get(adSource);
        if (count == null || count <= 0) count = 1;
        return Math.min(maxCells, count);
    }

    /**
     * Creates and stores the list on first use, so anything a caller appends to the returned list
     * shows up in cellsBySource.
     */
    @NonNull
    public List<AdCellHolder> getCells(@NonNull AdSource adSource) {
        List<AdCellHolder> cellHolders = cellsBySource.get(adSource);
        if (cellHolders == null) {
            cellsBySource.put(adSource, (cellHolders = new ArrayList<>()));
        }
        return cellHolders;
    }

    /**
     * Starts one more new-cell load when the source holds fewer cells than its cap and has no
     * recorded failure. It runs after each result, so a source fills up one request at a time.
     */
    public synchronized void loadIfNeeded(final AdSource adSource) {
        if (getCells(adSource).size() < getMaxCount(adSource) && !isBackingOff(adSource)) {
            loadCell(adSource, null);
        }
    }

    /**
     * A single recorded failure stops further automatic loads for the source until a success
     * clears failCounts.
     */
    public boolean isBackingOff(@NonNull AdSource adSource) {
        return getFailCount(adSource) >= 1;
    }

    /**
     * Reading also inserts a zero entry for a source not seen before.
     */
    public int getFailCount(@NonNull AdSource adSource) {
        Integer fail = failCounts.get(adSource);
        if (fail == null) {
            failCounts.put(adSource, (fail = 0));
        }
        return fail;
    }

    public void recordFailure(@NonNull AdSource adSource) {
        failCounts.put(adSource, getFailCount(adSource) + 1);
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * Posts to the main looper so each listener's onDataChanged runs on the UI thread, whichever
     * thread reported the load. Every listener is told of a change to any source.
     */
    public void notifyListeners(@NonNull final AdSource adSource) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AdListener listener : listeners) {
                    listener.onDataChanged();
                }
            }
        });
    }

    /**
     * With a null holder, a loaded ad becomes a new cell appended to the source. With a holder,
     * the new ad replaces that holder's ad in place. A call made while another cell load is in
     * flight returns at once and is not queued, which is why success handlers call loadIfNeeded or
     * refreshExpired again.
     */
    public synchronized void loadCell(final AdSource adSource, final AdCellHolder holder) {
        if (isLoading.getAndSet(true)) {
            return;
        }

        // This is logged before the provider branch, so requests refused for lack of consent are
        // counted as sent too.
        AnalyticsEvent.logAdRequestSend(context, adSource.adsId);

        if ("admob".equals(adSource.adsProvider)) {
            // Ads are only requested once consent allows it
            AdManagerAdRequest.Builder requestBuilder = new AdManagerAdRequest.Builder();
            // A null request means consent does not allow ads. That case is handled like a load
            // failure: the source backs off and listeners are notified.
            AdManagerAdRequest request = GDPRChecker.getInstance(context).consentInformation.canRequestAds()
                    ? requestBuilder.build() : null;
            if (request == null) {
                this.isLoading.set(false);
                this.recordFailure(adSource);
                notifyListeners(adSource);
                return;
            }

            // Both references are handed to the native ad callback and read by the click and open
            // handlers below when logging. They stay empty until something sets them.
            final AtomicReference<String> adKeyRef = new AtomicReference<>();
            final AtomicReference<String> mediationRef = new AtomicReference<>();
            // For this branch, loaded ads go to the forNativeAd callback. It receives this
            // fetcher, both references, the source and the holder.
            AdLoader.Builder builder = new AdLoader.Builder(context, adSource.adsId)
                    .forNativeAd(new TaskContinuation(this, adKeyRef, mediationRef, adSource, holder, 3))
                    .withAdListener(new com.google.android.gms.ads.AdListener() {

                        @Override
                        public void onAdFailedToLoad(LoadAdError adError) {
                            AdCellFetcher parent = AdCellFetcher.this;
                            // The tag gets " RELOAD" appended when an existing holder is being
                            // refreshed.
                            AdMobUtils.logLoadError(TAG, adSource.adsId, "NativeAd" + (holder != null ? " RELOAD" : ""), adError);
                            // Code and message are extracted only when the error and its info
                            // exist, so either may reach the analytics event as null.
                            Pair<Integer, String> stats = adError == null ? null : KtUtilsKt.getLoadErrorInfo(adError);
                            String errorCode = (stats == null || stats.getFirst() == null) ? null : Integer.toString(stats.getFirst());
                            String errorMessage = stats != null ? stats.getSecond() : null;
                            AnalyticsEvent.logAdResult(parent.context, adSource.adsId, 0, errorCode, errorMessage, null, null);

                            // Clearing the flag lets later loads start. After recordFailure the
                            // count is at least 1, so the following loadIfNeeded starts nothing
                            // and the isBackingOff branch notifies listeners.
                            parent.isLoading.set(false);

                            parent.recordFailure(adSource);
                            parent.loadIfNeeded(adSource);
                            if (parent.isBackingOff(adSource)) {
                                parent.notifyListeners(adSource);
                            }
                        }

                        @Override
                        public void onAdClicked() {
                            AdCellFetcher parent = AdCellFetcher.this;
                            Activity activity = parent.activityRef.get();
                            // If the activity is gone, the event is logged with an empty screen
                            // name.
                            String current = UtilsCommon.isDead(activity) ? "" : AnalyticsUtils.getScreenName(activity);
                            AnalyticsEvent.logAdClicked(parent.context, current, adSource.adsId, null, null, adKeyRef.get(), mediationRef.get());
                        }

                        @Override
                        public void onAdOpened() {
                            AdCellFetcher parent = AdCellFetcher.this;
                            Activity activity = parent.activityRef.get();
                            String current = UtilsCommon.isDead(activity) ? "" : AnalyticsUtils.getScreenName(activity);
                            AnalyticsEvent.logAdOpened(parent.context, current, adSource.adsId, null, null, adKeyRef.get(), mediationRef.get());
                        }
                    });

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setAdChoicesPlacement(context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                            ? NativeAdOptions.ADCHOICES_TOP_LEFT : NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build();

            AdLoader adLoader = builder.withNativeAdOptions(adOptions).build();
            adLoader.loadAd(request);
        } else {
            // Every source not marked "admob" goes through the com.facebook.ads SDK. The final
            // nativeAd is wrapped in an FBNativeAd once it loads.
            final NativeAd nativeAd = new NativeAd(context, adSource.adsId);
            NativeAdListener nativeAdListener = new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Same failure handling as the AdMob branch: clear the flag and count the
                    // failure. Because the source is now backing off, listeners are notified
                    // instead of another load starting.
                    AdCellFetcher parent = AdCellFetcher.this;
                    AnalyticsEvent.logAdResult(parent.context, ad.getPlacementId(), 0, Integer.toString(adError.getErrorCode()), adError.getErrorMessage(), null, null);

                    parent.isLoading.set(false);
                    parent.recordFailure(adSource);
                    parent.loadIfNeeded(adSource);
                    if (parent.isBackingOff(adSource)) {
                        parent.notifyListeners(adSource);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    AdCellFetcher parent = AdCellFetcher.this;
                    AnalyticsEvent.logAdResult(parent.context, ad.getPlacementId(), 1, "", null, null, null);

                    INativeAd adCell = new FBNativeAd(nativeAd);

                    // A null holder means a first load, so the ad becomes a new cell. Otherwise
                    // setAd swaps it into the existing holder, which also reattaches its view.
                    if (holder == null) {
                        List<AdCellHolder> list = parent.getCells(adSource);
                        AdCellHolder newHolder = new AdCellHolder(adCell);
                        list.add(newHolder);
                    } else {
                        holder.setAd(adCell);
                    }

                    parent.isLoading.set(false);
                    // A success clears failures for every source, re-enabling loads for sources
                    // that were backing off.
                    parent.failCounts.clear();
                    // Asks for the next cell if the source is still below its cap. isLoading was
                    // just cleared, so that request can start right away.
                    parent.loadIfNeeded(adSource);
                    parent.notifyListeners(adSource);

                    // After a reload, refreshExpired runs again so other expired holders get their
                    // turn. They were skipped while this request held isLoading.
                    if (holder != null) {
                        parent.refreshExpired();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    AdCellFetcher parent = AdCellFetcher.this;
                    Activity activity = parent.activityRef.get();
                    // Logs against the live activity and its screen name when possible; otherwise
                    // it uses the application context and an empty name.
                    if (!UtilsCommon.isDead(activity)) {
                        AnalyticsEvent.logAdClicked(activity, AnalyticsUtils.getScreenName(activity), adSource.adsId, null, null, null, null);
                    } else {
                        AnalyticsEvent.logAdClicked(parent.context, "", adSource.adsId, null, null, null, null);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                }
            };

            nativeAd.loadAd(nativeAd.buildLoadAdConfig().withAdListener(nativeAdListener).build());
        }
    }

    /**
     * Scroll strips load several ads through one NativeAdsManager. With reload false, the holder's
     * current manager loads. With reload true, a separate pending manager loads, so the shown
     * strip keeps its old ads until the new set arrives.
     */
    public synchronized void loadScroll(final AdScrollHolder holder, final boolean reload) {
        final AdSource adSource = holder.adSource;

        if (isScrollLoading.getAndSet(true)) {
            return;
        }

        AnalyticsEvent.logAdRequestSend(context, adSource.adsId);

        NativeAdsManager adsManager;
        if (reload) {
            Context context = this.context;
            // The pending manager is created once and reused on later calls until it is swapped
            // in. It asks for 2 ads on tablets and 4 elsewhere.
            if (holder.pendingAdsManager == null) {
                holder.pendingAdsManager = new NativeAdsManager(context, holder.adSource.adsId,
                        UtilsCommon.isTablet(context, false) ? 2 : 4);
            }
            adsManager = holder.pendingAdsManager;
        } else {
            adsManager = holder.nativeAdsManager;
        }

        adsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public void onAdsLoaded() {
                AdCellFetcher parent = AdCellFetcher.this;
                AnalyticsEvent.logAdResult(parent.context, adSource.adsId, 1, "", null, null, null);

                if (reload) {
                    // Managers are swapped only if the pending one reports loaded; otherwise the
                    // holder keeps its current manager.
                    NativeAdsManager pendingAdsManagerLocal = holder.pendingAdsManager;
                    if (pendingAdsManagerLocal != null && pendingAdsManagerLocal.isLoaded()) {
                        NativeAdsManager adsManagerLocal = holder.nativeAdsManager;
                        holder.nativeAdsManager = holder.pendingAdsManager;
                        holder.pendingAdsManager = null;

                        // Records where the strip was shown before it is detached, so the new
                        // strip can go back into the same parent.
                        View scrollView = holder.scrollView;
                        ViewParent oldParent = scrollView != null ? scrollView.getParent() : null;
                        ViewGroup scrollParentLocal = oldParent instanceof ViewGroup ? (ViewGroup) oldParent : null;
                        holder.scrollView = null;
                        holder.detachFromParent();

                        // The old manager's ads are unregistered from their views in a first pass
                        // and destroyed in a second. Each pass calls nextNativeAd
                        // getUniqueNativeAdCount times.
                        if (adsManagerLocal != null) {
                            int count = adsManagerLocal.getUniqueNativeAdCount();
                            for (int i = 0; i < count; i++) {
                                NativeAd nativeAd = adsManagerLocal.nextNativeAd();
                                if (nativeAd != null) {
                                    nativeAd.unregisterView();
                                }
                            }
                        }
                        if (adsManagerLocal != null) {
                            int count = adsManagerLocal.getUniqueNativeAdCount();
                            for (int i = 0; i < count; i++) {
                                NativeAd nativeAd = adsManagerLocal.nextNativeAd();
                                if (nativeAd != null) {
                                    nativeAd.destroy();
                                }
                            }
                        }

                        // Restarts the age that refreshExpired compares against.
                        holder.loadTimeMillis = System.currentTimeMillis();
                        if (scrollParentLocal != null && holder.inflaterRef != null) {
                            LayoutInflater inflater = holder.inflaterRef.get();
                            if (inflater != null) {
                                try {
                                    // Reinserts the strip at its previous index with the same
                                    // compact setting. A failure is only printed, and the strip
                                    // stays detached.
                                    holder.attachToGroup(inflater, scrollParentLocal, holder.compactLayout, holder.cellIndex);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Cleared after the swap, so refreshExpired applies the one-hour lifetime
                        // until the strip is marked attached again.
                        holder.attached = false;
                    }
                }

                // The flag and all failures are cleared even when a reload could not swap
                // managers.
                parent.isScrollLoading.set(false);
                parent.failCounts.clear();

                parent.notifyListeners(adSource);
                // As with cells, a reload chains into refreshExpired to reach the strips and cells
                // that were skipped while loads were in flight.
                if (reload) {
                    parent.refreshExpired();
                }
            }

            @Override
            public void onAdError(AdError adError) {
                AdCellFetcher parent = AdCellFetcher.this;
                AnalyticsEvent.logAdResult(parent.context, adSource.adsId, 0, Integer.toString(adError.getErrorCode()), adError.getErrorMessage(), null, null);

                parent.isScrollLoading.set(false);
                parent.recordFailure(adSource);
                // recordFailure has just raised the count to at least 1, so isBackingOff is true
                // here and listeners are notified.
                if (parent.isBackingOff(adSource)) {
                    parent.notifyListeners(adSource);
                } else {
                    parent.loadScroll(holder, reload);
                }
            }
        });
        // MediaCacheFlag.ALL asks the SDK to cache all media for the ads it loads.
        adsManager.loadAds(NativeAdBase.MediaCacheFlag.ALL);
    }

    /**
     * Tears down every cell and strip: each cell ad is unregistered from its view and destroyed,
     * each strip manager's ads are destroyed, and both maps are emptied. Exceptions are caught per
     * holder, so one failing ad does not stop the rest.
     */
    public void destroyAll() {
        Iterator<AdSource> iterator = cellsBySource.keySet().iterator();
        while (iterator.hasNext()) {
            List<AdCellHolder> list = cellsBySource.get(iterator.next());
            if (UtilsCommon.isEmpty(list)) continue;
            ListIterator<AdCellHolder> listIterator = list.listIterator();
            while (listIterator.hasNext()) {
                AdCellHolder holder = listIterator.next();
                try {
                    if (holder.ad != null) {
                        holder.ad.unregister(holder.view);
                        holder.ad.destroy();
                        holder.ad = null;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        // Dropping the holders means getCells starts with fresh lists and loadIfNeeded refills
        // them.
        cellsBySource.clear();

        for (AdSource adSource : scrollHoldersBySource.keySet()) {
            try {
                NativeAdsManager adsManager = scrollHoldersBySource.get(adSource).nativeAdsManager;
                if (adsManager != null) {
                    int count = adsManager.getUniqueNativeAdCount();
                    for (int i = 0; i < count; i++) {
                        NativeAd nativeAd = adsManager.nextNativeAd();
                        if (nativeAd != null) {
                            nativeAd.destroy();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        scrollHoldersBySource.clear();
    }

    /**
     * Releases views, not ads. Cells whose view belongs to the given context, or whose context
     * cannot be found, are removed from their parent and unregistered; the ad is kept for a later
     * attach. Every scroll strip is detached whatever its context.
     */
    public void releaseAds(Context context) {
        Iterator<AdSource> iterator = cellsBySource.keySet().iterator();
        while (iterator.hasNext()) {
            List<AdCellHolder> cellHolders = cellsBySource.get(iterator.next());
            if (UtilsCommon.isEmpty(cellHolders)) continue;

            for (AdCellHolder holder : cellHolders) {
                try {
                    if (holder == null || holder.view == null) {
                        continue;
                    }
                    // getContext prefers the parent view's context and falls back to the
                    // inflater's. A null result counts as a match, so the view is released.
                    Context adContext = holder.getContext();
                    if (adContext != null && adContext != context) {
                        continue;
                    }
                    holder.detachView();
                    if (holder.ad != null) {
                        holder.ad.unregister(holder.view);
                    }
                    // With view null, the next attachTo inflates a fresh view for the kept ad.
                    holder.view = null;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        for (AdSource adSource : scrollHoldersBySource.keySet()) {
            try {
                AdScrollHolder adCellHolder = scrollHoldersBySource.get(adSource);
                adCellHolder.detachFromParent();
                adCellHolder.scrollView = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads cells and strips whose age has reached their lifetime: refreshInterval while
     * attaching or attached, one hour otherwise. isLoading admits one request, so only the first
     * expired cell actually starts. The com.facebook.ads success path calls this method again to
     * reach the rest.
     */
    public void refreshExpired() {
        for (Map.Entry<AdSource, List<AdCellHolder>> entry : cellsBySource.entrySet()) {
            ListIterator<AdCellHolder> iterator = entry.getValue().listIterator();
            while (iterator.hasNext()) {
                AdCellHolder holder = iterator.next();
                // Example on a phone: an attaching cell loaded 45 s ago has 45000 ≥ 30000 and is
                // reloaded. An idle cell of the same age is kept, since 45000 < 3600000.
                long diff = System.currentTimeMillis() - holder.loadTime;
                long ttl = holder.isAttaching ? refreshInterval : 60 * 60 * 1000L;
                if (diff < ttl) {
                    continue;
                }
                this.loadCell(entry.getKey(), holder);
            }
        }

        for (Map.Entry<AdSource, AdScrollHolder> entry : scrollHoldersBySource.entrySet()) {
            AdScrollHolder value = entry.getValue();
            long proposeTtl = value.attached ? refreshInterval : 60 * 60 * 1000L;
            // Strips use loadTimeMillis and the same two lifetimes; a strip that is due reloads
            // through its pending manager.
            if (System.currentTimeMillis() - value.loadTimeMillis >= proposeTtl) {
                loadScroll(value, true);
            }
        }
    }

    /**
     * Empties the ad container of either ad row holder type, so the ad view has no parent and
     * attachTo can add it to another container. Other holder types are left alone.
     */
    public static void clearAdViews(RecyclerView.ViewHolder holder) {
        if (holder instanceof TypedContentAdapter.AdItemHolder) {
            ((TypedContentAdapter.AdItemHolder) holder).getAdContainer().removeAllViews();
        } else if (holder instanceof TypedContentAdapter.AdScrollItemHolder) {
            ((TypedContentAdapter.AdScrollItemHolder) holder).getAdContainer().removeAllViews();
        }
    }

    /**
     * onDataChanged is called on the main thread after each load outcome that notifies listeners.
     */
    public interface AdListener {
        Context getContext();

        void onDataChanged();
    }
}
