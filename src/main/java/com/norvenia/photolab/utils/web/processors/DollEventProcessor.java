/*
 * Handles the web action doll by opening the photo chooser for a doll theme named in the URL. It
 * checks that the fragment is attached and that settings define styles for that theme. It then
 * logs an upload-button tap and starts the chooser with a stub doll model carrying the theme and
 * source. Returning false leaves the action unhandled.
 */
package com.norvenia.photolab.utils.web.processors;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.photolab.activities.NewPhotoChooserActivity;
import com.norvenia.photolab.doll.DollActivity;
import com.norvenia.photolab.fragments.ToolbarFragment;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.analytics.AnalyticsWrapper;
import com.norvenia.stickers.utils.UtilsCommon;

@SuppressWarnings("java:S110")
public class DollEventProcessor implements WebUrlActionProcessor {
    public static final String TAG = UtilsCommon.getTag("DollEventProcessor");

    /**
     * Supplies the context and starts the activity; nothing happens while it is detached.
     */
    public final ToolbarFragment fragment;
    public final String source;

    public DollEventProcessor(ToolbarFragment fragment, String source) {
        this.fragment = fragment;
        this.source = source;
    }

    @Override
    public final boolean shouldOverrideUrl(Uri uri, String action) {
        if ("doll".equals(action)) {
            if (!UtilsCommon.isDetached(fragment)) {
                Context context = fragment.requireContext();
                // The theme name comes from the key query parameter, so key=summer yields summer;
                // it is null if the parameter is absent.
                String dollThemeName = uri.getQueryParameter("key");
                // An unknown or missing theme is logged and returns false instead of opening the
                // chooser.
                if (UtilsCommon.isEmpty(Settings.getDollStyles(context, dollThemeName))) {
                    Log.w(TAG, "DollStyles not found: " + dollThemeName);
                    return false;
                }

                AnalyticsWrapper.getManager(context).sendEvent("upload_photo_button_tapped",
                        EventParams.newEventParams().build(), false);

                Intent intent = NewPhotoChooserActivity.newIntent(context, DollActivity.createStubModel(dollThemeName, source));
                // CLEAR_TOP with SINGLE_TOP reuses an existing chooser instance in the task
                // instead of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                fragment.withExtraTheme(intent);
                fragment.startActivity(intent);
                return true;
            }
        }

        return false;
    }
}
