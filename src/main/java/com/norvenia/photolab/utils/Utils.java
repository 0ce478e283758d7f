/*
 * Collects static Android helpers on top of UtilsCommon. They cover WebView setup and version
 * lookup, intent resolution and URI grants, clipboard, toast and keyboard calls, view and fragment
 * plumbing, a Glide flip-and-rotate transformation, and a serial executor that chains tasks onto
 * AsyncTask's shared pool. Feature gates (ads, banners, HD, screenshots) read the pro state from
 * BillingWrapper, config Settings and EasterEggDialogFragment switches. MD5 hashing backs the
 * device id and URI keys, and the FCM token is fetched, compared with the last saved one and
 * logged. Several volatile static fields hold results that are computed on first use and then kept
 * for the life of the process.
 */
package com.norvenia.photolab.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.webkit.WebViewCompat;
import androidx.webkit.internal.ApiHelperForO;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.google.android.gms.tasks.Task;
import com.google.android.material.color.MaterialColors;
import com.google.firebase.messaging.FirebaseMessaging;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.BaseActivity;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.controls.CheckableImageView;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.inapp.BillingWrapper;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateIcons;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.models.Size;
import com.norvenia.stickers.utils.DeviceList;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;
import com.norvenia.stickers.utils.toast.ToastUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("WeakerAccess")
public class Utils extends UtilsCommon {

    /**
     * Memo for isDeviceListed; null until the first call, and never cleared afterwards.
     */
    public static volatile Boolean deviceListResult;
    /**
     * Created lazily by isPackageEnabled; volatile so the double-checked creation shows other
     * threads a fully built map.
     */
    public static volatile Map<String, Boolean> packageEnabledCache;
    /**
     * MD5 of ANDROID_ID, set by getDeviceIdHash only after a non-empty hash is made; while it is
     * null, each call tries again.
     */
    public static volatile String hashedAndroidId;
    public static volatile Boolean cachedFlag;

    public static final String LOG_TAG = UtilsCommon.makeLogTag("Utils");

    public static final Charset utf8Charset = StandardCharsets.UTF_8;
    /**
     * Runs submitted runnables one at a time in submission order, each on AsyncTask's thread pool.
     */
    public static final SerialExecutor serialExecutor = new SerialExecutor();
    /**
     * Cache for getWebViewVersion: null means not looked up yet, and an empty string means the
     * lookup found no WebView package.
     */
    public static String webViewVersionName = null;

    /**
     * One worker thread, so tasks submitted here run one after another in submission order.
     */
    public static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * Changes the given settings object in place; the new values only affect content loaded after
     * the call.
     */
    public static void configureWebSettings(WebSettings settings) {
        settings.setAllowFileAccess(true);

        // Enable Javascript
        settings.setJavaScriptEnabled(true);

        // Lets audio and video start without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    /**
     * getUriForFile throws IllegalArgumentException when the file is outside the paths declared
     * for this provider authority.
     */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, UtilsCommon.FILE_PROVIDER_AUTHORITY, file);
    }

    /**
     * Returns true and pins the intent to the store package only when one of the resolved
     * activities belongs to it; on false the intent is left unchanged.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean setVendingPackageIfAvailable(Context context, Intent intent) {
        // Prefer the Play Store app if it can handle the intent
        List<ResolveInfo> resolveInfos =
                context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Nothing can handle the intent, so no package is pinned.
        if (UtilsCommon.isEmpty(resolveInfos)) {
            return false;
        }
        for (ResolveInfo resolveInfo : resolveInfos) {
            if ("com.android.vending".equals(resolveInfo.activityInfo.applicationInfo.packageName)) {
                intent.setPackage("com.android.vending");
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes depth-first, so each directory is already empty when its own delete runs; failed
     * deletes are ignored.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File files[] = file.listFiles();
            // listFiles gives null when the directory can't be read; only the directory's own
            // delete is then attempted, and it fails if the directory still holds files.
            if (files != null) {
                for (File f : files) {
                    deleteRecursively(f);
                }
            }
        }
        //noinspection ReturnValueIgnored
        file.delete();
    }

    /**
     * Places two clips in turn and shows a tip toast once the clipboard accepts them; any failure
     * is only printed.
     */
    @SuppressWarnings("WeakerAccess")
    public static void copyLink(FragmentActivity activity,
                                @NonNull String linkText) {
        Uri uri = parseUriOrNull(linkText);
        ClipData uriClip = ClipData.newUri(activity.getContentResolver(), "link_uri", uri);
        ClipData textClip = ClipData.newPlainText("link", linkText);
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                // Set the clip to the clipboard
                clipboard.setPrimaryClip(uriClip);
                // The text clip replaces the URI clip set just before, so the plain text is what
                // remains on the clipboard.
                clipboard.setPrimaryClip(textClip);
                showToast(activity, R.string.mixes_link_copied, ToastType.TIP);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * commitAllowingStateLoss lets the dialog be added after onSaveInstanceState without an
     * IllegalStateException, at the cost of the transaction being lost if state is restored.
     */
    public static void showDialogFragment(FragmentManager fm, AppCompatDialogFragment fragment, String tag) {
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(fragment, tag);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Looks up the current WebView package with the best API for the SDK level, then falls back to
     * reflection. The result is cached in webViewVersionName, including an empty string on
     * failure, so later calls skip the lookup.
     */
    @SuppressWarnings("deprecation")
    public static String getWebViewVersion(Context context) {
        if (webViewVersionName != null) {
            return webViewVersionName;
        }
        // A null context can only be answered from the cache; nothing is cached on this path.
        if (context == null) {
            return null;
        }

        PackageInfo webViewPackage = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webViewPackage = ApiHelperForO.getCurrentWebViewPackage();
        } else {
            try {
                webViewPackage = WebViewCompat.getCurrentWebViewPackage(context);
            } catch (RuntimeException
                    ignore) {
                // Fall through.
            }
        }

        // Reflective fallback: M and below ask WebViewFactory.getWebViewPackageName, newer
        // versions ask WebViewUpdateService.getCurrentWebViewPackageName. Any reflection failure
        // leaves the package null.
        if (webViewPackage == null) {
            try {
                String currentWebViewPackageName = null;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
                    Method getWebViewPackageNameMethod = factoryClass.getMethod("getWebViewPackageName");
                    currentWebViewPackageName = (String) getWebViewPackageNameMethod.invoke(null);
                } else {
                    Class<?> factoryClass = Class.forName("android.webkit.WebViewUpdateService");
                    Method getWebViewPackageNameMethod = factoryClass.getMethod("getCurrentWebViewPackageName");
                    currentWebViewPackageName = (String) getWebViewPackageNameMethod.invoke(null);
                }
                if (currentWebViewPackageName != null) {
                    PackageManager packageManager = context.getPackageManager();
                    try {
                        webViewPackage = packageManager.getPackageInfo(currentWebViewPackageName, 0);
                    } catch (PackageManager.NameNotFoundException ignore) {
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
                    | NoSuchMethodException ignore) {
                // Fall through.
            }
        }

        // A missing package caches "" so the failure isn't retried; a package whose versionName is
        // null leaves the cache null and is looked up again next time.
        webViewVersionName = (webViewPackage == null) ? "" : webViewPackage.versionName;
        return webViewVersionName;
    }

    /**
     * Adds the read flag to the intent and grants read access on uri to every package with an
     * activity for the intent. It has to run before the intent is started; any exception stops the
     * loop, so later packages get no grant.
     */
    public static void grantUriToActivities(Context context, Intent intent, Uri uri) {
        try {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            final List<ResolveInfo> resInfoList =
                    context.getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
            for (final ResolveInfo info : resInfoList) {
                context.grantUriPermission(info.activityInfo.packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Arithmetic shift, then the low bit is masked; for example, bits 6 (binary 110) with pos 1
     * gives 3 & 1 = 1, true, and with pos 0 gives 0, false. Java masks pos to its low five bits.
     */
    @SuppressWarnings("SameParameterValue")
    public static boolean isBitSet(int bits, int pos) {
        return (bits >> pos & 1) != 0;
    }

    /**
     * True for a null activity or when isFragmentAttached reports true.
     */
    public static boolean isActivityFinished(BaseActivity activity) {
        return activity == null || activity.isFragmentAttached();
    }

    /**
     * True for a null fragment or when UtilsCommon.isFinished reports it finished.
     */
    public static boolean isFragmentFinished(ToolbarFragment fragment) {
        return fragment == null || UtilsCommon.isFinished(fragment);
    }

    /**
     * Same rule as isActivityFinished, for the activity-or-fragment wrapper.
     */
    public static boolean isScreenFinished(ActivityOrFragment activityOrFragment) {
        return activityOrFragment == null || activityOrFragment.isFragmentAttached();
    }

    /**
     * Each command is wrapped so that its finally block hands the next queued task to the pool;
     * active is non-null while a task runs. Both methods lock the executor, so the queue and
     * active change together.
     */
    public static class SerialExecutor implements Executor {
        public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        public Runnable active;

        @Override
        public final synchronized void execute(final Runnable command) {
            // The finally block keeps the chain moving even when the command throws.
            tasks.offer(new Runnable() {
                @Override
                public final void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });

            // A chain is only started from here when the executor is idle; otherwise the running
            // task's finally picks this one up.
            if (active == null) {
                scheduleNext();
            }
        }

        public final synchronized void scheduleNext() {
            // Sets active to the next task or to null; null marks the executor idle, so the next
            // execute starts a new chain.
            if ((active = tasks.poll()) != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }

    /**
     * Glide transformation that mirrors, then rotates by rotation degrees; flip bit 2 mirrors
     * horizontally and bit 1 mirrors vertically, so flip 3 mirrors both axes.
     */
    @SuppressWarnings("WeakerAccess")
    public static class FlipAndRotateTransformation extends BitmapTransformation {

        /**
         * Prefix of the disk cache key, so results of this transformation don't share cache
         * entries with other transformations.
         */
        public static final byte[] ID_BYTES = "FlipAndRotateTransformation.com.norvenia.photolab.utils".getBytes(Key.CHARSET);
        public final int rotation;
        public final int flip;

        public FlipAndRotateTransformation(int rotation, int flip) {
            this.rotation = rotation;
            this.flip = flip;
        }

        @Override
        public final void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
            messageDigest.update(ID_BYTES);
            // Two ints in 8 bytes; for example, rotation 90 and flip 2 add 00 00 00 5A 00 00 00
            // 02, so each parameter pair has its own cache key.
            messageDigest.update(ByteBuffer.allocate(8).putInt(rotation).putInt(flip).array());
        }

        @Override
        public final Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {

            Matrix m = new Matrix();
            // The mirror is applied before the rotation because postRotate comes after preScale in
            // the matrix chain.
            m.preScale((this.flip & 2) != 0 ? -1 : 1,
                    (this.flip & 1) != 0 ? -1 : 1);
            m.postRotate(this.rotation);

            // Identity means flip 0 with no effective rotation; the input bitmap is returned as
            // is, with no copy.
            if (m.isIdentity()) {
                return toTransform;
            }

            // Maps the source bounds through the matrix to get the rotated bounding box; for
            // example, 400x300 rotated 90 maps to left -300, top 0, right 0, bottom 400, which is
            // 300x400.
            RectF newR = new RectF(0, 0, toTransform.getWidth(), toTransform.getHeight());
            m.mapRect(newR);

            int newWidth = Math.round(newR.width());
            int newHeight = Math.round(newR.height());

            // getConfig can be null for some bitmaps, so ARGB_8888 is used then.
            Bitmap.Config config = toTransform.getConfig();
            if (config == null) {
                config = Bitmap.Config.ARGB_8888;
            }

            // Reuse a pooled bitmap when available
            Bitmap result = pool.get(newWidth, newHeight, config);
            if (result == null) {
                result = Bitmap.createBitmap(newWidth, newHeight, config);
            }

            // Rotating about the origin moves content into negative coordinates; shifting by
            // -left, -top puts the box at 0,0, so in the 90-degree example everything moves right
            // by 300.
            m.postTranslate(-newR.left, -newR.top);
            Canvas canvas = new Canvas(result);
            // Bitmap filtering smooths angles that are not multiples of 90 degrees; dithering
            // helps configs with fewer colour bits.
            Paint paint = new Paint(Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(toTransform, m, paint);
            return result;
        }

        /**
         * Two instances are equal when both rotation and flip match, the same fields that feed the
         * cache key, so Glide can reuse results across equal instances.
         */
        @Override
        public final boolean equals(Object o) {
            if (o instanceof FlipAndRotateTransformation) {
                FlipAndRotateTransformation other = (FlipAndRotateTransformation) o;
                return other.rotation == rotation && flip == other.flip;
            }
            return false;
        }

        /**
         * Built only from flip and rotation, so equal instances always hash the same, as equals
         * requires.
         */
        @Override
        public final int hashCode() {
            // Combines both fields with a fixed seed
            return ((flip + 527) * 31 + rotation) * 31 - 334976491;
        }
    }

    /**
     * Removes the specified View from its parent {@link ViewGroup}.
     */
    public static boolean removeFromParent(View view) {
        if (view == null) {
            return false;
        }
        // Returns true only when the view had a ViewGroup parent and was removed; a null view or
        // any other parent returns false.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
            return true;
        }
        return false;
    }

    /**
     * FEATURE_CAMERA_ANY counts front, back and external cameras.
     */
    public static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * All three checks must pass; for example, 8 cores with a memory class of 128 still returns
     * false because 128 < 192.
     */
    public static boolean isHighEndDevice(Context context) {
        if (!UtilsCommon.hasHighEndApi()
                || Runtime.getRuntime().availableProcessors() <= 3
                || UtilsCommon.getMemoryClass(context, false) < 192
                ) {
            return false;
        }
        return true;
    }

    /**
     * Same test as isNotPaidUser: the negated pro state saved by BillingWrapper.
     */
    public static boolean isFreeVersion(Context context) {
        return !BillingWrapper.loadProState(context);
    }

    public static boolean isNotPaidUser(Context context) {
        return !BillingWrapper.loadProState(context);
    }

    /** Ads run when the config gives ads for this user (free, pro or low connection). */
    public static boolean isAdsEnabled(Context context) {
        // Any non-null ads settings count as enabled; their contents aren't looked at here.
        return com.norvenia.photolab.models.config.Settings.getAdsSettings(context) != null;
    }

    /**
     * Needs ads enabled and UtilsCommon not asking to hide banners.
     */
    public static boolean isBannerEnabled(Context context) {
        return isAdsEnabled(context) && !UtilsCommon.shouldHideBanners(context);
    }

    /** Rewarded video ads are offered to users without pro. */
    public static boolean canShowVideoAds(Context context) {
        // Both a non-pro user and enabled ads are needed.
        return isNotPaidUser(context) && isAdsEnabled(context);
    }

    /** HD (1080 px) video results are not asked for over a 2G connection. */
    public static boolean isHdEnabled(Context context) {
        return !UtilsCommon.isLowConnection(context, false);
    }

    public static void showInDevelopToast(Context context) {
        showToastText(context, "This feature is in development", ToastType.MESSAGE);
    }

    /**
     * Reads the config through Settings.get on every call; nothing is cached.
     */
    public static boolean isProfileAllowed(Context context) {
        return com.norvenia.photolab.models.config.Settings.isAllowProfile(
                com.norvenia.photolab.models.config.Settings.get(context));
    }

    /**
     * A null intent is ignored. Anything startService throws, such as IllegalStateException when a
     * background app starts a service on Android O or later, is recorded and swallowed.
     */
    public static void startServiceSafely(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        try {
            context.startService(intent);
        } catch (Throwable e) {
            AnalyticsUtils.recordCrash(context, null, e);
            e.printStackTrace();
        }
    }

    /**
     * Memoized per package name for the life of the process; a missing package is cached as false,
     * so a later install or enable is not seen until restart.
     */
    public static boolean isPackageEnabled(@NonNull Context context, @NonNull String pkg) {
        if (packageEnabledCache == null) {
            // Double-checked locking: only the first callers take the lock, and the inner check
            // stops two threads from each creating a map.
            synchronized (Utils.class) {
                if (packageEnabledCache == null) {
                    packageEnabledCache = Collections.synchronizedMap(new HashMap<String, Boolean>());
                }
            }
        }
        // Two threads can both miss and query the package manager; the later put simply overwrites
        // with its own result.
        Boolean result = packageEnabledCache.get(pkg);
        if (result != null) {
            return result;
        }
        try {
            PackageManager pm = context.getPackageManager();
            //noinspection ConstantConditions
            result = pm.getApplicationInfo(pkg, 0).enabled;
        } catch (Throwable th) {
            result = false;
        }
        packageEnabledCache.put(pkg, result);

        return result;
    }

    /**
     * On the first pre-draw where the text wraps past one line, the size drops once to 14 dp and
     * the listener removes itself. If the text never wraps, the listener stays and runs before
     * every draw.
     */
    public static void shrinkTextOnOverflow(TextView textView) {
        ViewTreeObserver vto = textView.getViewTreeObserver();
        if (vto == null || !vto.isAlive()) {
            return;
        }

        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            final TextView tv = textView;
            final int ts = 14;
            // Guards against shrinking twice if removing the listener fails.
            boolean shrinked = false;

            @Override
            public final boolean onPreDraw() {
                if (tv.getLineCount() > 1 && !shrinked) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ts);
                    shrinked = true;
                    try {
                        // Fetches the observer again because the one captured earlier may have
                        // died after the view was re-attached; removing from a dead observer
                        // throws.
                        ViewTreeObserver vto = tv.getViewTreeObserver();
                        if (vto != null && vto.isAlive()) {
                            vto.removeOnPreDrawListener(this);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                // Returning true lets this frame draw; the size change asks for a new layout and
                // draw.
                return true;
            }
        });
    }

    /**
     * Uses the accent colour of a ToolbarActivity theme when one is set, otherwise the
     * progressBarTint theme attribute resolved from the bar's context.
     */
    public static void tintProgressBar(Context context, ProgressBar progressBar) {
        Integer color =
                context instanceof ToolbarActivity && ((ToolbarActivity) context).toolbarTheme != null
                        ? ((ToolbarActivity) context).toolbarTheme.accentColor
                        : null;
        int resolvedColor = color != null ? color :
                MaterialColors.getColor(progressBar, R.attr.progressBarTint);
        CompatibilityHelper.setProgressColor(progressBar, resolvedColor);
    }

    /**
     * The name is only set when online; for example, createDate 1700 gives "generated1700", and
     * the same date has to produce the same name on both screens for the shared-element match.
     */
    public static void setGeneratedTransitionName(View view, long createDate) {
        if (view != null && Utils.isOnline(view.getContext())) {
            ViewCompat.setTransitionName(view, "generated" + createDate);
        }
    }

    /**
     * Reads from the preferences file named AnalyticsWrapper.TAG; null if no token was ever saved.
     */
    public static String getLastFcmToken(Context context) {
        return context.getSharedPreferences(AnalyticsWrapper.TAG, Context.MODE_PRIVATE)
                .getString("prefs_last_fcm_token", null);
    }

    @SuppressLint("CommitPrefEdits")
    public static void saveLastFcmToken(Context context, String token) {
        // apply keeps disk writes off the main thread; off the main thread commit writes
        // synchronously, so the token is stored before the call returns.
        SharedPreferences.Editor editor = context.getSharedPreferences(AnalyticsWrapper.TAG, Context.MODE_PRIVATE)
                .edit()
                .putString("prefs_last_fcm_token", token);
        if (isMainThread()) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    /**
     * Focus comes first because showSoftInput only acts on the focused view; SHOW_IMPLICIT marks
     * the request as not user-initiated.
     */
    public static void showSoftKeyboard(Activity activity, EditText view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Uses the view's window token; HIDE_NOT_ALWAYS leaves a keyboard open that the user opened
     * explicitly.
     */
    public static void hideSoftKeyboard(FragmentActivity activity, EditText view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Tiers: high-end devices get 1920, a memory class of 96 or more gets 1820, otherwise a memory
     * target of 640 (32 or less), 800 (64 or less) or 1200 is capped by a display bucket.
     */
    public static int getMaxImageSize(Context context) {
        if (isHighEndDevice(context)) {
            return 1920;
        }
        int mem = UtilsCommon.getMemoryClass(context, false);
        if (mem >= 96) {
            return 1820;
        }
        int targetSize = 1200;
        if (mem <= 32) {
            targetSize = 640;
        } else if (mem <= 64) {
            targetSize = 800;
        }

        // The bucket is 640 for a longest side of 640 or less, 800 up to 800, and 1200 above that;
        // for example, memory 48 on 1280x720 gives min(800, 1200) = 800, and memory 80 on 720x480
        // gives min(1200, 800) = 800.
        Point point = UtilsCommon.getDisplaySize(context);
        int size = Math.max(point.x, point.y);
        int result = Math.min(targetSize, size <= 800
                ? (size > 640 ? 800 : 640) : 1200);
        return result;
    }

    /**
     * Builds the "android:switcher:<viewId>:<itemId>" tag that FragmentPagerAdapter gives its
     * pages; returns null when no such fragment was added.
     */
    public static Fragment findSwitcherFragment(@NonNull FragmentManager fm,
                                                @NonNull ViewGroup pager,
                                                long id) {
        return fm.findFragmentByTag("android:switcher:" + pager.getId() + ":" + id);
    }

    /**
     * GONE lets hidden icons take no space. The listener is set whether or not the icon is
     * visible, and with useListener false any existing listener is left as it is.
     */
    public static void setIconVisible(View icon, boolean visible, boolean useListener) {
        icon.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (useListener) {
            icon.setOnClickListener(iconClickListener);
        }
    }

    /**
     * Shows each detection icon the template supports and returns whether at least one is shown.
     * The animal icon takes its drawable and tip by priority: generic animal, then cat, then dog.
     */
    public static boolean bindDetectionIcons(View view, @NonNull TemplateIcons icons, boolean useListener) {
        boolean hasDetections;

        View imageView = view.findViewById(R.id.icon_face);
        // hasDetections starts from the face flag; each later flag is ORed in.
        boolean face = hasDetections = icons.hasFaceDetection();
        Utils.setIconVisible(imageView, face, useListener);

        imageView = view.findViewById(R.id.icon_hair);
        boolean hair = icons.hasHairDetection();
        hasDetections |= hair;
        Utils.setIconVisible(imageView, hair, useListener);

        imageView = view.findViewById(R.id.icon_figure);
        boolean body = icons.hasFigureDetection();
        hasDetections |= body;
        Utils.setIconVisible(imageView, body, useListener);

        imageView = view.findViewById(R.id.icon_clothes);
        boolean clothes = icons.hasClothesDetection();
        hasDetections |= clothes;
        Utils.setIconVisible(imageView, clothes, useListener);

        imageView = view.findViewById(R.id.icon_sound);
        boolean sound = icons.hasSound();
        hasDetections |= sound;
        Utils.setIconVisible(imageView, sound, useListener);

        imageView = view.findViewById(R.id.icon_sky);
        boolean sky = icons.isSkyChanger();
        hasDetections |= sky;
        Utils.setIconVisible(imageView, sky, useListener);

        // Typed as ImageView because its image is swapped per animal kind.
        ImageView animalIconView = view.findViewById(R.id.icon_animal);
        boolean animal = icons.hasAnyAnimalDetection();
        if (animal) {
            // Boxed so setTag stores an Integer, which iconClickListener checks with instanceof.
            Integer tipText;
            int drawableRes;
            if (icons.hasAnimalDetection()) {
                tipText = R.string.tip_animal_detection;
                drawableRes = R.drawable.ic_animal_detection_selector;
            } else if (icons.hasCatDetection()) {
                tipText = R.string.tip_cat_detection;
                drawableRes = R.drawable.ic_cat_detection_selector;
            } else if (icons.hasDogDetection()) {
                tipText = R.string.tip_dog_detection;
                drawableRes = R.drawable.ic_dog_detection_selector;
            } else {
                // for quick crash info
                Exception ex = new IllegalStateException("Broken TemplateIcons.hasAnyAnimalDetection() logic!");
                // The icon is hidden and the method returns early, so animal is not ORed into the
                // result on this path.
                AnalyticsUtils.recordCrash(view.getContext(), null, ex);
                animalIconView.setVisibility(View.GONE);
                return hasDetections;
            }
            animalIconView.setImageResource(drawableRes);
            if (useListener) {
                // the click listener reads the tip text from the tag
                animalIconView.setTag(tipText);
            }
        }
        // Shows or hides the animal icon from the any-animal flag and adds it to the result.
        Utils.setIconVisible(animalIconView, animal, useListener);
        hasDetections |= animal;

        return hasDetections;
    }

    /**
     * Shows a tip for the clicked detection icon.
     */
    public static final View.OnClickListener iconClickListener =
            new View.OnClickListener() {
                // Maps the clicked view's id to a tip string; the animal icon reads the string id
                // that bindDetectionIcons put in its tag. Unknown ids, and an animal icon without
                // an Integer tag, end in a recorded crash.
                @Override
                public void onClick(View v) {
                    if (UtilsCommon.isClickBlocked(v)) {
                        return;
                    }

                    int textId = 0;
                    // A switch over R.id values compiles only while they are compile-time
                    // constants.
                    switch (v.getId()) {
                        case R.id.icon_face:
                            textId = R.string.tip_face_detection;
                            break;
                        case R.id.icon_hair:
                            textId = R.string.tip_hair_detection;
                            break;
                        case R.id.icon_figure:
                            textId = R.string.tip_figure_detection;
                            break;
                        case R.id.icon_clothes:
                            textId = R.string.tip_clothes_detection;
                            break;
                        case R.id.icon_sound:
                            textId = R.string.tip_has_sound;
                            break;
                        case R.id.icon_sky:
                            textId = R.string.tip_sky_changer;
                            break;
                        case R.id.icon_animal:
                            Object tag = v.getTag();
                            if (tag instanceof Integer) {
                                showToast(v.getContext(), (Integer) tag, ToastType.TIP);
                                return;
                            }
                            // The tag was missing or not an Integer; textId stays 0 and a crash is
                            // recorded below.
                            break;
                    }
                    if (textId != 0) {
                        showToast(v.getContext(), textId, ToastType.TIP);
                    } else {
                        // for quick crash info
                        Exception ex = new IllegalStateException("Unknown icon view (id=" + v.getId() + ")!");
                        AnalyticsUtils.recordCrash(v.getContext(), null, ex);
                    }
                }
            };

    /**
     * Centres the ripple hotspot, then presses and releases to play the ripple with no real touch;
     * other backgrounds only see the state toggle.
     */
    public static void pressWithRipple(CheckableImageView view) {
        Drawable background = view.getBackground();
        if (background instanceof RippleDrawable) {
            int centerX = view.getWidth() / 2;
            int centerY = view.getHeight() / 2;

            background.setHotspot(centerX, centerY);
        }

        view.setPressed(true);
        view.setPressed(false);
    }

    /**
     * Linear scan that skips zero entries; strict < keeps the earliest index on ties. For example,
     * value 1.4 in {0, 1, 2} gives index 1 (distance 0.4 against 0.6). A null array gives -1; an
     * empty or all-zero array gives 0.
     */
    public static int findClosestIndex(float value, float[] array) {
        if (array == null) {
            return -1;
        }

        float leastDistance = Float.MAX_VALUE;
        int closestIndex = -1;

        for (int i = 0; i < array.length; i++) {
            // Zero values are skipped
            if (Float.compare(array[i], 0f) == 0) {
                continue;
            }

            float distance = Math.abs(array[i] - value);
            if (distance < leastDistance) {
                leastDistance = distance;
                closestIndex = i;
            }
        }

        // If no index has been picked, default to 0
        closestIndex = Math.max(0, closestIndex);
        return closestIndex;
    }

    /**
     * Compares the calling thread with the thread of the main Looper.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean isMainThread() {
        return Looper.getMainLooper().isCurrentThread();
    }

    /**
     * The string is resolved with the given context, and the toast is built on the application
     * context so it isn't tied to the activity.
     */
    public static void showToast(Context context, @StringRes int message, @NonNull ToastType type) {
        ToastUtils.makeToast(context.getApplicationContext(), context.getString(message), type).show();
    }

    /**
     * An empty url comes back unchanged, as does the original when buildTestingUri returns null.
     */
    public static String buildTestingUrl(Context context, String url, boolean force) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        Uri newUri = buildTestingUri(context, Uri.parse(url), force);
        return newUri != null ? newUri.toString() : url;
    }

    /**
     * @return the uri switched to HTTP unless HTTPS is enabled, with the "testing." host prefix when forced.
     */
    public static Uri buildTestingUri(Context context, Uri uri, boolean force) {
        // An empty Uri is returned unchanged, with no scheme or host change.
        if (UtilsCommon.isEmptyUri(uri)) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon();

        if (!EasterEggDialogFragment.useHttpsController.get(context)) {
            builder.scheme("http");
        }

        if (force) {
            String authority = uri.getAuthority();
            // The prefix check stops repeated calls from stacking "testing.testing.".
            if (authority != null && !authority.startsWith("testing.")) {
                builder.authority("testing." + authority);
            }
        }

        return builder.build();
    }

    /**
     * Four characters from a 36-character alphabet give 36^4 = 1,679,616 possible ids, so repeats
     * can happen.
     */
    public static String generateRandomId() {
        Random random = new Random();
        StringBuilder id = new StringBuilder(4);
        for (int i = 0; i < 4; i++) {
            id.append("0123456789qwertyuiopasdfghjklzxcvbnm".charAt(random.nextInt(36)));
        }

        return id.toString();
    }

    /**
     * For example, position 3 gives "list_item_3"; the value is the position at the time of the
     * call.
     */
    public static void setListItemDescription(RecyclerView.ViewHolder holder, int itemPosition) {
        holder.itemView.setContentDescription("list_item_" + Integer.toString(itemPosition));
    }

    /**
     * Tries an activity first, then a service; if neither resolves, nothing happens. Exceptions
     * from startActivity are not caught here.
     */
    public static void startActivityOrService(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        PackageManager pm = context.getPackageManager();

        ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
        // The resolved activity must have a non-empty class and package name before it is started.
        if (resolveInfo != null && resolveInfo.activityInfo != null
                && !TextUtils.isEmpty(resolveInfo.activityInfo.name)
                && !TextUtils.isEmpty(resolveInfo.activityInfo.packageName)) {
            context.startActivity(intent);
            return;
        }

        resolveInfo = pm.resolveService(intent, 0);
        if (resolveInfo != null && resolveInfo.serviceInfo != null
                && !TextUtils.isEmpty(resolveInfo.serviceInfo.name)
                && !TextUtils.isEmpty(resolveInfo.serviceInfo.packageName)) {
            startServiceSafely(context, intent);
        }
    }

    /**
     * Hashes the Uri's string form; a null uri throws NullPointerException.
     */
    public static String getMd5OfUri(Uri uri) {
        return getMd5OrNull(uri.toString()); // toString -> Canonical form
    }

    /**
     * Returns null for empty input or on any failure while hashing.
     */
    public static String getMd5OrNull(String md5String) {
        try {
            return md5(md5String);
        } catch (Throwable th) {
            th.printStackTrace();
        }

        return null;
    }

    /**
     * getBytes uses the platform default charset; null or empty input returns null without
     * hashing.
     */
    public static String md5(String md5String) throws IOException, NoSuchAlgorithmException {
        if (TextUtils.isEmpty(md5String)) {
            return null;
        }
        ByteArrayInputStream stream = new ByteArrayInputStream(md5String.getBytes());
        try {
            return md5Stream(stream);
        } finally {
            UtilsCommon.closeSilently(stream);
        }
    }

    /**
     * Reads in 8 KB chunks until read stops returning a positive count. BigInteger drops leading
     * zeros, so %32s pads on the left with spaces that become '0'; for example, a digest whose
     * first byte is 0x0A yields 31 hex digits and is padded to "0a…".
     */
    public static String md5Stream(ByteArrayInputStream stream) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] byteArray = new byte[8192];
        int byteCount;
        while ((byteCount = stream.read(byteArray)) > 0) {
            digest.update(byteArray, 0, byteCount);
        }
        byte[] md5Bytes = digest.digest();
        BigInteger bi = new BigInteger(1, md5Bytes);
        return String.format(Locale.US, "%32s", bi.toString(16)).replace(' ', '0');
    }

    /**
     * Order: a non-empty custom id when forced, then the cached hash, then a freshly hashed
     * ANDROID_ID. An empty result is returned as "" and not cached, so the next call tries again.
     */
    public static String getDeviceIdHash(@NonNull Context context, boolean forceCustomAID) {

        if (forceCustomAID) {
            String prefId = EasterEggDialogFragment.customAidPref.get(context);
            if (!TextUtils.isEmpty(prefId)) {
                return prefId;
            }
        }

        String aid = hashedAndroidId;
        if (aid != null) {
            return aid;
        }

        aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (!TextUtils.isEmpty(aid)) {
            try {
                aid = md5(aid);
                if (!TextUtils.isEmpty(aid)) {
                    hashedAndroidId = aid;
                    return aid;
                }
            } catch (Throwable e) {
                AnalyticsUtils.recordCrash(context, null, e);
                e.printStackTrace();
            }
        }

        return "";
    }

    /**
     * A random UUID is made on the first call and saved with apply; later calls return the saved
     * value until app data is cleared.
     */
    public static String getPhotoLabId(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences(AnalyticsWrapper.TAG, Context.MODE_PRIVATE);
        String id = preferences.getString("prefs_photolab_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("prefs_photolab_id", id).apply();
        }

        return id;
    }

    /**
     * Logs the token, reports it to analytics, then commits the current time under key "token" in
     * the "token" preferences; the token string itself is not stored here. A null token returns
     * before analytics, and all errors are only printed.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static void saveCloudMessagingToken(
            Context context,
            String token,
            boolean onlyCache,
            AnalyticsEvent.CloudMessagingTokenFrom from) {
        try {
            Log.i(LOG_TAG, "CloudMessaging token: " + token);
            if (token == null) {
                return;
            }
            AnalyticsEvent.logTokenInfo(context, token, onlyCache, from, NotificationUtils.getActiveCountsJson(context));

            SharedPreferences sharedPreferences = context.getSharedPreferences("token", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            sharedPreferences
                    .edit()
                    .putLong("token", now)
                    .commit();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Asynchronous: the Task listener decides success or failure. On success it saves the token if
     * it differs from the last saved one, then calls tokenCallback. With no callback, a new token
     * is logged to analytics instead. On failure it records the crash and the callback receives
     * null.
     */
    public static void fetchCloudMessagingToken(Context context, final CloudMessagingTokenCallback tokenCallback) {
        CloudMessagingTokenCallbackInner callbackInner = new CloudMessagingTokenCallbackInner() {
            @Override
            public void onSuccess(String token) {
                // TextUtils.equals treats two nulls as equal and one null as different.
                boolean isNewToken = !TextUtils.equals(token, getLastFcmToken(context));
                if (isNewToken) {
                    saveLastFcmToken(context, token);
                }
                if (tokenCallback != null) {
                    tokenCallback.onToken(token);
                } else if (isNewToken) {
                    AnalyticsEvent.logTokenInfo(context, token, true, AnalyticsEvent.CloudMessagingTokenFrom.Flow, NotificationUtils.getActiveCountsJson(context));
                }
            }

            @Override
            public void onError(Exception e) {
                Log.w(LOG_TAG, "getInstanceId failed", e);
                AnalyticsUtils.recordCrash(context, null, e);
                if (tokenCallback != null) {
                    tokenCallback.onToken(null);
                }
            }
        };
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        // Added without an executor, so the listener runs on the main thread.
        task.addOnCompleteListener(completedTask -> {
            if (completedTask.isSuccessful()) {
                callbackInner.onSuccess(completedTask.getResult());
            } else {
                callbackInner.onError(completedTask.getException());
            }
        });
    }

    /**
     * FLAG_SECURE is set only when the user is not pro and neither the config nor the debug switch
     * unlocks screenshots. Nothing here clears the flag once it is set.
     */
    public static void secureWindowIfNeeded(Activity activity) {
        if (!BillingWrapper.loadProState(activity)
                && !com.norvenia.photolab.models.config.Settings.isUnlockScreenshot(activity)
                && !EasterEggDialogFragment.unlockScreenshotsController.get(activity)) {
            Window window = activity.getWindow();
            if (window != null) {
                // Block screenshots and screen recording
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
    }

    /**
     * After unparcelling, the bundle holds a plain Parcelable[], so it is copied into a
     * CropNRotateModel[]; a null entry for the key returns null.
     */
    public static Object[] getCropModelArray(Bundle bundle, String key) {
        Parcelable[] array = bundle.getParcelableArray(key);

        if (array == null) {
            return null;
        }

        return SupportArrays.copyOfArray(array, array.length, CropNRotateModel[].class);
    }

    /**
     * If evaluateJavascript throws, the script is run as a javascript: URL instead; on that path
     * callback is never called.
     */
    public static void evaluateJs(WebView webView, String js, ValueCallback<String> callback) {
        try {
            webView.evaluateJavascript(js, callback);
        } catch (Throwable th) {
            th.printStackTrace();
            AnalyticsUtils.recordCrash(webView.getContext(), null, th);
            webView.loadUrl("javascript:" + js);
        }
    }

    /**
     * token is null when the fetch failed.
     */
    public interface CloudMessagingTokenCallback {

        void onToken(String token /*nullable*/);
    }

    /**
     * Splits the Task outcome into success and failure paths for fetchCloudMessagingToken.
     */
    public interface CloudMessagingTokenCallbackInner {
        /**
         * Called when the token has been successfully retrieved.
         *
         * @param instanceIdResult the retrieved token
         */
        void onSuccess(String instanceIdResult);

        /**
         * Called when the token request failed.
         *
         * @param e Exception transmitted from a Task
         */
        void onError(Exception e);
    }

    /**
     * Pie and later ask Application.getProcessName; older versions scan the running processes for
     * this pid. Returns null when no entry matches or an error is recorded.
     */
    public static String getCurrentProcessName(Context context) {
        String processName = null;
        try {
            if (UtilsCommon.hasPie()) {
                return Application.getProcessName();
            }

            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null && manager.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        break;
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
            AnalyticsUtils.recordCrash(context, null, th);
        }

        return processName;
    }

    /**
     * Accepts only the open range (0.01, 100); for example, 0.5 stays 0.5, while 0.01, 150 and NaN
     * all become 1.
     */
    public static float sanitizeScale(float value) {
        return (value > 0.01f && value < 100f) ? value : 1f;
    }

    /**
     * A debug device-name preference overrides the default tag when set.
     */
    public static String getDeviceTag(Context context) {
        String tag = EasterEggDialogFragment.deviceNamePref.get(context);
        return tag == null ? UtilsCommon.defaultDeviceTag : tag;
    }

    public static boolean isOnline(Context context) {
        return !UtilsCommon.isOffline(context, false);
    }

    /**
     * res has to hold a format placeholder; the app name string fills it.
     */
    @SuppressWarnings("SameParameterValue")
    public static String getStringWithAppName(Resources resources, @StringRes int res) {
        return resources.getString(res, resources.getString(R.string.app_name));
    }

    /**
     * Starts ACTION_SEND directly; on ActivityNotFoundException it retries through a chooser. The
     * subject is share_server_caption filled with the app name and a fixed hashtag.
     */
    public static void shareText(FragmentActivity activity, String text) {
        Resources resources = activity.getResources();
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        final String tags = "#dollme";
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_server_caption, resources.getString(R.string.app_name), tags));
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            activity.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(activity, null, e);
            activity.startActivity(Intent.createChooser(shareIntent, ""));
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(activity, null, e);
        }
    }

    public static void showToastText(Context context, String str, @NonNull ToastType type) {
        ToastUtils.makeToast(context.getApplicationContext(), str, type).show();
    }

    /**
     * The label also appears in the success toast; on failure the exception's localized message is
     * shown as an error toast.
     */
    public static void copyToClipboard(Context context, String label, String text) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(ClipData.newPlainText(label, text));
            Utils.showToastText(context, label + " has been copied to clipboard", ToastType.TIP);
        } catch (Throwable ex) {
            ex.printStackTrace();
            Utils.showToastText(context, ex.getLocalizedMessage(), ToastType.ERROR);
        }
    }

    /**
     * Memoized on first call; two threads may both compute it, with the same result.
     */
    public static boolean isDeviceListed(Context context) {
        if (deviceListResult == null) {
            deviceListResult = UtilsCommon.contains(DeviceList.modelsSetC, getDeviceTag(context));
        }
        return deviceListResult;
    }

    /**
     * Appends the string to a fixed content authority without encoding; for example, "a/b" becomes
     * two path segments.
     */
    @NonNull
    public static Uri getContentUri(String uri) {
        return Uri.parse("content://com.informe.barbify/" + uri);
    }

    /**
     * Null or empty input gives null; Uri.parse does not validate the rest.
     */
    @Nullable
    public static Uri parseUriOrNull(String value) {
        return TextUtils.isEmpty(value)
                ? null
                : Uri.parse(value);
    }

    /**
     * Cuts the last path segment to at most 40 characters; for example, a 50-character segment
     * keeps its first 40.
     */
    @Nullable
    public static String getShortLastPathSegment(final Uri uri) {
        if (UtilsCommon.isEmptyUri(uri)) {
            return null;
        }
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null && lastPathSegment.length() > 40) {
            lastPathSegment = lastPathSegment.substring(0, 40);
        }

        return lastPathSegment;
    }

    public static String withAppSchemeAsString(Context context, final String str) {
        return withAppScheme(context, Uri.parse(str)).toString();
    }

    /**
     * Scheme comparison ignores case; the same Uri instance comes back when its scheme already
     * matches.
     */
    public static Uri withAppScheme(Context context, Uri uri) {
        String scheme = "https";
        if (!EasterEggDialogFragment.useHttpsController.get(context)) {
            scheme = "http";
        }
        return !scheme.equalsIgnoreCase(uri.getScheme())
                ? uri.buildUpon().scheme(scheme).build()
                : uri;
    }

    /**
     * Moves a normalized rect back into [0, 1] and rounds its edges outwards to three decimals.
     */
    public static void normalizeCropRect(RectF rect) {
        // Edges outside [0, 1] shift the whole rect back inside instead of clipping it; for
        // example, left -0.1 and right 0.5 become left 0 and right 0.6.
        float left = rect.left;
        if (left < 0.0F) {
            rect.right -= left;
            rect.left = 0.0F;
        }
        float top = rect.top;
        if (top < 0.0F) {
            rect.bottom -= top;
            rect.top = 0.0F;
        }
        float right = rect.right;
        if (right > 1.0F) {
            // A rect wider than 1 can be pushed below 0 again here; for example, left -0.1 and
            // right 1.1 become 0 and 1.2, then -0.2 and 1, and the rounding step below sets any
            // left of 0 or less to 0.
            rect.left -= right - 1.0F;
            rect.right = 1.0F;
        }
        float bottom = rect.bottom;
        if (bottom > 1.0F) {
            rect.top -= bottom - 1.0F;
            rect.bottom = 1.0F;
        }

        // left and top round down and right and bottom round up to three decimals, so rounding
        // never shrinks the rect; for example, 0.12345 becomes 0.123 and 0.67891 becomes 0.679.
        // Edges at or past the bounds are set to 0 or 1.
        boolean leftFinite = !Float.isNaN(rect.left) && !Float.isInfinite(rect.left);
        rect.left = !(rect.left <= 0.0F) && leftFinite
                ? (float) Math.floor(rect.left * 1000.0F) / 1000.0F
                : 0.0F;

        leftFinite = !Float.isNaN(rect.left) && !Float.isInfinite(rect.left);
        rect.top = !(rect.top <= 0.0F) && leftFinite
                ? (float) Math.floor(rect.top * 1000.0F) / 1000.0F
                : 0.0F;
        rect.right = !(rect.right >= 1.0F) && leftFinite
                ? (float) Math.ceil(rect.right * 1000.0F) / 1000.0F
                : 1.0F;
        rect.bottom = !(rect.bottom >= 1.0F) && leftFinite
                ? (float) Math.ceil(rect.bottom * 1000.0F) / 1000.0F
                : 1.0F;
    }

    /**
     * Returns the normalized centered rect of the given aspect ratio inside an image of the given size.
     */
    public static RectF getCenterCropRect(Size size, float aspect) throws NullPointerException {
        RectF rect = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
        if (aspect <= 0.0F) {
            return rect;
        }
        float insetX;
        float insetY;
        if ((float) size.getWidth() / size.getHeight() > aspect) {
            insetX = (size.getWidth() - size.getHeight() * aspect) / (size.getWidth() << 1);
            insetY = 0.0F;
        } else {
            insetY = (size.getHeight() - size.getWidth() / aspect) / (size.getHeight() << 1);
            insetX = 0.0F;
        }
        rect.inset(insetX, insetY);
        rect.intersect(0.0F, 0.0F, 1.0F, 1.0F);
        return rect;
    }

    /**
     * Sorts by date taken, falling back to date_modified (in seconds) times 1000 to match
     * datetaken's milliseconds. limit must be non-null on the query-args path, because putInt
     * unboxes it.
     */
    public static Cursor queryMedia(ContentResolver resolver, Uri uri, String[] projection, String selection,
                                    Integer limit) {
        String sortOrder = "COALESCE(datetaken,date_modified*1000) DESC";
        if (UtilsCommon.supportsQueryArgs()) {
            // Selection, sort order and row limit passed as query arguments
            Bundle queryArgs = new Bundle();
            queryArgs.putString("android:query-arg-sql-selection", selection);
            queryArgs.putString("android:query-arg-sql-sort-order", sortOrder);
            queryArgs.putInt("android:query-arg-limit", limit);
            return resolver.query(uri, projection, queryArgs, null);
        }
        // Older providers take LIMIT appended to the sort order; since sortOrder is never empty
        // here the result is "… DESC LIMIT n".
        return resolver.query(uri, projection, selection, null,
                !TextUtils.isEmpty(sortOrder) ? sortOrder + " LIMIT " + limit : "LIMIT " + limit);
    }

    /**
     * Copies the unparcelled Parcelable[] into an array of the requested type; a null array read
     * gives null.
     */
    public static <T> T[] readTypedArray(Parcel src, ClassLoader loader, Class<? extends T[]> type) {
        Parcelable[] parcables = src.readParcelableArray(loader);
        return parcables == null ? null : SupportArrays.copyOfArray(parcables, parcables.length, type);
    }

    /**
     * True when at least one activity resolves the intent with MATCH_DEFAULT_ONLY.
     */
    public static boolean hasActivityFor(Context context, Intent intent) {
        return !UtilsCommon.isEmpty(context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY));
    }

    /**
     * Returns null when offline, so no scene transition is used. Pairs that are null, have an
     * invisible or null view, or have an empty name are nulled in the caller's array and then
     * compacted out. When none remain, null is passed and the transition has no shared elements;
     * any failure falls back to basic options.
     */
    @SuppressWarnings("unchecked")
    public static Bundle makeTransitionOptions(Activity activity, Pair<View, String>... sharedElements) {
        if (!isOnline(activity)) {
            return null;
        }
        if (!UtilsCommon.isEmptyArray(sharedElements)) {
            int count = 0;
            for (int i = sharedElements.length - 1; i >= 0; --i) {
                Pair<View, String> pair = sharedElements[i];
                if (pair == null || pair.first == null || pair.first.getVisibility() != View.VISIBLE || TextUtils.isEmpty(pair.second)) {
                    sharedElements[i] = null;
                } else {
                    ++count;
                }
            }
            // Compaction is needed only when something was dropped; zero survivors becomes a null
            // array.
            if (sharedElements.length != count) {
                if (count <= 0) {
                    sharedElements = null;
                } else {
                    Pair<View, String>[] sharedElements2 = new Pair[count];
                    int index = 0;
                    for (Pair<View, String> pair : sharedElements) {
                        if (pair != null) {
                            sharedElements2[index] = pair;
                            index++;
                        }
                    }
                    sharedElements = sharedElements2;
                }
            }
        }
        try {
            ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedElements);

            return activityOptionsCompat.toBundle();
        } catch (Throwable e) {
            e.printStackTrace();
            AnalyticsUtils.recordCrash(activity, null, e);
            return ActivityOptionsCompat.makeBasic().toBundle();
        }
    }

    @SuppressWarnings("unchecked")
    public static Bundle makeSingleTransitionOptions(View view, Activity context) {
        return makeTransitionOptions(
                context,
                view == null
                        ? null
                        : new Pair<>(view, ViewCompat.getTransitionName(view)));
    }

    /**
     * False for a null list or a position outside 0..size-1.
     */
    public static boolean isValidIndex(int position, List list) {
        return position >= 0 && list != null && position < list.size();
    }

    public static boolean isValidArrayIndex(int position, Object[] array) {
        return position >= 0 && array != null && position < array.length;
    }

    /**
     * The suffix index equals the power of a thousand. For example, 1530 has 3 digits after the
     * first, so exp 1 gives "1.5k", while 12,345,678 gives exp 2 and "12.3M". Values under 1000,
     * and those beyond the last suffix, use grouped digits. 0 gives log10 of -Infinity, which
     * casts to Integer.MIN_VALUE and prints "0".
     */
    public static String formatCount(Context context, long count) {

        char[] suffix = {' ', 'k', 'M', 'B'};
        try {
            String suffixString = context.getString(R.string.like_format_suffix);
            // Index 0 is only padding so indexes line up with exponents; the branch below never
            // uses it, because 3 or more digits means exp is at least 1.
            if (suffixString.charAt(0) != ' ') {
                suffixString = " " + suffixString;
            }
            suffix = suffixString.toCharArray();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        double doubleCount = (double) count;
        int digits = (int) Math.floor(Math.log10(doubleCount));
        int exp = digits / 3;
        if (digits >= 3 && exp < suffix.length) {
            return new DecimalFormat("#0.#").format(doubleCount / Math.pow(10.0, exp * 3))
                    + suffix[exp];
        }
        return new DecimalFormat("#,##0").format(count);
    }
}
