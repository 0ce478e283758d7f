/*
 * Bare holder around a FrameLayout; GroupRecyclerViewAdapter creates one for view types it cannot
 * route to a child.
 */
package com.norvenia.photolab.adapters;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

class FallbackViewHolder extends RecyclerView.ViewHolder {

    public FallbackViewHolder(FrameLayout itemView) {
        super(itemView);
    }
}
