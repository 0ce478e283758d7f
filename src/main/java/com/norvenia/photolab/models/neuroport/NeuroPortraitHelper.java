/*
 * Builds the intents that open the neuro portrait flow and tells whether a template belongs to it.
 * Until a photo chooser intent has been built, the entry point opens a guide banner; after that it
 * goes straight to the chooser. The flag is a static field, so it lasts only while the process
 * lives.
 */
package com.norvenia.photolab.models.neuroport;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.analytics.vmanalytics.VMAnalyticManager;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.activities.web_banner.WebBannerActivity;
import com.norvenia.photolab.models.Banner;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsDeviceInfo;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;

public class NeuroPortraitHelper {

    private static boolean sGuideShowed;

    /**
     * Returns the guide banner intent on first use and the chooser intent afterwards; the chooser
     * intent is null when no first style is configured.
     */
    public static Intent builtEntryPointIntent(@NonNull Context context) {
        final Intent intent;
        if (!sGuideShowed) {
            final Banner banner = new Banner("ai-drawing__guide", context);
            intent = WebBannerActivity.createIntent(context, banner, null, false);
        } else {
            intent = builtPhotoChooserIntent(context, false);
        }
        return intent;
    }

    /**
     * Returns null when there is no first style, and in that case leaves the guide unmarked.
     * Otherwise it marks the guide as shown, logs chooser analytics and builds the chooser intent.
     */
    public static Intent builtPhotoChooserIntent(@NonNull Context context, boolean isCameraRequested) {
        final NeuroPortraitStyleModel firstStyle = Settings.getNeuroFirstStyleEffect(context);
        if (firstStyle == null) {
            return null;
        }
        sGuideShowed = true;

        final boolean isCameraMode = Settings.isNeuroPortraitCamera(context, isCameraRequested);
        AnalyticsDeviceInfo.incrementPhotoChooserId(context);
        VMAnalyticManager manager = AnalyticsWrapper.getManager(context);
        EventParams.Builder builder = EventParams.builder();
        builder.putString("from", isCameraMode ? "camera" : "gallery");
        manager.sendEvent("neuro_portraits_photo_chooser_screen_shown", builder.params, false);
        AnalyticsEvent.checkPhotosteps(0);
        Intent intent = NewPhotoChooserActivity.buildIntent(context, firstStyle, isCameraMode, false);
        // Set right after incrementPhotoChooserId above; the extra's name marks that this
        // increment has already been made.
        intent.putExtra("not_increment_photochooser_id", true);
        // With CLEAR_TOP and SINGLE_TOP together, an existing chooser in the task is brought
        // forward and the activities above it are closed, rather than a new chooser being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    public static boolean isNeuroPortrait(@Nullable TemplateModel model) {
        return model instanceof NeuroPortraitStyleModel;
    }
}
