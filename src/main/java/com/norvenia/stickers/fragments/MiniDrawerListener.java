/*
 * Fades the group titles in the sticker drawer as the TwoPaneLayout reports a progress value
 * through `a`. It reaches the owning StickersFragment through the wrapped listener, which must be
 * a StickersFragment.GroupDrawerListener or the cast throws.
 */
package com.norvenia.stickers.fragments;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import com.android.mail.ui.TwoPaneLayout;

class MiniDrawerListener implements TwoPaneLayout.DrawerListener {
    public final StickersFragment.NaviDrawer.DrawerListener listener;

    public MiniDrawerListener(StickersFragment.NaviDrawer.DrawerListener listener) {
        this.listener = listener;
    }

    @Override
    public final void a(float progress) {
        StickersFragment fragment = ((StickersFragment.GroupDrawerListener) listener).getFragment();
        // Values above 0.5 give full opacity, and lower values are doubled and eased. For example,
        // 0.25 becomes 0.5, and AccelerateInterpolator(1.5f) turns that into 0.5^3 = 0.125.
        progress = progress > 0.5f ? 1 : fragment.accelerateInterpolator.getInterpolation(progress * 2);

        ViewGroup drawer = fragment.groupRecyclerView;
        // Skipping an unchanged value avoids touching every visible row when nothing moved.
        if (drawer != null && progress != fragment.drawerProgress) {
            fragment.drawerProgress = progress;

            int childCount = drawer.getChildCount();
            View view;
            StickersFragment.ViewHolder holder;

            for (int i = 0; i < childCount; i++) {
                view = fragment.groupRecyclerView.getChildAt(i);
                holder = (StickersFragment.ViewHolder) fragment.groupRecyclerView.getChildViewHolder(view);
                if (holder != null) {
                    ViewCompat.setAlpha(holder.titleView, fragment.drawerProgress);
                }
            }
        }
    }
}
