/*
 * Handles toolbar menu clicks for two activities, chosen by the mode given at construction. Mode 0
 * serves PostprocessingActivity and any other value serves WebShareActivity. A true return marks
 * the click as consumed.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.informe.barbify.R;
import com.norvenia.photolab.utils.analytics.AnalyticsEvent;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ToolbarMenuItemListener implements Toolbar.OnMenuItemClickListener {

    public final int mode;

    public final ToolbarActivity activity;

    public ToolbarMenuItemListener(ToolbarActivity activity, int i) {
        this.mode = i;
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        switch (mode) {
            case 0:
                PostprocessingActivity activity = (PostprocessingActivity) this.activity;
                activity.getClass();
                // A destroyed PostprocessingActivity still reports the click as handled. The
                // WebShareActivity branch returns false in that case.
                if (UtilsCommon.isDestroyed(activity)) {
                    return true;
                }
                // Any item other than edit_mask, or a click while starting the next activity is
                // locked, is left unhandled.
                if (menuItem.getItemId() != R.id.edit_mask || activity.isLockedStartNextActivity()) {
                    return false;
                }
                activity.updateLockTime();
                AnalyticsEvent.logMaskEditorOpened(activity, "post_processing");
                PostprocessingActivity postprocessingActivity = activity;
                Intent createIntent = EditMaskActivity.createIntent(postprocessingActivity, activity.mResultInfo.getLastResultEvent(), activity.mTemplateModel, null);
                postprocessingActivity.withExtraTheme(createIntent);
                // The request code 1956 is what onActivityResult receives back with the mask
                // editor's result.
                activity.startActivityForResult(createIntent, 1956);
                return true;
            default:
                WebShareActivity activity2 = (WebShareActivity) this.activity;
                activity2.getClass();
                // Only the download item is handled here, and menuItem is null-checked before its
                // id is read.
                if (!UtilsCommon.isDestroyed(activity2) && menuItem != null && menuItem.getItemId() == R.id.download) {
                    activity2.processor.saveAndShare(null);
                    return true;
                }
                return false;

        }
    }
}
