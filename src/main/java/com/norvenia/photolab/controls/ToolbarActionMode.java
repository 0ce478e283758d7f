/*
 * Runs an appcompat ActionMode on an existing Toolbar. The constructor clears the toolbar's
 * navigation icon, title, subtitle and logo, wires an optional close button and all menu item
 * clicks to the Callback, shows the toolbar and then calls onCreateActionMode with the toolbar's
 * own menu. finish hides the toolbar and reports destruction once, and invalidate runs
 * onPrepareActionMode again. Titles are written to a separate title view found by id.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.color.MaterialColors;
import com.informe.barbify.R;
import com.norvenia.stickers.utils.UtilsCommon;

public class ToolbarActionMode extends ActionMode {

    public final String tag = UtilsCommon.getTag("ToolbarActionMode");
    public final Toolbar mToolbar;
    public final Context mContext;
    /**
     * The mode shares the toolbar's own menu, and finish does not clear the items the callback
     * adds there.
     */
    public final Menu mMenu;
    public final TextView mTitleView;
    public final Callback mCallback;
    /**
     * Guards finish, so the toolbar is hidden and onDestroyActionMode runs only once.
     */
    public boolean mFinished;

    public ToolbarActionMode(Context context, Toolbar toolbar, final Callback callback) {
        mContext = context;
        mToolbar = toolbar;
        mCallback = callback;
        mMenu = mToolbar.getMenu();
        // Each toolbar item click goes to the callback's onActionItemClicked through this mode.
        mToolbar.setOnMenuItemClickListener(new MenuItemClickListener(this));

        mToolbar.setNavigationIcon(null);
        mToolbar.setTitle(null);
        mToolbar.setSubtitle(null);
        mToolbar.setLogo(null);

        // The close button is looked up by android.R.id.button1 among the toolbar's views and ends
        // the mode through finish.
        ImageButton closeBtn = mToolbar.findViewById(android.R.id.button1);
        if (closeBtn != null) {
            closeBtn.setBackgroundResource(R.drawable.ripple_primary);
            closeBtn.setImageResource(R.drawable.ic_close_grey);
            closeBtn.setOnClickListener((View view) -> finish());
        }

        mTitleView = mToolbar.findViewById(R.id.toolbar_title);

        if (mTitleView != null) {
            // The title color is resolved from the theme attribute using the title view's context.
            mTitleView.setTextColor(MaterialColors.getColor(mTitleView, R.attr.colorOnBackground));
        }

        mToolbar.setVisibility(View.VISIBLE);
        // Runs last, so the callback sees the toolbar already cleared and visible when it fills
        // mMenu.
        callback.onCreateActionMode(this, mMenu);
    }

    @Override
    public final void finish() {
        if (mFinished) {
            return;
        }

        mFinished = true;
        mToolbar.setVisibility(View.GONE);
        // Announces the window state change to accessibility services after the toolbar is hidden.
        mToolbar.sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        mCallback.onDestroyActionMode(this);
    }

    @Override
    public final View getCustomView() {
        return null;
    }

    @Override
    public final Menu getMenu() {
        return mMenu;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        // A new inflater on each call, bound to the toolbar's themed context.
        return new SupportMenuInflater(mToolbar.getContext());
    }

    @Override
    public final CharSequence getSubtitle() {
        return mToolbar.getSubtitle();
    }

    @Override
    public final CharSequence getTitle() {
        // Falls back to the toolbar's title when no title view was found.
        return mTitleView != null ? mTitleView.getText() : mToolbar.getTitle();
    }

    @Override
    public final void invalidate() {
        // Runs the callback's prepare step again on the same menu, and the callback decides what
        // changes.
        mCallback.onPrepareActionMode(this, mMenu);
    }

    @Override
    public final void setCustomView(View view) {
    }

    @Override
    public final void setSubtitle(int resId) {
        mContext.getString(resId);
    }

    @Override
    public final void setSubtitle(CharSequence title) {
    }

    @Override
    public final void setTitle(int resId) {
        // The resource is resolved and passed to setTitle, which sets the title view text.
        setTitle(mContext.getString(resId));
    }

    @Override
    public final void setTitle(CharSequence title) {
        mTitleView.setText(title);
    }

    /**
     * A static nested listener that holds the mode through an explicit field.
     */
    static final class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
        public final ToolbarActionMode actionMode;

        public MenuItemClickListener(ToolbarActionMode toolbarActionMode) {
            this.actionMode = toolbarActionMode;
        }

        @Override
        public final boolean onMenuItemClick(MenuItem menuItem) {
            // The callback's return value tells the toolbar whether the click was handled.
            return this.actionMode.mCallback.onActionItemClicked(this.actionMode, menuItem);
        }
    }
}
