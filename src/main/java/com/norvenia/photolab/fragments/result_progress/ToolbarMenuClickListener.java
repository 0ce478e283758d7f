/*
 * Any toolbar menu item opens the result, but only while the fragment is alive and hosted by a
 * ResultActivity.
 */
package com.norvenia.photolab.fragments.result_progress;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.norvenia.photolab.activities.ResultActivity;
import com.norvenia.stickers.utils.UtilsCommon;

public final class ToolbarMenuClickListener implements Toolbar.OnMenuItemClickListener {

    public final ResultProgressFragment owner;

    public ToolbarMenuClickListener(ResultProgressFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        final ResultProgressFragment self = owner;
        if (!UtilsCommon.isDead(self)
                && self.getActivity() instanceof ResultActivity) {
            self.openResult();
        }
        // Always reports the click as handled, even when nothing was opened.
        return true;
    }
}
