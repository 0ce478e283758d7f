/*
 * Gathers context for crash and performance reports: a cached hash of the app's signing
 * certificate, readable screen names for activities, custom keys set on the Crashlytics registry
 * before each recorded exception, and attributes on Firebase HTTP metrics. Shared state lives in
 * two volatile static caches, apkHash and screenNames, each filled lazily under the class lock the
 * first time it is needed. Most public entry points end in recordCrash, which calls
 * setCrashlyticsKeys first; that in turn reads device info from AnalyticsDeviceInfo and the hash
 * from getApkHash. Failures inside reporting are caught and printed rather than thrown to callers.
 */
package com.norvenia.photolab.utils.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.perf.metrics.HttpMetric;
import com.informe.barbify.R;
import com.norvenia.analytics.vmanalytics.Crashlytics;
import com.norvenia.analytics.vmanalytics.CrashlyticsRegistry;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.activities.maintab.MainTabActivity;
import com.norvenia.photolab.client.Profile;
import com.norvenia.photolab.fragments.CompositionFragment;
import com.norvenia.photolab.fragments.FeedFragment;
import com.norvenia.photolab.fragments.MainTabsFragment;
import com.norvenia.photolab.fragments.ProfileFragment;
import com.norvenia.photolab.models.Tab;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class AnalyticsUtils {

    /**
     * Unmodifiable map from activity name to screen name, read from the analytics_tracker XML once
     * and then shared by all callers.
     */
    public static volatile Map<String, String> screenNames;
    /**
     * Base64 text of the signing-certificate digest. It is null until computed, and again after a
     * failed attempt.
     */
    public static volatile String apkHash;

    @Nullable
    public static String getApkHash(Context context) {
        // Double-checked locking: the volatile field is read without the lock on the common path
        // and checked again inside, so only one thread computes it. With a null context, whatever
        // is cached is returned, which may be null.
        if (apkHash == null && context != null) {
            synchronized (AnalyticsUtils.class) {
                if (apkHash == null) {
                    try {
                        byte[] bytes;
                        // On Android 9 and later the first APK-contents signer from signingInfo is
                        // used; older versions use the first entry of the signatures array.
                        if (UtilsCommon.isAtLeastPie()) {
                            PackageManager pm = context.getPackageManager();
                            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                            bytes = packageInfo.signingInfo.getApkContentsSigners()[0].toByteArray();
                        } else {
                            PackageManager pm = context.getPackageManager();
                            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                            bytes = packageInfo.signatures[0].toByteArray();
                        }
                        // "SHA" is the standard Java name for SHA-1, giving 20 bytes.
                        // Base64.DEFAULT then yields 28 characters followed by a newline.
                        MessageDigest md = MessageDigest.getInstance("SHA");
                        md.update(bytes);
                        apkHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // Left null on failure so that the next call tries again.
                        apkHash = null;
                    }
                }
            }
        }
        return apkHash;
    }

    /**
     * For MainActivity the order is: the feed type of the current CompositionFragment or
     * ProfileFragment page inside the "MainPage" fragment, then the current tab's legacyId, then
     * the activity's own name. MainTabActivity returns its tab's legacyId when it has one. Every
     * other activity goes straight to getActivityScreenName.
     */
    public static String getScreenName(Activity activity) {
        String screenName = null;
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            FragmentManager fm = mainActivity.getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag("MainPage");
            if (f instanceof MainTabsFragment) {
                MainTabsFragment.PageFragmentInfo pageInfo = ((MainTabsFragment) f).getCurrentPageInfo();
                if (pageInfo != null && pageInfo.fragment instanceof CompositionFragment) {
                    FeedFragment.FeedType feedType = ((CompositionFragment) pageInfo.fragment).getCurrentFeedType();
                    if (feedType != null) {
                        screenName = feedType.toString();
                    }
                } else if (pageInfo != null && pageInfo.fragment instanceof ProfileFragment) {
                    String feedType = ((ProfileFragment) pageInfo.fragment).getCurrentFeedType();
                    if (feedType != null) {
                        screenName = feedType;
                    }
                }
            }
            // Also reached when the page has no feed type or the "MainPage" fragment is missing.
            if (screenName == null) {
                Tab tab = mainActivity.currentTab;
                if (tab != null) {
                    screenName = tab.legacyId;
                }
            }
        } else if (activity instanceof MainTabActivity) {
            Tab tab = ((MainTabActivity) activity).currentTab;
            if (tab != null) {
                return tab.legacyId;
            }
        }

        return screenName != null ? screenName : getActivityScreenName(activity);
    }

    public static String getActivityScreenName(Activity activity) {
        // flattenToShortString gives the package, a slash and the class name, with the class
        // shortened to start with a dot when it lies inside the package.
        return resolveScreenName(activity, activity.getComponentName().flattenToShortString());
    }

    @NonNull
    public static String resolveScreenName(Context context, String activityName) {
        // Same double-checked pattern as getApkHash, using a local copy so the volatile field is
        // read once on the fast path.
        Map<String, String> screenNames = AnalyticsUtils.screenNames;
        if (screenNames == null) {
            synchronized (AnalyticsUtils.class) {
                screenNames = AnalyticsUtils.screenNames;
                if (screenNames == null) {
                    Map<String, String> map = new HashMap<>();
                    try {
                        Resources r = context.getResources();
                        XmlResourceParser xml = r.getXml(R.xml.analytics_tracker);
                        for (int eventType = xml.getEventType();
                             eventType != XmlPullParser.END_DOCUMENT;
                             eventType = xml.next()) {
                            // Each screenName element maps its name attribute to its text content;
                            // elements with an empty name or empty text are skipped.
                            if (eventType == XmlPullParser.START_TAG && "screenName".equals(xml.getName())) {
                                int attributeCount = xml.getAttributeCount();
                                for (int i = 0; i < attributeCount; i++) {
                                    if ("name".equals(xml.getAttributeName(i))) {
                                        String currentName = xml.getAttributeValue(i);
                                        if (!TextUtils.isEmpty(currentName) && xml.next() == XmlPullParser.TEXT) {
                                            String value = xml.getText();
                                            if (!TextUtils.isEmpty(value)) {
                                                map.put(currentName, value);
                                            }
                                        }
                                        // Only the first "name" attribute of an element is read.
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // A parse error keeps the entries read so far. That partial map is still
                        // cached and is not reloaded afterwards.
                        e.printStackTrace();
                    }

                    screenNames = AnalyticsUtils.screenNames = Collections.unmodifiableMap(map);
                }
            }
        }

        // The lookup falls back step by step. Example: "pkg/.ui.FooActivity" is tried whole, then
        // as ".ui.FooActivity" after the last slash; if neither is mapped, the part after the last
        // dot, "FooActivity", is returned as the name.
        String screenName = screenNames.get(activityName);
        if (!TextUtils.isEmpty(screenName)) {
            return screenName;
        }
        int slashPos = activityName.lastIndexOf('/');
        // A name that ends in a slash is not cut here, and one that ends in a dot is not cut in
        // the next step, so neither step yields an empty string.
        if (slashPos >= 0 && (slashPos + 1) < activityName.length()) {
            activityName = activityName.substring(slashPos + 1);
            String newScreenName = screenNames.get(activityName);
            if (!TextUtils.isEmpty(newScreenName)) {
                return newScreenName;
            }
        }
        int dotPos = activityName.lastIndexOf('.');
        if (dotPos >= 0 && (dotPos + 1) < activityName.length()) {
            return activityName.substring(dotPos + 1);
        }

        return activityName;
    }

    /**
     * Exact match against three fixed strings, each ending in a newline as getApkHash results do;
     * null gives false.
     */
    public static boolean isKnownValue(String value) {
        return value != null
                && (value.equals("lL4b+i6rUwvkD1Z0otuPOb7K6vk=\n") || value.equals("wasW1zbZVW/eIjDsKUSg7bM/SWQ=\n")
                || value.equals("esjSOaumO9TmrgC5yTJ6sqlZ75o=\n"));
    }

    /**
     * Adds a breadcrumb line to the Crashlytics log. Empty or null messages are skipped, and
     * reporting errors are only printed.
     */
    public static void logBreadcrumb(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        try {
            CrashlyticsRegistry.getInstance().log2(message);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Behaves exactly like logBreadcrumb.
     */
    public static void logBreadcrumbAlt(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        try {
            CrashlyticsRegistry.getInstance().log2(message);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    /**
     * Null or empty values are skipped. Name and value are trimmed first, and an attribute that
     * cannot be set is logged instead of thrown.
     */
    public static void putMetricAttribute(HttpMetric metric, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            try {
                name = name.trim();
                value = value.trim();
                metric.putAttribute(name, value);
            } catch (Exception e) {
                Log.e(UtilsCommon.getTag("AnalyticsUtils"), String.format("Cannot set attribute '%s' with value '%s' (%s)",
                        name, value, e.getMessage()));
            }
        }
    }

    /**
     * A null throwable is ignored. An OutOfMemoryError is skipped rather than reported.
     * Any other reporting failure is swallowed.
     */
    public static void recordCrash(Context context, String log, Throwable ex) {
        if (ex == null) {
            return;
        }

        if (ex instanceof java.lang.OutOfMemoryError) {
            // do not use Crashlytics for OOM
            return;
        }

        try {
            // Keys are set first so that the recorded exception carries the current device and
            // session values; the log line is added before the exception for the same reason.
            setCrashlyticsKeys(context);
            Crashlytics crashlytics = CrashlyticsRegistry.getInstance();
            if (log != null) {
                crashlytics.log2(log);
            }
            crashlytics.recordException2(ex);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void recordException(android.content.Context context, Throwable throwable) {
        recordCrash(context, null, throwable);
    }

    /**
     * Sets device and session keys on Crashlytics. token and apk_hash are always set first, and
     * the method stops there when no device info is available.
     */
    public static void setCrashlyticsKeys(Context context) {
        try {
            Crashlytics crashlytics = CrashlyticsRegistry.getInstance();

            String token = context != null? Utils.getLastFcmToken(context) : null;
            setCrashlyticsKey(crashlytics, "token", token);

            final String apkHash = getApkHash(context);
            setCrashlyticsKey(crashlytics, "apk_hash", apkHash);

            AnalyticsDeviceInfo info;
            // Fresh device info, along with the log level from the user id, is fetched only when
            // there is a context and AnalyticsDeviceInfo.activeCalls is zero or less. Otherwise
            // the last created instance is reused, and if there is none the method returns.
            if (context != null && AnalyticsDeviceInfo.activeCalls.get() <= 0) {
                info = AnalyticsDeviceInfo.getInstance(context, null);

                int uid = Profile.getUserId(context);
                crashlytics.setLogLevel(uid);
            } else {
                info = AnalyticsDeviceInfo.lastInstance;
                if (info == null) return;
            }

            // Keys passed through setCrashlyticsKey below are skipped when empty; those set
            // directly with setCustomKey are passed as they are.
            crashlytics.setCustomKey("session_idx", info.sessionIdx);
            crashlytics.setCustomKey("plid", info.plid);
            crashlytics.setCustomKey("config_id", info.configId);
            setCrashlyticsKey(crashlytics, "config_dt", info.configDt);
            setCrashlyticsKey(crashlytics, "src", info.pushSrc);
            setCrashlyticsKey(crashlytics, "idfa", AnalyticsDeviceInfo.idfa);

            // aid serves both as the user identifier and as a custom key.
            crashlytics.setUserIdentifier(info.aid);

            crashlytics.setCustomKey("aid", info.aid);
            crashlytics.setCustomKey("android_id", info.androidId);
            crashlytics.setCustomKey("network", info.network);

            crashlytics.setCustomKey("lang", info.lang);
            crashlytics.setCustomKey("lang_country", info.langCountry);

            // country and config_dt are set here only when they are non-null.
            if (info.country != null) {
                crashlytics.setCustomKey("country", info.country);
            }

            crashlytics.setCustomKey("config_id", info.configId);
            if (info.configDt != null) {
                crashlytics.setCustomKey("config_dt", info.configDt);
            }

            crashlytics.setCustomKey("device", Utils.getDeviceTag(context));
            setCrashlyticsKey(crashlytics, "wv_version", Utils.getWebViewVersion(context));
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Skips null and empty values, so a key set earlier keeps its previous value.
     */
    public static void setCrashlyticsKey(Crashlytics crashlytics, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            crashlytics.setCustomKey(key, value);
        }
    }

    public static void addMetricAttributes(Context context, HttpMetric metric, String cfRay) {
        try {
            // A null cfRay becomes "", which putMetricAttribute then skips as empty, so no cfray
            // attribute is added in that case.
            if (cfRay == null) cfRay = "";
            AnalyticsDeviceInfo info = AnalyticsDeviceInfo.getInstance(context, null);
            putMetricAttribute(metric, "aid", info.aid);
            putMetricAttribute(metric, "session_idx", info.sessionIdx);
            putMetricAttribute(metric, "cfray", cfRay);
            putMetricAttribute(metric, "apk_hash", getApkHash(context));
            putMetricAttribute(metric, "is_pro", info.isPro);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    // Other names callers use for the reports above.

    public static void i(Context context, String message, Throwable e) {
        recordCrash(context, message, e);
    }

    public static void logException(Context context, String message, Throwable e) {
        recordCrash(context, message, e);
    }

    public static void logException(Context context, Throwable e) {
        recordCrash(context, null, e);
    }

    public static void reportException(Context context, String message, Throwable e) {
        recordCrash(context, message, e);
    }

    /**
     * Records the error with the processing step it happened in, if any.
     */
    public static void logError(Context context, com.norvenia.photolab.services.processing.ProcessorStep step, Throwable e) {
        // Example: a step with index 2 and session key "abc" logs "step 2: abc" before the
        // exception; with no step, no log line is added.
        recordCrash(context, step == null ? null : "step " + step.stepIndex + ": " + step.sessionKey, e);
    }

    public static void log(String message) {
        logBreadcrumb(message);
    }

    public static boolean isIgnoredScreen(String apkHash) {
        // Applies the same check as isKnownValue to the given string.
        return isKnownValue(apkHash);
    }

    public static void putHttpMetricAttributes(Context context, HttpMetric metric, String cfRay) {
        addMetricAttributes(context, metric, cfRay);
    }

    /**
     * A feed tab (best, recent, ...) was selected; reported as tab_selected with the screen it was
     * selected on.
     */
    public static void trackFeedTabSelected(Fragment fragment, Context context, FeedFragment.FeedType type) {
        if (context == null || type == null) {
            return;
        }
        // The screen name is null when there is no fragment or the fragment is not attached to an
        // activity.
        Activity activity = fragment == null ? null : fragment.getActivity();
        AnalyticsEvent.logTabSelected(context, type.toString(), activity == null ? null : getScreenName(activity));
    }

    /**
     * Copies the current device info (config id, subscription state, ...) into the analytics
     * properties.
     */
    public static void updateUserProperties(Context context) {
        AnalyticsWrapper.getInstance(context).refreshDeviceInfo();
    }
}
