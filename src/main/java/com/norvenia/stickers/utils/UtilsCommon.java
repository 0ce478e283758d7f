/*
 * Gathers static helpers that the library and the app call instead of repeating platform checks:
 * lifecycle guards for activities, fragments, contexts and views; null-tolerant empty, equality
 * and membership tests; size, memory and device-class heuristics; network and version checks;
 * parcel, stream and cursor helpers; uri and text parsing; cache and files directories; and small
 * view actions. Most public methods forward to one core method per concern, such as
 * isActivityDead, isFragmentDead, isContextDead, isEmpty, isEqual, isLowMemory, isOnline,
 * isClickBlocked or getCacheDir, so changing a core method changes every name that forwards to it.
 * The only shared state that changes at run time is the per-view tap time map, which is locked on
 * itself. The device-class checks read system services and the debug preferences on every call and
 * cache nothing.
 */
package com.norvenia.stickers.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.load.DecodeFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * Static helpers shared by the stickers library and the app: lifecycle checks, empty checks,
 * parcel and stream helpers, sizes, device classes and file locations. Several names stand for
 * one helper; each keeps the name its callers use.
 */
public class UtilsCommon {

    /**
     * Tag for the warnings and the service-start message this class logs, from closing,
     * disconnecting, reading network state and dropping intent extras.
     */
    public static final String TAG = "UtilsCommon";

    /** True in the release form of the library. */
    public static final boolean RELEASE = true;

    /** Manufacturer and model joined in the manufacturer_model form of {@link DeviceList}. */
    public static final String defaultDeviceTag = (Build.MANUFACTURER + "_" + Build.MODEL).replace(' ', '_');

    /** Default device name, the same text as {@link #defaultDeviceTag}. */
    public static final String f = defaultDeviceTag;

    /** Preferences written by the debug screen; "low_memory" there overrides the low memory class. */
    private static final String DEBUG_PREFS = "EasterEggDialogFragment";
    /**
     * Key of a boolean in DEBUG_PREFS. isLowMemory honours it only when the key exists, so an
     * absent key falls through to the device test instead of reading as false.
     */
    private static final String DEBUG_LOW_MEMORY = "low_memory";

    /** Taps on one view closer together than this are ignored. */
    private static final long CLICK_INTERVAL_MS = 400;
    /**
     * Last accepted tap time per view, in uptime milliseconds. Weak keys let a discarded view lose
     * its entry without any removal call. Access is synchronized on the map because a WeakHashMap
     * is not thread-safe.
     */
    private static final WeakHashMap<View, Long> lastClickTimes = new WeakHashMap<>();

    // ---------------------------------------------------------------------------------------------
    // Log tags

    public static String getTag(String name) {
        // Returns the name unchanged. Every tag helper down to toTag forwards here, so the tags
        // all come out identical to the names passed in.
        return name;
    }

    public static String makeLogTag(String name) {
        // Alias of getTag, as is each of the tag methods that follow.
        return getTag(name);
    }

    public static String createTag(String name) {
        return getTag(name);
    }


    public static String getLogTag(String name) {
        return getTag(name);
    }

    public static String logTag(String name) {
        return getTag(name);
    }

    public static String makeTag(String name) {
        return getTag(name);
    }

    public static String createLogTag(String name) {
        return getTag(name);
    }

    public static String buildTag(String name) {
        return getTag(name);
    }

    public static String tag(String name) {
        return getTag(name);
    }

    public static String toTag(String name) {
        return getTag(name);
    }

    // ---------------------------------------------------------------------------------------------
    // Lifecycle: each check is true when the object is gone or going, so callers stop their work.

    public static boolean isActivityDead(Activity activity) {
        // Null counts as dead, so callers can pass getActivity() straight in. isFinishing catches
        // an activity that has begun to close while its views still exist, and isDestroyed catches
        // the state after onDestroy.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /** The activity behind a context, unwrapping ContextWrappers; null for other contexts. */
    public static Activity unwrapContext(Context context) {
        // Walks down the wrapper chain. An Activity is itself a ContextWrapper, so the Activity
        // test has to come first inside the loop; otherwise the activity would be unwrapped past.
        // A context that is not a wrapper ends the loop.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base is itself would otherwise make the loop spin forever.
            if (base == context) {
                break;
            }
            context = base;
        }
        // Reached for an application or service context, or for any chain with no activity in it.
        return null;
    }

    /** A null context is dead; an activity context follows its activity; others live. */
    public static boolean isContextDead(Context context) {
        if (context == null) {
            return true;
        }
        // A context with no activity behind it has no finishing state to check, so it is reported
        // alive; only a null context or a finishing or destroyed activity counts as dead.
        Activity activity = unwrapContext(context);
        return activity != null && isActivityDead(activity);
    }

    public static boolean isFragmentDead(Fragment fragment) {
        // Checks in order: null, not added (before attach or after removal), detached, and then
        // the host activity. getActivity() can be null once the fragment is detached, and
        // isActivityDead reports that as dead.
        return fragment == null || !fragment.isAdded() || fragment.isDetached()
                || isActivityDead(fragment.getActivity());
    }

    public static boolean isViewDead(View view) {
        // A view is treated as alive exactly as long as the context it holds. Attachment to a
        // window is not checked here; isDetached(View) does that.
        return view == null || isContextDead(view.getContext());
    }

    /**
     * The isDead overloads are picked by the argument's static type. An Activity passed as a
     * Context goes through isContextDead, which unwraps it and gives the same answer.
     */
    public static boolean isDead(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isDead(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isDead(Context context) {
        return isContextDead(context);
    }

    public static boolean isDead(View view) {
        return isViewDead(view);
    }

    /** True when no transaction may be committed on the manager any more. */
    public static boolean isDead(FragmentManager fm) {
        // isStateSaved is true after onSaveInstanceState, when commit() would throw
        // IllegalStateException, and isDestroyed is true once the host is gone. A null manager
        // counts as dead.
        return fm == null || fm.isDestroyed() || fm.isStateSaved();
    }

    public static boolean isDestroyed(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isDestroyed(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isDestroyed(Context context) {
        return isContextDead(context);
    }

    public static boolean isDestroyed(View view) {
        return isViewDead(view);
    }

    /**
     * Whatever the name says, each of these activity aliases returns the combined
     * finishing-or-destroyed result of isActivityDead.
     */
    public static boolean isFinishingOrDestroyed(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isFinishingOrDestroyed(Context context) {
        return isContextDead(context);
    }

    public static boolean isFragmentInvalid(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isDetached(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    /** True when the view is not attached to a window. */
    public static boolean isDetached(View view) {
        // Unlike isDetached(Fragment), this checks attachment to a window, not lifecycle. A view
        // of a live activity that is not yet added, or was removed from its parent, reports true.
        return view == null || !view.isAttachedToWindow();
    }

    public static boolean isFinished(Fragment fragment) {
        return isFragmentDead(fragment);
    }


    public static boolean isFragmentDestroyed(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    /** Dead, or being removed from its activity. */
    public static boolean isFragmentFinishing(Fragment fragment) {
        // isFragmentDead runs first, so the fragment is non-null by the time isRemoving is
        // reached. isRemoving can be true while the fragment is still added, which isFragmentDead
        // alone would miss.
        return isFragmentDead(fragment) || fragment.isRemoving();
    }

    public static boolean isFragmentDetached(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    /**
     * Another alias of isFragmentDead, like the other fragment names in this group.
     */
    public static boolean isNullOrDetached(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isContextInvalid(Context context) {
        return isContextDead(context);
    }

    public static boolean isActivityFinished(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isActivityFinishing(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isInvalid(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isFragmentFinished(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isViewUnavailable(View view) {
        return isViewDead(view);
    }

    public static boolean isInvalidState(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isViewDestroyed(View view) {
        return isViewDead(view);
    }

    public static boolean isActivityClosed(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isActivityClosed(Activity activity, boolean unused) {
        return isActivityDead(activity);
    }

    public static boolean isActivityDestroyed(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isFinishing(Activity activity) {
        return isActivityDead(activity);
    }

    /** Same check as {@link #isFragmentDead}: callers leave when it is true. */
    public static boolean isFragmentAttached(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isUnavailable(View view) {
        return isViewDead(view);
    }

    public static boolean isUnavailable(Fragment fragment) {
        return isFragmentDead(fragment);
    }


    /** Same check as {@link #isActivityDead}: callers act only when it is false. */
    public static boolean isActivityAlive(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isActivityInvalid(Activity activity) {
        return isActivityDead(activity);
    }

    /** Same check as {@link #isActivityDead}: callers act only when it is false. */
    public static boolean isActivityValid(Activity activity) {
        return isActivityDead(activity);
    }

    public static boolean isContextDestroyed(Context context) {
        return isContextDead(context);
    }

    public static boolean isContextUnavailable(Context context) {
        return isContextDead(context);
    }

    /** True while the context can still be used. */
    public static boolean isContextValid(Context context) {
        // The one context check here that negates. It is true for a live activity context and for
        // any context with no activity behind it, and false for null.
        return !isContextDead(context);
    }

    /** Same check as {@link #isFragmentDead}: callers act only when it is false. */
    public static boolean isFragmentValid(Fragment fragment) {
        return isFragmentDead(fragment);
    }

    public static boolean isViewDetached(View view) {
        return isDetached(view);
    }

    public static boolean isViewDisabled(View view) {
        // Null counts as disabled, so a click handler can leave on either case with one test.
        return view == null || !view.isEnabled();
    }


    /** True while the keyguard (lock screen) is shown. */
    public static boolean isLocked(Context context) {
        // The context must not be null. If the keyguard service is missing, the device reads as
        // unlocked.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km != null && km.isKeyguardLocked();
    }

    // ---------------------------------------------------------------------------------------------
    // Empty checks

    public static boolean isEmpty(CharSequence text) {
        // Null and zero length both count as empty; text that is only whitespace does not.
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Object arrays use this generic form. Each primitive array type needs its own overload,
     * because an int[] or a float[] is not a T[].
     */
    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(long[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(float[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(double[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(byte[] array) {
        return array == null || array.length == 0;
    }

    /** Null, {@link Uri#EMPTY} or a uri with empty text. */
    public static boolean isEmpty(Uri uri) {
        // Null is tested first so the later calls never see it. Otherwise a uri is empty when it
        // equals Uri.EMPTY or its string form has no characters, so a uri with only a scheme or
        // only a path is not empty.
        return uri == null || Uri.EMPTY.equals(uri) || TextUtils.isEmpty(uri.toString());
    }

    public static boolean isEmpty(Bundle bundle) {
        return bundle == null || bundle.isEmpty();
    }

    public static boolean isEmptyUri(Uri uri) {
        return isEmpty(uri);
    }

    public static boolean isUriEmpty(Uri uri) {
        return isEmpty(uri);
    }



    /**
     * These alias names all forward to the matching isEmpty overload, which is chosen by the
     * argument's static type.
     */
    public static <T> boolean isEmptyArray(T[] array) {
        return isEmpty(array);
    }

    public static boolean isEmptyArray(int[] array) {
        return isEmpty(array);
    }

    public static <T> boolean isArrayEmpty(T[] array) {
        return isEmpty(array);
    }



    public static <T> boolean isNullOrEmpty(T[] array) {
        return isEmpty(array);
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return isEmpty(collection);
    }

    public static boolean isNullOrEmpty(Map<?, ?> map) {
        return isEmpty(map);
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return isEmpty(map);
    }

    public static boolean isMapEmpty(Map<?, ?> map) {
        return isEmpty(map);
    }


    public static boolean isEmptyCollection(Collection<?> collection) {
        return isEmpty(collection);
    }

    public static boolean isEmptyList(Collection<?> collection) {
        return isEmpty(collection);
    }




    public static boolean isEmptyBundle(Bundle bundle) {
        return isEmpty(bundle);
    }

    public static boolean isBundleEmpty(Bundle bundle) {
        return isEmpty(bundle);
    }

    /** True when the map holds at least one entry. */
    public static boolean hasValue(Map<?, ?> map) {
        return !isEmpty(map);
    }

    public static int[] nonNullArray(int[] array) {
        // Lets callers loop without a null check. A new empty array is made on each null call, and
        // a non-null input is returned itself, not copied.
        return array == null ? new int[0] : array;
    }

    /**
     * Null becomes the empty string; any other text, whitespace included, is returned unchanged.
     */
    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    // ---------------------------------------------------------------------------------------------
    // Equality and membership

    /** Null-safe equality; arrays compare by content. */
    public static boolean isEqual(Object a, Object b) {
        // The identity test covers both arguments being null and both being the same instance.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Wrapping each array in a one-element Object[] lets Arrays.deepEquals compare any array
        // type by content, primitive or nested. For example, two separate new int[]{1, 2} arrays
        // are equal here, although their own equals compares identity. An int[] against a long[]
        // is false.
        if (a.getClass().isArray() && b.getClass().isArray()) {
            return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
        }
        // Objects that are not arrays, or an array against a non-array, use a's own equals.
        return a.equals(b);
    }

    public static boolean areEqual(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean objectsEqual(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return isEqual(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return isEqual(a, b);
    }


    /**
     * Goes through isEqual, so the result is Map.equals: same keys with equal values, whatever the
     * map classes or their order. Array values inside the maps compare by reference, because only
     * top-level arrays get the content comparison.
     */
    public static boolean mapsEqual(Map<?, ?> a, Map<?, ?> b) {
        return isEqual(a, b);
    }

    /**
     * Uri equality compares the encoded string forms, so two uris for the same resource that are
     * written differently compare unequal.
     */
    public static boolean isSameUri(Uri a, Uri b) {
        return isEqual(a, b);
    }

    public static boolean contains(String text, char c) {
        // Null text contains nothing.
        return text != null && text.indexOf(c) >= 0;
    }

    public static <T> boolean contains(T[] array, Object value) {
        if (array != null) {
            for (T item : array) {
                // Objects.equals matches a null item against a null value, so null is found in an
                // array that holds null.
                if (Objects.equals(item, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean contains(int[] array, int value) {
        if (array != null) {
            for (int item : array) {
                if (item == value) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean contains(Collection<?> collection, Object value) {
        // A null collection contains nothing; otherwise the collection's own contains decides, for
        // example by the ordering of a sorted set.
        return collection != null && collection.contains(value);
    }

    public static <T> boolean inArray(Object value, T[] array) {
        // Takes the value first and the array second, then forwards to contains(array, value).
        return contains(array, value);
    }

    public static <T> boolean arrayContains(T[] array, Object value) {
        return contains(array, value);
    }

    // ---------------------------------------------------------------------------------------------
    // Sizes

    public static float getDensity() {
        // Uses the system resources, so no context is needed. The value is the dp-to-pixel scale,
        // 1.0 at 160 dpi.
        return android.content.res.Resources.getSystem().getDisplayMetrics().density;
    }

    /** Rounded to the nearest pixel: 10 dp at density 2.625 gives 26. */
    public static int dpToPx(int dp) {
        return Math.round(dp * getDensity());
    }

    public static float dpToPx(float dp) {
        // Not rounded: 10 dp at density 2.625 gives 26.25.
        return dp * getDensity();
    }

    public static int dpToPixels(int dp) {
        return dpToPx(dp);
    }

    public static int intDpToPx(int dp) {
        return dpToPx(dp);
    }

    public static int dpToPxInt(int dp) {
        return dpToPx(dp);
    }

    public static float dpToPxF(float dp) {
        // The float argument selects dpToPx(float), so this result is not rounded either.
        return dpToPx(dp);
    }

    /** Size of the app's display area in pixels. */
    public static Point getScreenSize(Context context) {
        // The app's area from its resource metrics. It follows the current orientation and can be
        // smaller than the physical display, unlike getRealScreenSize.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(Context context) {
        Point point = new Point();
        // When there is no window manager or default display, the resource metrics from
        // getScreenSize are returned instead.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm == null ? null : wm.getDefaultDisplay();
        if (display != null) {
            // Display.getSize fills the point in place with the area available to the app.
            display.getSize(point);
        } else {
            point = getScreenSize(context);
        }
        return point;
    }

    /** Full physical screen size, system bars included. */
    @SuppressWarnings("deprecation")
    public static Point getRealScreenSize(Context context) {
        Point point = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm == null ? null : wm.getDefaultDisplay();
        if (display != null) {
            // getRealSize includes the system bars, so it can be larger than getDisplaySize on the
            // same device and orientation.
            display.getRealSize(point);
        } else {
            point = getScreenSize(context);
        }
        return point;
    }

    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp is the shorter side in dp and does not change with rotation, so a
        // device counts as a tablet in both orientations.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTablet(Context context, boolean unused) {
        return isTablet(context);
    }

    /** The current window is at least 600 dp wide. */
    public static boolean isWideScreen(Context context) {
        // Unlike isTablet, screenWidthDp follows the current orientation and window. A phone held
        // in landscape at 640 dp wide counts as wide, but the same phone in portrait does not.
        return context.getResources().getConfiguration().screenWidthDp >= 600;
    }

    public static boolean isPortrait(Context context, boolean unused) {
        // Any orientation other than landscape counts as portrait, undefined included.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getDpi(Context context, boolean unused) {
        // densityDpi is the density bucket, such as 160, 320 or 480, not the measured xdpi or
        // ydpi.
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    // ---------------------------------------------------------------------------------------------
    // Memory and device class. The boolean "real" argument, when true, ignores the low memory
    // setting of the debug screen and reports the device itself.

    /** Heap limit of the app in MB (ActivityManager's memory class). */
    public static int getMemoryClass(Context context, boolean unused) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getMemoryClass is the per-app heap limit in MB. Without the activity service, the VM's
        // maximum heap from getHeapSizeMb is returned instead.
        return am != null ? am.getMemoryClass() : getHeapSizeMb(context, unused);
    }

    /** Maximum heap of this VM in MB. */
    public static int getHeapSizeMb(Context context, boolean unused) {
        // maxMemory is in bytes and the integer division truncates, so 268435456 bytes gives 256.
        return (int) (Runtime.getRuntime().maxMemory() / (1024L * 1024L));
    }

    /** Total RAM of the device in bytes, 0 when unknown. */
    public static long getTotalRam(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without the activity service the total RAM is unknown, and 0 is returned.
        if (am == null) {
            return 0;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the MemoryInfo passed to it, and totalMem is read from that object
        // afterwards.
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * Largest image side to work with: 1024 px for a memory class up to 64 MB, 1600 up to 128,
     * 2048 up to 256 and 3072 above.
     */
    public static int getMaxImageSize(Context context, boolean unused) {
        int mem = getMemoryClass(context, unused);
        // Each step is inclusive. A memory class of 128 stops at the second test and gives 1600,
        // while 129 goes on to give 2048.
        if (mem <= 64) {
            return 1024;
        } else if (mem <= 128) {
            return 1600;
        } else if (mem <= 256) {
            return 2048;
        }
        return 3072;
    }

    /** The device itself: a low-RAM device, a heap below 128 MB or a listed model. */
    public static boolean isLowMemoryDevice(Context context, boolean real) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Any one of three tests is enough: the platform low-RAM flag, a heap below 128 MB (asked
        // with true), or the device tag found in DeviceList.modelsSetD.
        return (am != null && am.isLowRamDevice())
                || getHeapSizeMb(context, true) < 128
                || contains(DeviceList.modelsSetD, defaultDeviceTag);
    }

    /** The debug screen's low memory setting when one is stored, else {@link #isLowMemoryDevice}. */
    public static boolean isLowMemory(Context context, boolean real) {
        // With real true the debug preference is skipped entirely. Otherwise a stored value wins
        // in both directions, so the debug screen can force low memory on a strong device or lift
        // it on a weak one.
        if (!real) {
            // getTag returns the name as given, so the preferences file read is the one named by
            // DEBUG_PREFS.
            SharedPreferences prefs = context.getSharedPreferences(getTag(DEBUG_PREFS), Context.MODE_PRIVATE);
            if (prefs.contains(DEBUG_LOW_MEMORY)) {
                return prefs.getBoolean(DEBUG_LOW_MEMORY, false);
            }
        }
        // Reached when real is true or no preference is stored.
        return isLowMemoryDevice(context, true);
    }

    public static boolean isLowRamDevice(Context context, boolean real) {
        return isLowMemory(context, real);
    }

    /** Low memory, or a model listed as low-end. */
    public static boolean isLowEndDevice(Context context, boolean real) {
        // With real false a stored debug value decides the first half. A device whose tag is in
        // DeviceList.modelsSetA is low-end either way.
        return isLowMemory(context, real) || contains(DeviceList.modelsSetA, defaultDeviceTag);
    }

    public static boolean isLowContext(Context context, boolean real) {
        return isLowEndDevice(context, real);
    }

    /** A model listed for reduced features. */
    public static boolean isBlacklisted(Context context, boolean real) {
        // Only the device tag's presence in DeviceList.modelsSetB is tested.
        return contains(DeviceList.modelsSetB, defaultDeviceTag);
    }

    /** Video previews are off on low-end and listed devices. */
    public static boolean isVideoDisabled(Context context, boolean real) {
        // True for any device that is low on memory (by the device or by the debug preference) or
        // whose tag is in modelsSetA or modelsSetB.
        return isLowEndDevice(context, real) || isBlacklisted(context, real);
    }

    public static boolean isAdPreloadDisabled(Context context, boolean real) {
        // Uses isLowMemory alone, without the model lists, so a device listed only in modelsSetA
        // still gets false here.
        return isLowMemory(context, real);
    }

    /** Low-end devices watch the media store only while a screen is resumed. */
    public static boolean shouldObserveMediaOnResume(Context context, boolean real) {
        return isLowEndDevice(context, real);
    }

    /** The heap allows 1080 px processing (at least 192 MB). */
    public static boolean isHighResolutionSupported() {
        // 192 MB is 201326592 bytes. The VM heap limit is read directly, so the debug low memory
        // preference has no effect here.
        return Runtime.getRuntime().maxMemory() >= 192L * 1024L * 1024L;
    }

    public static DecodeFormat getDecodeFormat(Context context) {
        // Asks the decoder to prefer RGB_565, 2 bytes per pixel instead of 4 and without alpha,
        // whenever isLowMemory is true, including when the debug screen forces it.
        return isLowMemory(context, false) ? DecodeFormat.PREFER_RGB_565 : DecodeFormat.PREFER_ARGB_8888;
    }

    public static DecodeFormat getPlaceholder(Context context) {
        // This name and the other four that follow all return the decode format from
        // getDecodeFormat.
        return getDecodeFormat(context);
    }

    public static DecodeFormat getLoadingPlaceholder(Context context) {
        return getDecodeFormat(context);
    }

    public static DecodeFormat getGlideOption(Context context) {
        return getDecodeFormat(context);
    }

    public static DecodeFormat getGlideSignature(Context context) {
        return getDecodeFormat(context);
    }

    public static DecodeFormat getPreviewFormat(Context context) {
        return getDecodeFormat(context);
    }


    // ---------------------------------------------------------------------------------------------
    // Network

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetwork(Context context) {
        // A null context reads as having no network, so isOnline(null) is false.
        if (context == null) {
            return null;
        }
        // The application context is used so that the system service does not keep a short-lived
        // activity context.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // getActiveNetworkInfo needs the network state permission. Without it a
            // SecurityException is caught and logged, and the network counts as absent.
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            Log.w(TAG, "no network state permission", e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isOnline(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network can be active but still connecting; only a connected one counts.
        return info != null && info.isConnected();
    }

    public static boolean isOffline(Context context, boolean unused) {
        // Also true for a null context or a missing permission, since both make isOnline false.
        return !isOnline(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        // This and the next two names all mean isOnline: an active, connected network. None of
        // them tests whether a server can actually be reached.
        return isOnline(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return isOnline(context);
    }

    public static boolean isInternetConnectionAvailable(Context context) {
        return isOnline(context);
    }

    /** A 2G mobile connection (GPRS, EDGE, CDMA, 1xRTT, iDEN). */
    @SuppressWarnings("deprecation")
    public static boolean isLowConnection(Context context, boolean unused) {
        NetworkInfo info = getActiveNetwork(context);
        // Wi-Fi and other non-mobile networks never count as slow; the subtype is only read for
        // TYPE_MOBILE.
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // Only the five listed 2G-era subtypes count as slow. 3G, LTE and any unknown subtype fall
        // to default and return false.
        switch (info.getSubtype()) {
            case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
            case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
            case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
            case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
            case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            default:
                return false;
        }
    }

    public static boolean canUploadInBackground(Context context) {
        // Needs a connection that is not a slow mobile link: an EDGE connection gives false, and a
        // connected Wi-Fi gives true.
        return isOnline(context) && !isLowConnection(context, false);
    }

    /** Banner links need a connection. */
    public static boolean shouldHideBanners(Context context) {
        return !isOnline(context);
    }

    public static void disconnectSilently(HttpURLConnection connection) {
        // Any Throwable from disconnect is logged and swallowed, so a call from a finally block
        // cannot replace an exception already on its way out.
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Throwable e) {
                Log.w(TAG, "disconnect", e);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Platform versions

    public static boolean isQ() {
        // Android 10, API 29, and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroidQOrHigher() {
        return isQ();
    }

    public static boolean isAndroid10OrLater() {
        return isQ();
    }

    /**
     * Treats every Android 10 or later device as scoped storage without reading the legacy flag;
     * isQAndForcedScopedStorage reads it.
     */
    public static boolean isScopedStorage() {
        return isQ();
    }

    /** Android 10 or later without the legacy external storage view. */
    public static boolean isQAndForcedScopedStorage() {
        // isExternalStorageLegacy exists only from API 29. The && stops after isQ() on older
        // versions, so it is never called there.
        return isQ() && !Environment.isExternalStorageLegacy();
    }

    public static boolean hasPie() {
        // Android 9, API 28, and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAtLeastPie() {
        return hasPie();
    }

    public static boolean isOreo() {
        // Android 8, API 26, and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isOreoOrHigher() {
        return isOreo();
    }

    /** Background service starts are limited from Android 8. */
    public static boolean isServiceStartRestricted() {
        return isOreo();
    }

    /** ContentResolver.query with a Bundle of query arguments exists from Android 8. */
    public static boolean supportsQueryArgs() {
        return isOreo();
    }

    public static boolean hasHighEndApi() {
        // Same API 26 threshold as isOreo, under another name.
        return isOreo();
    }

    public static boolean hasModernSdk() {
        return isOreo();
    }

    public static boolean hasNougat() {
        // Android 7, API 24, and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isNougatOrLater() {
        return hasNougat();
    }

    /** Locale.Category exists from Android 7. */
    public static boolean isLocaleCategorySupported() {
        return hasNougat();
    }

    /** File uris may not leave the app from Android 7; content uris are used. */
    public static boolean useContentUri() {
        return hasNougat();
    }

    public static boolean isTiramisuOrHigher() {
        // Android 13, API 33, and later; the same threshold bundleGet in BundleUtils uses for the
        // typed read.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    public static boolean supportsNotificationPermission() {
        return isTiramisuOrHigher();
    }

    public static boolean useReadMediaPermissions() {
        return isTiramisuOrHigher();
    }

    /** Parcel.readParcelable(ClassLoader, Class) exists from Android 13. */
    public static boolean hasTypedParcelApi() {
        return isTiramisuOrHigher();
    }

    /** The platform WEBP encoder keeps alpha from Android 4.3; before, the bundled encoder is used. */
    public static boolean useBundledWebpEncoder() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isRoundStrokeJoinSupported() {
        // API 21 and later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean useNoLocalizedCollators() {
        return true;
    }

    /** The face embedding model needs Android 7 and a 64-bit ABI. */
    public static boolean isFaceNetSupported() {
        // On a 32-bit-only device SUPPORTED_64_BIT_ABIS is an empty array, and the length test
        // catches that.
        return hasNougat() && Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    /** A monkey or a test harness drives the device. */
    public static boolean isRestricted() {
        // isUserAMonkey is true under the monkey stress tool, and isRunningInTestHarness under an
        // automated test harness. Either one is enough.
        return ActivityManager.isUserAMonkey() || ActivityManager.isRunningInTestHarness();
    }

    public static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; a read-only or shared volume returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isExternalStorageAvailable() {
        return isExternalStorageMounted();
    }

    public static boolean hasExternalStorage() {
        return isExternalStorageMounted();
    }

    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Lower importance numbers mean more important, so foreground (100), foreground service
        // (125) and visible (200) pass, while service and cached processes fail. getMyMemoryState
        // fills the info for this process.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    public static boolean isAppInForeground(Context context, boolean unused) {
        return isAppInForeground();
    }

    // ---------------------------------------------------------------------------------------------
    // Parcels

    public static void writeBoolean(Parcel dest, boolean value) {
        // Stored as a single byte, 1 for true and 0 for false, because Parcel.writeBoolean only
        // exists from API 29.
        dest.writeByte(value ? (byte) 1 : (byte) 0);
    }

    public static boolean readBoolean(Parcel in) {
        // Any non-zero byte reads as true. The read has to happen at the same position as the
        // matching writeBoolean.
        return in.readByte() != 0;
    }

    /** Written as a presence byte followed by the value. */
    public static void writeInteger(Parcel dest, Integer value) {
        // Writer and reader must agree on this layout: a lone 0 byte for null, or a 1 byte
        // followed by four int bytes. readInteger consumes exactly that.
        if (value == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(value);
        }
    }

    public static Integer readInteger(Parcel in) {
        // Reads the presence byte and, only when it is non-zero, the int that follows it.
        return in.readByte() == 0 ? null : in.readInt();
    }

    public static void writeNullableInt(Parcel dest, Integer value) {
        writeInteger(dest, value);
    }

    public static Integer readNullableInt(Parcel in) {
        return readInteger(in);
    }

    /** A null list is written as size -1; items go through Parcel.writeValue. */
    public static void writeList(Parcel dest, List<?> list, int flags) {
        // -1 marks null so that readList can tell it apart from an empty list, which is written as
        // 0.
        if (list == null) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(list.size());
        for (Object item : list) {
            // writeValue tags each item with its type, so mixed lists come back as written as long
            // as every item is a type Parcel can write; any other item makes writeValue throw.
            dest.writeValue(item);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> ArrayList<T> readList(Parcel in, ClassLoader loader) {
        // Any negative size returns null, matching the -1 that writeList writes for a null list.
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        ArrayList<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // The loader resolves the item classes. The cast is unchecked, so a wrong T only fails
            // later, where the caller uses an item.
            list.add((T) in.readValue(loader));
        }
        return list;
    }

    public static void writeParcelableList(Parcel dest, List<? extends Parcelable> list, int flags) {
        if (list == null) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(list.size());
        for (Parcelable item : list) {
            // writeParcelable writes the class name before each item, so readParcelableList can
            // rebuild each item's own subclass. A null item is written as a null marker and read
            // back as null.
            dest.writeParcelable(item, flags);
        }
    }

    @SuppressWarnings({"unchecked", "deprecation"})
    public static <T extends Parcelable> ArrayList<T> readParcelableList(Parcel in, ClassLoader loader) {
        // Same -1 convention for null as readList. Items must be read with a loader that can see
        // their classes.
        int size = in.readInt();
        if (size < 0) {
            return null;
        }
        ArrayList<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // The untyped readParcelable is used so this also runs below Android 13, where the
            // typed form is missing (see hasTypedParcelApi).
            list.add((T) in.readParcelable(loader));
        }
        return list;
    }

    // ---------------------------------------------------------------------------------------------
    // Streams and cursors

    public static void closeSilently(AutoCloseable closeable) {
        // Null is allowed. Any Throwable from close is logged, not rethrown, so this can run
        // inside finally blocks.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                Log.w(TAG, "close", e);
            }
        }
    }

    public static void closeQuietly(AutoCloseable closeable) {
        closeSilently(closeable);
    }


    public static void closeCursor(Cursor cursor) {
        // A Cursor is Closeable, so it takes the same path as any other resource.
        closeSilently(cursor);
    }

    /** Copies all bytes and returns their count; neither stream is closed. */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in chunks of at most 8192 bytes until read returns -1. A 20000-byte stream read
        // in full chunks gives writes of 8192, 8192 and 3616 bytes and returns 20000.
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        // Flushed so that buffered output reaches its target before the count is returned; closing
        // is left to the caller.
        out.flush();
        return total;
    }

    /** Writes the stream into the file, replacing it; the input stream stays open. */
    public static long copyToFile(InputStream in, File file) throws IOException {
        File parent = file.getParentFile();
        // Missing parent folders are made first. If that fails, FileOutputStream throws
        // FileNotFoundException, which the caller receives as an IOException.
        if (parent != null && !parent.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        }
        // FileOutputStream truncates an existing file, so the old content is gone even when the
        // copy then fails partway.
        OutputStream out = new FileOutputStream(file);
        try {
            return copyStream(in, out);
        } finally {
            // closeSilently swallows a close failure, so an exception from copyStream is the one
            // that propagates.
            closeSilently(out);
        }
    }

    public static long copyStreamToFile(InputStream in, File file) throws IOException {
        return copyToFile(in, file);
    }

    /** The app's content uris are served by no provider (its data is in DbHelper): they only key change notifications. */
    public static Cursor queryUri(ContentResolver resolver, Uri uri) {
        return createEmptyCursor(resolver, uri);
    }

    /** An empty cursor that is notified like a query on the uri. */
    public static Cursor createEmptyCursor(ContentResolver resolver, Uri uri) {
        // One _id column and no rows. setNotificationUri makes the cursor's content observers fire
        // whenever a change is notified on the uri.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        cursor.setNotificationUri(resolver, uri);
        return cursor;
    }

    /** Query arguments for all device images, newest first. */
    public static Bundle getFallbackQuery() {
        Bundle args = new Bundle();
        // QUERY_ARG_SQL_SORT_ORDER holds SQL ORDER BY text; DATE_ADDED DESC puts the most recently
        // added images first.
        args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
        return args;
    }

    /** Runs the query arguments against the device images. */
    public static Cursor query(ContentResolver resolver, Bundle args) {
        Uri uri = getImagesContentUri();
        // From Android 8 the whole Bundle is passed. Before that, only the sort order is taken
        // from it and given as the old sortOrder argument, so any other argument in the bundle has
        // no effect there.
        if (supportsQueryArgs()) {
            return resolver.query(uri, null, args, null);
        }
        return resolver.query(uri, null, null, null, args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER));
    }

    // ---------------------------------------------------------------------------------------------
    // Media store uris

    public static Uri getImagesContentUri() {
        // The images table of the primary external volume.
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    public static Uri getContentUri() {
        return getImagesContentUri();
    }

    public static Uri getImageContentUri() {
        return getImagesContentUri();
    }

    public static Uri getMediaContentUri() {
        return getImagesContentUri();
    }

    public static Uri getVideoContentUri() {
        // The video table of the primary external volume.
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    public static Uri getContentUriVideo() {
        return getVideoContentUri();
    }

    /** Root of the external media volume; observed with descendants it covers images and videos. */
    public static Uri getMediaStoreUri() {
        return Uri.parse("content://" + MediaStore.AUTHORITY + "/external");
    }

    // ---------------------------------------------------------------------------------------------
    // Uris

    private static String scheme(Uri uri) {
        // Lower-cased with Locale.US so the result does not depend on the default locale, where a
        // Turkish dotless i could break "http". Null for a null uri or a uri without a scheme.
        return uri == null || uri.getScheme() == null ? null : uri.getScheme().toLowerCase(java.util.Locale.US);
    }

    /** An http or https uri. */
    public static boolean isNetworkUri(Uri uri) {
        String scheme = scheme(uri);
        return "http".equals(scheme) || "https".equals(scheme);
    }

    public static boolean isRemote(Uri uri) {
        return isNetworkUri(uri);
    }

    public static boolean isRemoteUri(Uri uri) {
        return isNetworkUri(uri);
    }

    public static boolean isContentUri(Uri uri) {
        // Only the content scheme counts; file and resource uris are local but not content.
        return ContentResolver.SCHEME_CONTENT.equals(scheme(uri));
    }

    /** A file, content or resource uri, or a plain path. */
    public static boolean isLocalUri(Uri uri) {
        // An empty uri is not local, even though it has no scheme.
        if (isEmpty(uri)) {
            return false;
        }
        String scheme = scheme(uri);
        // A null scheme covers a bare path such as "/data/a.png" parsed as a uri.
        return scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)
                || ContentResolver.SCHEME_CONTENT.equals(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme);
    }

    public static boolean isLoadableUri(Uri uri) {
        // Any other scheme, such as data or ftp, is not loadable.
        return isNetworkUri(uri) || isLocalUri(uri);
    }

    /** Result contents are stored without a uri of their own. */
    public static boolean isResultUri(Uri uri) {
        return isEmpty(uri);
    }

    // ---------------------------------------------------------------------------------------------
    // Parsing

    /** "#RRGGBB", "#AARRGGBB" or the same without '#'; null when unparsable. */
    public static Integer parseColor(String color) {
        // Null, empty text and surrounding whitespace are handled. A '#' is added when it is
        // missing, so "ff0000" parses like "#ff0000".
        if (TextUtils.isEmpty(color)) {
            return null;
        }
        String text = color.trim();
        if (!text.startsWith("#")) {
            text = "#" + text;
        }
        try {
            // Because a '#' is always present by now, Color.parseColor reads hex only, and colour
            // names fail. A bad length or digit throws an IllegalArgumentException, which is
            // mapped to null.
            return Color.parseColor(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static int parseColor(int defaultColor, String color) {
        // The default comes first and the text second; defaultColor is returned for any text
        // parseColor rejects.
        Integer parsed = parseColor(color);
        return parsed == null ? defaultColor : parsed;
    }


    public static int parseInt(String text, int defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            // Trimmed before parsing, so " 42 " gives 42, while "4.2", a value past
            // Integer.MAX_VALUE and null all give the default.
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }


    /** 0 when the text is not a number. */
    public static float parseFloat(String text) {
        if (text == null) {
            return 0f;
        }
        try {
            // Float.parseFloat also accepts "NaN", "Infinity" and a trailing f or d, so those
            // parse instead of giving 0.
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /** "left,top,right,bottom". */
    public static String rectToString(RectF rect) {
        // Float string forms joined by commas, for example "0.0,0.0,100.5,200.0"; parseRect reads
        // the same layout back.
        return rect.left + "," + rect.top + "," + rect.right + "," + rect.bottom;
    }

    /** Reads {@link #rectToString} text; null when it is not four numbers. */
    public static RectF parseRect(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // split drops trailing empty strings, so "1,2,3," has three parts and is rejected, while
        // "1,2,3,4" gives RectF(1, 2, 3, 4). Values are not reordered, so a left greater than
        // right is kept as given.
        String[] parts = text.trim().split(",");
        if (parts.length != 4) {
            return null;
        }
        try {
            return new RectF(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()),
                    Float.parseFloat(parts[2].trim()), Float.parseFloat(parts[3].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Rects joined with '|' as written for face rects; unreadable parts are skipped. */
    public static RectF[] parseRectFArray(String text) {
        if (TextUtils.isEmpty(text)) {
            return new RectF[0];
        }
        ArrayList<RectF> rects = new ArrayList<>();
        // The regex escapes '|'. Unescaped, split would treat it as an alternation of empty
        // patterns and break between every character.
        for (String part : text.split("\\|")) {
            RectF rect = parseRect(part);
            if (rect != null) {
                rects.add(rect);
            }
        }
        // Gives an empty array, never null, when no part parses, so callers can loop over the
        // result directly.
        return rects.toArray(new RectF[0]);
    }

    public static RectF[] parseRectFs(String text) {
        return parseRectFArray(text);
    }

    public static RectF[] parseRects(String text) {
        return parseRectFArray(text);
    }

    /** {left, top, right, bottom}; null for a missing or short array. */
    public static RectF toRectF(double[] values) {
        if (values == null || values.length < 4) {
            return null;
        }
        return new RectF((float) values[0], (float) values[1], (float) values[2], (float) values[3]);
    }

    public static double[] toDoubleArray(RectF rect) {
        if (rect == null) {
            return null;
        }
        // A float widens to a double exactly, so toRectF on this array restores the same rect.
        return new double[]{rect.left, rect.top, rect.right, rect.bottom};
    }

    // ---------------------------------------------------------------------------------------------
    // Directories

    private static File dir(File parent, String name) {
        File dir = new File(parent, name);
        // Makes the folder and any missing parents when it is not already a directory, then
        // returns the File in either case.
        if (!dir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /** The app's cache directory. */
    public static File getCacheDir(Context context) {
        File dir = context.getCacheDir();
        // Recreates the cache directory if it was removed while the app runs.
        if (!dir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    public static File getCacheFolder(Context context) {
        return getCacheDir(context);
    }

    public static File getCacheDirectory(Context context) {
        return getCacheDir(context);
    }

    public static String getBaseDirPath(Context context) {
        // The cache directory's absolute path as a string.
        return getCacheDir(context).getAbsolutePath();
    }

    public static File getCacheSubDir(Context context, String name) {
        // The name is resolved under the cache directory, so "images" gives the images folder
        // inside the cache.
        return dir(getCacheDir(context), name);
    }

    /** Temp files are kept in the cache folder, where the postprocessing and share cleaners list them. */
    public static File getTempDir(Context context) {
        return getCacheFolder(context);
    }

    /** Results are kept in the cache folder, where PostprocessingCacheCleanerService lists them. */
    public static File getResultDir(Context context) {
        return getCacheFolder(context);
    }

    public static File getImageDir(Context context) {
        // This folder and the output and stickers folders live under the cache, so the system may
        // delete their files when storage runs low.
        return getCacheSubDir(context, "images");
    }

    public static File getOutputDir(Context context) {
        return getCacheSubDir(context, "output");
    }

    public static File getConfigCacheDir(Context context) {
        // The cache directory itself, not a subfolder of it.
        return getCacheDir(context);
    }

    /** Cache of sticker images. */
    public static File getStickersCacheDir(Context context) {
        return getCacheSubDir(context, "stickers");
    }

    public static File getAppFilesDir(Context context) {
        // getFilesDir is private app storage that is not cleared along with the cache.
        File dir = context.getFilesDir();
        if (!dir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /** Files kept across cache clean-ups. */
    public static File getStorageDir(Context context) {
        // A subfolder of the files directory, made on first use.
        return dir(getAppFilesDir(context), "storage");
    }

    // ---------------------------------------------------------------------------------------------
    // Intents, activities, fragments and services

    /**
     * Lets the extras unparcel the app's own classes, and drops extras that cannot be read (a
     * malformed or foreign parcel) so that reading them later cannot crash the component.
     */
    public static void prepareIntent(Context context, Intent intent) {
        // A null intent, such as a restarted service can receive, is ignored.
        if (intent == null) {
            return;
        }
        if (context != null) {
            // Without the app's class loader, reading the extras cannot find the app's Parcelable
            // classes.
            intent.setExtrasClassLoader(context.getClassLoader());
        }
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // size() makes the bundle unparcel now, inside the try, so a bad parcel throws
                // here instead of at the first get later.
                extras.size();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "unreadable intent extras dropped", e);
            // replaceExtras(null) removes every extra, so later reads find none rather than a
            // partial set.
            intent.replaceExtras((Bundle) null);
        }
    }

    public static void prepareIntent(Context context, Intent intent, Bundle savedInstanceState) {
        // Prepares the intent and then the saved state. The two steps are independent, and either
        // argument may be null.
        prepareIntent(context, intent);
        prepareBundle(context, savedInstanceState);
    }

    private static void prepareBundle(Context context, Bundle bundle) {
        // Only sets the loader; unlike prepareIntent, it neither unparcels the bundle nor drops
        // unreadable contents.
        if (bundle != null && context != null) {
            bundle.setClassLoader(context.getClassLoader());
        }
    }

    public static void prepareActivity(Activity activity, Intent intent, Bundle savedInstanceState) {
        prepareIntent(activity, intent, savedInstanceState);
    }

    public static void setupIntentExtras(Activity activity, Intent intent, Bundle savedInstanceState) {
        prepareIntent(activity, intent, savedInstanceState);
    }

    public static void checkIntent(Context context, Intent intent) {
        prepareIntent(context, intent);
    }

    public static void onServiceStartCommand(Service service, Intent intent) {
        prepareIntent(service, intent);
        // Logs after preparing the intent: the service's simple class name and, when there is an
        // intent, its action.
        Log.d(TAG, "start " + service.getClass().getSimpleName()
                + (intent == null ? "" : " action=" + intent.getAction()));
    }

    public static void initFragment(Context context, Bundle arguments, Bundle savedInstanceState) {
        // Arguments and saved state are prepared the same way, and either may be null.
        prepareBundle(context, arguments);
        prepareBundle(context, savedInstanceState);
    }

    public static void handleExtras(Context context, Bundle extras, Bundle savedInstanceState) {
        prepareBundle(context, extras);
        prepareBundle(context, savedInstanceState);
    }

    /** The app bar takes the toolbar colour unless the activity is gone. */
    public static boolean shouldTintAppBar(Activity activity) {
        return !isActivityDead(activity);
    }

    // ---------------------------------------------------------------------------------------------
    // Views

    /** True for the second tap on a view within {@link #CLICK_INTERVAL_MS}. */
    public static boolean isClickBlocked(View view) {
        if (view == null) {
            // A null view is always blocked, so the caller does nothing.
            return true;
        }
        // uptimeMillis does not jump when the wall clock is changed, so a clock change cannot
        // block or unblock taps.
        long now = SystemClock.uptimeMillis();
        synchronized (lastClickTimes) {
            Long last = lastClickTimes.get(view);
            // With the 400 ms interval, taps at 0, 300 and 500 ms give false, true and false. The
            // blocked tap at 300 does not store its time, so the tap at 500 is measured from 0.
            if (last != null && now - last < CLICK_INTERVAL_MS) {
                return true;
            }
            lastClickTimes.put(view, now);
        }
        return false;
    }

    public static boolean isFastClick(View view) {
        return isClickBlocked(view);
    }

    public static boolean isDoubleClick(View view) {
        return isClickBlocked(view);
    }

    public static boolean shouldIgnoreClick(View view) {
        return isClickBlocked(view);
    }

    public static boolean shouldSkipClick(View view) {
        return isClickBlocked(view);
    }

    public static boolean isRepeatedClick(View view) {
        return isClickBlocked(view);
    }

    public static boolean isPressed(View view) {
        return view != null && view.isPressed();
    }

    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        // The soft keyboard is hidden for the view's window token, so any view in the same window
        // works, not only the focused one.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(View view) {
        hideKeyboard(view);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        hideKeyboard(view);
    }

    public static void showView(View view) {
        // The view must not be null, unlike most helpers in this class.
        view.setVisibility(View.VISIBLE);
    }

    /** Hidden but keeps its place in the layout. */
    public static void invisibleForNow(View view) {
        view.setVisibility(View.INVISIBLE);
    }

    /** Visible and fully opaque, with no running animation. */
    public static void prepareForShow(View view) {
        // clearAnimation stops a view Animation and animate().cancel() stops a property animation.
        // Both are called because either may be running and could leave alpha or visibility
        // partway.
        view.clearAnimation();
        view.animate().cancel();
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
    }

    /** Selects the view and clears the selection of its siblings. */
    public static void markSelected(View view) {
        // Only the direct children of the parent are cleared; a view without a ViewGroup parent is
        // simply selected.
        if (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                parent.getChildAt(i).setSelected(false);
            }
        }
        view.setSelected(true);
    }

    /** Marks the view selected with a short press-and-release scale. */
    public static void animatePick(View view) {
        markSelected(view);
        AnimatorSet set = new AnimatorSet();
        // Scale runs from 1 to 0.9 and back to 1 over 200 ms, so the view ends at its original
        // size, and both axes move together.
        set.playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 0.9f, 1f),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 0.9f, 1f));
        set.setDuration(200);
        set.start();
    }

    public static void beginDelayedTransition(View view) {
        // TransitionManager needs a ViewGroup as the scene root; for any other view nothing
        // happens here.
        if (view instanceof ViewGroup) {
            TransitionManager.beginDelayedTransition((ViewGroup) view);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Inherited by the app's Utils

    /** Authority of the app's FileProvider; the manifest declares the provider under it. */
    public static final String FILE_PROVIDER_AUTHORITY = "com.informe.barbify.fileprovider";

    public static boolean isDebuggable(Context context) {
        // FLAG_DEBUGGABLE mirrors the debuggable attribute of the installed app's manifest.
        return (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The system animator duration scale; 0 when animations are off. */
    public static float getAnimatorDurationScale(Context context) {
        // 1 is returned when the setting was never written. The value multiplies durations, so 0.5
        // halves them.
        return android.provider.Settings.Global.getFloat(context.getContentResolver(),
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
    }

    /** The activity window runs activity transitions. */
    public static boolean hasTransitions(Activity activity) {
        // The window is checked for null before hasFeature is called on it.
        return activity.getWindow() != null
                && activity.getWindow().hasFeature(android.view.Window.FEATURE_ACTIVITY_TRANSITIONS);
    }

    /** Shared element transitions run when the window has them and the device is not low-end. */
    public static boolean isSharedTransitionsAllowed(Activity activity) {
        // The low-end check runs with real false, so a stored debug low memory value also turns
        // these transitions off.
        return hasTransitions(activity) && !isLowEndDevice(activity, false);
    }

    /** Lists are laid out as tables (grids) on tablets. */
    public static boolean isTableLayout(Context context) {
        return isTablet(context);
    }

    public static boolean isGmsAvailable(Context context) {
        // Any result other than SUCCESS, such as services that are missing, disabled or out of
        // date, counts as unavailable.
        return com.google.android.gms.common.GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }
}
