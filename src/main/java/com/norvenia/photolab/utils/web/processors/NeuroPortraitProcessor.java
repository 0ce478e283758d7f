/*
 * Handles the web actions neuro_portraits and continue, each of which opens the photo chooser
 * built by NeuroPortraitHelper. Both paths check isBusy first, then build the chooser intent, call
 * prepareLaunch and configureIntent, and start it. Nothing is handled when the context is
 * destroyed or Settings.isValidNeuroPortrait returns false.
 */
package com.norvenia.photolab.utils.web.processors;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.models.neuroport.NeuroPortraitHelper;
import com.norvenia.stickers.utils.UtilsCommon;

@SuppressWarnings("java:S110")
public class NeuroPortraitProcessor implements WebUrlActionProcessor {
    public final Context context;
    /**
     * Set at construction and distinct from the per-URL action argument; continueFlow reads it to
     * choose the second helper argument.
     */
    public final String action;

    public NeuroPortraitProcessor(Context context, String action) {
        this.context = context;
        this.action = action;
    }

    @Override
    public final boolean shouldOverrideUrl(Uri uri, String action) {
        // Returning false here leaves the URL unhandled by this processor.
        if (UtilsCommon.isDestroyed(context) || !Settings.isValidNeuroPortrait(context)) {
            return false;
        }

        switch (action) {
            case "neuro_portraits":
                // When busy, the action is consumed without launching anything.
                if (isBusy()) {
                    return true;
                }

                Intent intent = NeuroPortraitHelper.builtPhotoChooserIntent(context, false);
                // A null intent from the helper still counts as handled, so the WebView does not
                // load the URL.
                if (intent != null) {
                    prepareLaunch();
                    configureIntent(intent);
                    context.startActivity(intent);
                }
                return true;
            case "continue":
                continueFlow();
                return true;
        }

        return false;
    }

    public void continueFlow() {
        if (isBusy()) {
            return;
        }

        // The second argument is true only when this processor was created with the action
        // ai-drawing__try-another; the neuro_portraits path always passes false.
        Intent intent = NeuroPortraitHelper.builtPhotoChooserIntent(context,
                "ai-drawing__try-another".equals(action));
        if (intent != null) {
            prepareLaunch();
            configureIntent(intent);
            context.startActivity(intent);
        }
    }

    public boolean isBusy() {
        throw new NullPointerException();
    }

    public void prepareLaunch() {
        throw new NullPointerException();
    }

    /**
     * Called on each intent just before it is started; it does nothing here.
     */
    public void configureIntent(Intent intent) {

    }
}
