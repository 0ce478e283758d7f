package com.norvenia.photolab.controls;

import android.app.Activity;
import android.view.View;

import com.norvenia.stickers.utils.UtilsCommon;

/**
 * Shows and hides the small preview of the chosen effect that overlays the photo list while the
 * large preview is collapsed.
 */
public class PhotoChooserPreviewOverlayController {

    private static final long DURATION = 200L;

    public final Activity activity;
    public final View overlay;
    public boolean shown;

    public PhotoChooserPreviewOverlayController(Activity activity, View overlay) {
        this.activity = activity;
        this.overlay = overlay;
    }

    /**
     * Makes the overlay appear, growing from nothing when animate.
     */
    public void show(boolean animate) {
        shown = true;
        setScale(animate, 1f);
    }

    public void setOverlayVisible(boolean visible) {
        if (visible) {
            show(true);
        } else {
            shown = false;
            setScale(true, 0f);
        }
    }

    private void setScale(boolean animate, float scale) {
        if (UtilsCommon.isDestroyed(activity)) {
            return;
        }
        overlay.animate().cancel();
        if (animate) {
            overlay.animate().scaleX(scale).scaleY(scale).alpha(scale).setDuration(DURATION).start();
        } else {
            overlay.setScaleX(scale);
            overlay.setScaleY(scale);
            overlay.setAlpha(scale);
        }
    }
}
