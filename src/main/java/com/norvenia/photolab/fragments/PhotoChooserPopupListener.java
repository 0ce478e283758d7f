/*
 * Listens to the pager fragment's popup menu through the helper's outer fragment. Dismissing the
 * menu resets the tab arrow, and choosing an item sets or clears the page adapter's recommended
 * name, then rebuilds the tabs.
 */
package com.norvenia.photolab.fragments;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.informe.barbify.R;
import com.norvenia.photolab.adapters.PhotoChooserPageAdapter;
import com.norvenia.stickers.utils.UtilsCommon;

public final class PhotoChooserPopupListener implements PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {
    public final PhotoChooserPagerFragment.PopupListenerHelper helper;

    public PhotoChooserPopupListener(PhotoChooserPagerFragment.PopupListenerHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onDismiss(PopupMenu menu) {
        PhotoChooserPagerFragment outer = helper.outer;
        if (!UtilsCommon.isDead(outer)) {
            outer.tabWithArrow.rotateArrow(1, false);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        PhotoChooserPagerFragment outer = helper.outer;
        // Returning false leaves the click unhandled once the fragment is gone.
        if (UtilsCommon.isDead(outer)) {
            return false;
        }
        PhotoChooserPageAdapter adapter = outer.pageAdapter;
        // The recommended item sets the fragment's face filter as the name; any other item clears
        // it.
        adapter.recommendedName = item.getItemId() == R.id.recommended ? outer.faceFilter : null;
        // faceDirty is true only for the duration of notifyDataSetChanged and is reset before the
        // tabs are rebuilt.
        adapter.faceDirty = true;
        adapter.notifyDataSetChanged();
        adapter.faceDirty = false;
        outer.refreshTabs();
        outer.tabWithArrow.initTabs();
        return true;
    }
}
