package com.norvenia.photolab.controls;

import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

/**
 * Sends toolbar menu clicks to the mode's callback. The callback's result tells the toolbar
 * whether the click was handled.
 */
class ToolbarActionMode$1 implements Toolbar.OnMenuItemClickListener {
    public final ToolbarActionMode actionMode;

    public ToolbarActionMode$1(ToolbarActionMode toolbarActionMode) {
        this.actionMode = toolbarActionMode;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        return this.actionMode.mCallback.onActionItemClicked(this.actionMode, menuItem);
    }
}
