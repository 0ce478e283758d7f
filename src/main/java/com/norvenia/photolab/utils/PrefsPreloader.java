/*
 * Groups SharedPreferences file names by the kind of context that starts them and passes the
 * matching group to a TaskRunnable started through KtUtils.Companion.launch. preloadForContext
 * chooses the group, and loadPrefs hands it off together with the application context.
 */
package com.norvenia.photolab.utils;

import android.content.Context;

import com.norvenia.photolab.PhotoLab;
import com.norvenia.photolab.activities.CropNRotateActivity;
import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.db.DbImpl;
import com.norvenia.photolab.fragments.EasterEggDialogFragment;
import com.norvenia.photolab.fragments.RateUsDialogFragment;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Arrays;

import unnamed.TaskRunnable;

public class PrefsPreloader {

    static {
        UtilsCommon.getTag("PrefsPreloader");
    }

    /**
     * Used only for the PhotoLab application object, with PHOTOLAB_EXTRA_PREFS appended after
     * these names.
     */
    public static final String[] PHOTOLAB_PREFS = {
            AnalyticsWrapper.TAG,
            EasterEggDialogFragment.TAG,
            "main_preferences",
            "remote_config",
            "VMAnalyticProv",
            AnalyticsDeviceInfo.prefsName,
            "current_profile",
            "firstrun",
            DbImpl.TAG
    };

    public static final String[] PHOTOLAB_EXTRA_PREFS = {
            "5e10e69cbfa5dc01ab44405b53776d53",
            Settings.TAG,
            "composition_client",
            "access_token",
            "app_first_run_show_drawer",
            "com.facebook.ads.FEATURE_CONFIG"
    };

    public static final String[] MAIN_ACTIVITY_PREFS = {
            PermissionHelper.preferencesName,
            "com.jaltatec.instagramhelper.SharedPrefUtils"
    };

    public static final String[] CROP_ACTIVITY_PREFS = {
            RateUsDialogFragment.PREFS_NAME
    };

    public static void loadPrefs(Context ctx, String... prefsNames) {
        // Only the application context goes to the task, so the task holds no reference to the
        // calling activity while it runs.
        final Context appContext = ctx.getApplicationContext();

        KtUtils.Companion.launch(
                new TaskRunnable(22, prefsNames, appContext));
    }

    public static void preloadForContext(Context ctx) {
        // Context types other than these three load nothing. For PhotoLab the two arrays are
        // joined: 9 names, then the 6 extras at indexes 9 to 14, 15 in all.
        if (ctx instanceof PhotoLab) {
            String[] prefsNames = Arrays.copyOf(PHOTOLAB_PREFS, PHOTOLAB_PREFS.length + PHOTOLAB_EXTRA_PREFS.length);
            System.arraycopy(PHOTOLAB_EXTRA_PREFS, 0, prefsNames, PHOTOLAB_PREFS.length, PHOTOLAB_EXTRA_PREFS.length);
            loadPrefs(ctx, prefsNames);
        } else if (ctx instanceof MainActivity) {
            loadPrefs(ctx, MAIN_ACTIVITY_PREFS);
        } else if (ctx instanceof CropNRotateActivity) {
            loadPrefs(ctx, CROP_ACTIVITY_PREFS);
        }
    }
}
