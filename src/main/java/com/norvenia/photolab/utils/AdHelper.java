/*
 * Sets up the ad SDKs once ads consent allows requests, registers test devices for both ad
 * networks, and hands out one shared preload manager that is rebuilt when the pro state changes.
 * initAds is the entry point. It checks consent, then calls setupTestDevices, which uses
 * getAdDeviceId. After that it initializes both SDKs and adds a process lifecycle observer. The
 * state shared across calls lives in static fields: the init flag, the cached device id and the
 * preload manager.
 */
package com.norvenia.photolab.utils;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.norvenia.photolab.ads.WebSpinnerPreloadManager;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.stubs.IAdPreloadManager;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.InitializationListener;
import unnamed.LazySupplier;

public class AdHelper {

    public static final String logTag = UtilsCommon.getTag("AdHelper");

    /**
     * The first initAds call that passes the consent check sets this to true, so later calls skip
     * all setup; nothing in this class resets it.
     */
    public static final AtomicBoolean initStarted = new AtomicBoolean(false);

    @SuppressLint("StaticFieldLeak")
    public static WebSpinnerPreloadManager preloadManager;

    /**
     * Returns the cached manager while its pro flag matches the stored pro state. Otherwise the
     * old manager is released, a new one is built, and the two processing counters are zeroed. For
     * example, after pro flips from false to true, the next call releases the non-pro manager and
     * creates a pro one. Synchronized so two concurrent callers cannot both build a manager.
     */
    public static synchronized IAdPreloadManager getPreloadManager(@NonNull Context context) {
        final boolean pro = BillingWrapper.loadProState(context);
        if(preloadManager != null && pro != preloadManager.isPro()) {
            preloadManager.release();
            preloadManager = null;
        }
        if (preloadManager == null) {
            AnalyticsDeviceInfo.processingCount.set(0);
            AnalyticsDeviceInfo.postprocessingCount.set(0);
            preloadManager = new WebSpinnerPreloadManager(context, pro);
        }
        return preloadManager;
    }

    /**
     * Cached id, null until getAdDeviceId computes it; volatile so a value written on one thread
     * is visible to others.
     */
    public static volatile String adDeviceId;

    /**
     * Reads the secure Android ID, hashes it with Utils.md5 and upper-cases the result in
     * Locale.US. The cache is tested with isEmpty, so an attempt that stored null is retried on
     * the next call.
     */
    public static String getAdDeviceId(@NonNull Context applicationContext) {
        if (TextUtils.isEmpty(adDeviceId)) {
            String deviceId = null;
            try {
                ContentResolver contentResolver = applicationContext.getContentResolver();
                if (contentResolver == null) {
                    Log.e(logTag, "ContentResolver == null");
                } else {
                    String androidId = Settings.Secure.getString(contentResolver, "android_id");
                    // A missing Android ID, or a device name starting with "generic", hashes a
                    // fixed string instead, so all such devices share one id.
                    if (androidId == null || Build.DEVICE.startsWith("generic")) {
                        androidId = "emulator";
                    }
                    String md5 = Utils.md5(androidId);
                    deviceId = (md5 == null) ? null : md5.toUpperCase(Locale.US);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            adDeviceId = deviceId;
        }

        return adDeviceId;
    }

    public static void initAds(@NonNull Context context) {
        if (!initStarted.get()
                && GDPRChecker.getConsentManager(context)
                .consentInformation
                .canRequestAds()) {
            // The flag is set before any SDK call, so an exception in the steps below does not
            // make setup run again.
            initStarted.set(true);

            Context applicationContext = context.getApplicationContext();
            // Each step below is wrapped on its own, so a failure is logged and the remaining
            // steps still run.
            try {
                final boolean testAd = EasterEggDialogFragment.testAdController.get(applicationContext);
                setupTestDevices(applicationContext, testAd);
            } catch (Throwable ex) {
                Log.e(logTag, "Test ad init", ex);
            }

            try {
                MobileAds.initialize(applicationContext, new InitializationListener());
            } catch (Throwable ex) {
                Log.e(logTag, "MobileAds init", ex);
            }

            try {
                AudienceNetworkAds.initialize(context);
            } catch (Throwable ex) {
                Log.e(logTag, "AudienceNetworkAds initialize", ex);
            }

            // Added only once per process because of the init flag. On each ON_START of the
            // process lifecycle, when the app comes to the foreground, the launch banner session
            // in Settings is reset.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
                private final Context appContext = applicationContext;

                @SuppressWarnings("unused")
                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                public void onStart() {
                    com.norvenia.photolab.models.config.Settings.resetOnLaunchWebProBannerSession();
                }
            });
        }
    }

    /**
     * Builds an Ad Manager request, or returns null while ads consent does not allow requests.
     */
    public static AdManagerAdRequest getAdMobAdManagerAdRequest(@NonNull Context context) {
        return GDPRChecker.getInstance(context).consentInformation.canRequestAds()
                ? new AdManagerAdRequest.Builder().build() : null;
    }

    /**
     * With toEnable false, both networks' test-device settings are cleared and the method returns.
     * With true, the Audience Network id is fetched through KtUtils.executeAsync and added, with
     * test mode on, only if it is non-empty. The AdMob id comes synchronously from getAdDeviceId.
     */
    public static void setupTestDevices(Context context, boolean toEnable) {
        if (!toEnable) {
            AdSettings.clearTestDevices();
            MobileAds.setRequestConfiguration(new RequestConfiguration
                    .Builder()
                    .setTestDeviceIds(null)
                    .build());
            return;
        }

        Context applicationContext = context.getApplicationContext();
        KtUtils.executeAsync("getFbTestDeviceId", null,
                () -> (String) new LazySupplier(applicationContext, 1).invoke(),
                fbTestDeviceId -> {
                    if (!TextUtils.isEmpty(fbTestDeviceId)) {
                        AdSettings.addTestDevice(fbTestDeviceId);
                        AdSettings.setTestMode(true);
                    }
                });

        // An empty or null device id leaves the AdMob request configuration unchanged.
        String testDeviceId = AdHelper.getAdDeviceId(context);
        if (!TextUtils.isEmpty(testDeviceId)) {
            MobileAds.setRequestConfiguration(new RequestConfiguration
                    .Builder()
                    .setTestDeviceIds(Collections.singletonList(testDeviceId))
                    .build());
        }
    }
}
