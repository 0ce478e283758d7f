package com.norvenia.photolab.fragments;

import android.widget.PopupWindow;

import com.norvenia.photolab.activities.ToolbarActivity;

/**
 * Popup dismiss listener.
 */
class ShareFragment$10
        implements PopupWindow.OnDismissListener {

    public final ShareFragment fragment;
    public final ToolbarActivity activity;

    public ShareFragment$10(ShareFragment shareFragment, ToolbarActivity toolbarActivity) {
        this.fragment = shareFragment;
        this.activity = toolbarActivity;
    }

    @Override
    public void onDismiss() {
        this.activity.setHelpIconVisible(true);
        this.fragment.tutorialPopup = null;
    }
}
