/*
 * Static helpers for a keyboard service that sends images into the focused editor and hands input
 * over to another keyboard. commitContent and findMatchingMimeType pick a MIME type the editor
 * accepts and commit a content URI with read access granted. switchToNextIme is the entry point
 * for leaving the keyboard. It counts the other enabled keyboards and opens the system input
 * settings when there are none; otherwise it tries the picker, the next or previous keyboard, or
 * the highest-ranked keyboard from kbdPriorities, in turn. The static fields lastSwitchTime,
 * retryCount and pickerShowCount carry press timing between calls.
 */
package com.norvenia.photolab.sdkeyboard.utils;

import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.InputMethodService;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.norvenia.photolab.sdkeyboard.SdKbdIme;
import com.norvenia.photolab.utils.ErrorLocalization;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.analytics.AnalyticsUtils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.HashMap;
import java.util.List;

import unnamed.CameraPreviewHelper;
import unnamed.FrameworkApiHelper;

public class KbdUtils {

    /**
     * Incremented each time showImePicker opens the picker without throwing; reset to 0 when a
     * switch press comes 10 seconds or more after the previous recorded one.
     */
    public static int pickerShowCount;
    public static final String TAG = UtilsCommon.getTag("KbdUtils");
    /**
     * SystemClock.uptimeMillis() of the last press that started or extended a burst in
     * switchToNextIme; starts at 0.
     */
    public static long lastSwitchTime;
    /**
     * Counts the presses in the current burst after the first; once it would exceed 5 it resets to
     * 0 and the picker is tried.
     */
    public static int retryCount;

    public static boolean commitContent(SdKbdIme sdKbdIme, Uri contentUri, @NonNull String mimeType) {

        EditorInfo editorInfo = sdKbdIme.getCurrentInputEditorInfo();

        final EditorInfo attribute = sdKbdIme.getCurrentInputEditorInfo();

        // Without editor info or a target package there is nothing to grant or commit to, so the
        // call reports failure before touching permissions.
        if (!((attribute != null &&
                (attribute.packageName != null))))
            return false;

        final int flags;
        // From API 25 this flag asks the framework to grant the editor temporary read access to
        // the URI along with the commit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            flags = InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION;
        } else {
            flags = 0;
        }

        // An explicit read grant to the editor's package is made on every API level; if it throws,
        // the error is logged and the commit is still attempted.
        try {
            sdKbdIme.grantUriPermission(editorInfo.packageName, contentUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            String message = "grantUriPermission failed"
                    + " packageName=" + editorInfo.packageName
                    + " contentUri=" + contentUri;
            Log.e(TAG, message, e);
        }

        final InputContentInfoCompat inputContentInfo = new InputContentInfoCompat(
                contentUri,
                new ClipDescription("A desc logo", new String[]{mimeType}),
                null);

        // The result is whatever the connection reports; false means the editor did not take the
        // content.
        return InputConnectionCompat.commitContent(sdKbdIme.getCurrentInputConnection(), editorInfo,
                inputContentInfo, flags, null);
    }

    /**
     * Returns the first type in priorityMimeTypes that the editor accepts, so caller order wins
     * over editor order. With priorities [image/gif, image/png] and editor types [image/png,
     * image/gif], the result is image/gif. Returns null when nothing matches.
     */
    @Nullable
    public static String findMatchingMimeType(EditorInfo editorInfo, List<String> priorityMimeTypes) {
        final String[] mimeTypes = EditorInfoCompat.getContentMimeTypes(editorInfo);

        for (String mimeType : priorityMimeTypes) {
            for (String editorMimeType : mimeTypes) {
                // An editor accepting "image/*" is treated as accepting any of our types
                if (ClipDescription.compareMimeTypes(editorMimeType, mimeType) ||
                        "image/*".equals(editorMimeType)) {
                    return mimeType;
                }
            }
        }

        return null;
    }

    public static boolean isOwnImeEnabled(Context con) {
        boolean enabled = false;
        try {
            // True when any enabled input method belongs to this app's package; if the lookup
            // throws, the exception is logged and false is returned.
            List<InputMethodInfo> ls = ((InputMethodManager) con.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .getEnabledInputMethodList();
            for (InputMethodInfo info : ls) {
                if (TextUtils.equals(con.getPackageName(), info.getPackageName())) {
                    enabled = true;
                    break;
                }
            }
        } catch (Throwable e) {
            AnalyticsUtils.logException(con, null, e);
        }
        return enabled;
    }

    // Preferred fallback keyboards; a higher value wins
    public static final HashMap<String, Integer> kbdPriorities = new HashMap<>();

    static {
        CameraPreviewHelper.putEntries(-1, kbdPriorities, "com.google.android.googlequicksearchbox", 1,
                "com.touchtype.swiftkey", 2, "com.nuance.swype.emui", 3, "com.asus.ime");
        // Packages not in this map score 0 in switchToPriorityIme, so any listed keyboard with a
        // positive value beats them.
        kbdPriorities.put("com.lge.ime", 4);
        kbdPriorities.put("com.sonyericsson.textinput.uxp", 5);
        kbdPriorities.put("com.sec.android.inputmethod", 6);
    }

    /**
     * Returns true only if none of the enabled keyboards, apart from the three package names
     * skipped below, reports support for switching to the next input method; an empty list also
     * gives true.
     */
    public static boolean noOtherImeSupportsSwitch(Context con) {
        boolean result = true;
        try {
            List<InputMethodInfo> ls = ((InputMethodManager) con.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .getEnabledInputMethodList();

            for (InputMethodInfo info : ls) {
                String name = info.getPackageName();
                if ("com.norvenia.emolfikbd".equals(name)
                        || "com.norvenia.stkrkbd".equals(name)
                        || "vsin.t16_funny_photo".equals(name)) {
                    continue;
                }

                // The method is called through reflection. Any failure, including a missing
                // method, is logged and turns the result to false, which sends switchToNextIme
                // down the normal next-keyboard path.
                if ((boolean) InputMethodInfo.class
                        .getMethod("supportsSwitchingToNextInputMethod")
                        .invoke(info)) {
                    result = false;
                    break;
                }
            }
        } catch (Throwable e) {
            AnalyticsUtils.logException(con, null, e);
            result = false;
        }

        return result;
    }

    public static boolean showImePicker(Context context) {
        boolean result = true;
        try {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showInputMethodPicker();
            // Counted only after the picker call returns without throwing.
            pickerShowCount++;
        } catch (Throwable e) {
            result = false;
            AnalyticsUtils.logException(context, null, e);
        }

        return result;
    }

    public static void openImeSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
            // NEW_TASK is needed because the context may be a service rather than an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Throwable e) {
            AnalyticsUtils.logException(context, null, e);
            // A failure to launch settings is logged and also reported to the user as an error
            // toast.
            Utils.showToastText(context, ErrorLocalization.getErrorMessage(context, e), ToastType.ERROR);
        }
    }

    public static void switchToNextIme(InputMethodService inputMethodService) {
        int count = -1;
        try {
            InputMethodManager imeManager = ((InputMethodManager) inputMethodService.getSystemService(Context.INPUT_METHOD_SERVICE));
            List<InputMethodInfo> ls = imeManager.getEnabledInputMethodList();
            // Each other enabled keyboard counts once, plus once per enabled subtype, including
            // implicitly enabled ones; this app's own entries are skipped.
            count = 0;
            for (InputMethodInfo info : ls) {
                if (TextUtils.equals(inputMethodService.getPackageName(), info.getPackageName()))
                    continue;
                count++;
                List<InputMethodSubtype> subtypes = imeManager.getEnabledInputMethodSubtypeList(info, true);
                count += UtilsCommon.isEmpty(subtypes) ? 0 : subtypes.size();
            }
        } catch (Throwable e) {
            AnalyticsUtils.logException(inputMethodService, null, e);
            count = -1;
        }

        // Only a count of exactly 0 opens the settings; a failed lookup leaves -1 and falls
        // through to the switching logic.
        if (count == 0) {
            openImeSettings(inputMethodService);
            return;
        }

        boolean showPicker = true;
        long timePassed = SystemClock.uptimeMillis();
        // Trace: a press 10 s or more after lastSwitchTime starts a burst and resets the counters.
        // Each further press within 10 s of the last recorded one raises retryCount to 1 through 5
        // and moves lastSwitchTime forward. The sixth such press pushes it to 6, resets it to 0
        // and leaves lastSwitchTime unchanged, so showPicker stays true.
        if ((timePassed - lastSwitchTime) < 10 * DateUtils.SECOND_IN_MILLIS) {
            if (++retryCount > 5) {
                retryCount = 0;
            } else {
                lastSwitchTime = timePassed;
                showPicker = false;
            }
        } else {
            retryCount = 0;
            pickerShowCount = 0;
            lastSwitchTime = timePassed;
            showPicker = false;
        }

        // After more than 5 presses within 10 seconds the IME picker is shown instead of switching.
        if (showPicker && showImePicker(inputMethodService)) {
            ;
        } else if (KbdUtils.noOtherImeSupportsSwitch(inputMethodService)) {
            switchToPriorityIme(inputMethodService);
        } else {
            boolean switched = false;
            // Outside the hasPie() case the switch goes through InputMethodManager, which needs
            // the token of the keyboard's own window; without a manager or window, switched stays
            // false.
            if (UtilsCommon.hasPie()) {
                switched = FrameworkApiHelper.switchToNextInputMethod(inputMethodService);
            } else {
                try {
                    InputMethodManager imeManager = (InputMethodManager) inputMethodService.getSystemService(Context.INPUT_METHOD_SERVICE);
                    final Window window = inputMethodService.getWindow().getWindow();
                    if (imeManager != null && window != null) {
                        switched = imeManager.switchToNextInputMethod(window.getAttributes().token, false);
                    }
                } catch (Throwable e) {
                    AnalyticsUtils.logException(inputMethodService, null, e);
                }
            }

            // If moving forward fails, going back to the previously used keyboard is tried next.
            if (!switched) {

                if (UtilsCommon.hasPie()) {
                    switched = inputMethodService.switchToPreviousInputMethod();
                } else {
                    try {
                        InputMethodManager imeManager = (InputMethodManager) inputMethodService.getSystemService(Context.INPUT_METHOD_SERVICE);
                        final Window window = inputMethodService.getWindow().getWindow();
                        if (imeManager != null && window != null) {
                            switched = imeManager.switchToLastInputMethod(window.getAttributes().token);
                        }
                    } catch (Throwable e) {
                        AnalyticsUtils.logException(inputMethodService, null, e);
                    }
                }

                if (!switched) {
                    // As a last resort, the ranked keyboard is tried, and the picker only if that
                    // fails; both results are otherwise ignored.
                    if (switchToPriorityIme(inputMethodService)
                            || showImePicker(inputMethodService)) {
                        ;
                    }
                }
            }
        }
    }

    /**
     * Picks the enabled keyboard with the highest kbdPriorities value, skipping the same three
     * package names, and switches to it. Ties keep the earlier entry, so with no listed keyboards
     * the first eligible one in the enabled list wins. Returns false when none is eligible or the
     * switch throws.
     */
    public static boolean switchToPriorityIme(InputMethodService inputMethodService) {
        boolean result = true;
        try {
            List<InputMethodInfo> ls = ((InputMethodManager) inputMethodService.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .getEnabledInputMethodList();
            InputMethodInfo winner = null;
            int maxPriority = 0;
            for (InputMethodInfo info : ls) {
                String name = info.getPackageName();
                if ("com.norvenia.emolfikbd".equals(name)
                        || "com.norvenia.stkrkbd".equals(name)
                        || "vsin.t16_funny_photo".equals(name)) {
                    continue;
                }

                Integer priority = kbdPriorities.get(name);
                if (priority == null) {
                    priority = 0;
                }

                // The winner == null check lets the first eligible keyboard in even at priority 0;
                // after that a strictly higher value is required.
                if (winner == null || priority > maxPriority) {
                    winner = info;
                    maxPriority = priority;
                }
            }

            if (winner != null) {
                // On the hasPie() path the result stays true once switchInputMethod returns; the
                // older path reports false when no manager or window is available.
                if (UtilsCommon.hasPie()) {
                    inputMethodService.switchInputMethod(winner.getId());
                } else {
                    InputMethodManager imeManager = (InputMethodManager) inputMethodService.getSystemService(Context.INPUT_METHOD_SERVICE);
                    final Window window = inputMethodService.getWindow().getWindow();
                    if (imeManager != null && window != null) {
                        imeManager.setInputMethod(window.getAttributes().token, winner.getId());
                    } else {
                        result = false;
                    }
                }
            } else {
                result = false;
            }
        } catch (Throwable e) {
            result = false;
            AnalyticsUtils.logException(inputMethodService, null, e);
        }

        return result;
    }
}
