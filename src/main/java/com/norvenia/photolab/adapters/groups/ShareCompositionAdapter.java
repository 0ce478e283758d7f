/*
 * A single-item share-list adapter that shows one "create composition" tile, with its icon picked
 * from the enabled flag given at construction. Binding first sizes the item through the base
 * adapter's bindItemWidth, then sets the icon and the label. Recycling clears both, so a reused
 * holder keeps no stale image or text.
 */
package com.norvenia.photolab.adapters.groups;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import unnamed.ShareListClickHandler;

public class ShareCompositionAdapter extends ShareBaseAdapter {

    private static final String TAG = UtilsCommon.getTag("ShareCompositionAdapter");

    public final int iconResId;

    public ShareCompositionAdapter(ShareListClickHandler clickHandler, ActivityOrFragment af, boolean enabled) {
        super(af, clickHandler);
        // The icon is resolved once here, so changing the enabled state later needs a new adapter
        // instance. When disabled, the tile shows the disabled share icon.
        iconResId = enabled ? R.drawable.ic_create_composition : R.drawable.ic_share_photolab_disabled;
    }

    @Override
    public final int getItemCount() {
        return 1;
    }

    @Override
    public final String getAdapterName() {
        return null;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ShareItemViewHolder holder = (ShareItemViewHolder)viewHolder;

        super.bindItemWidth(holder);

        holder.icon.setImageResource(iconResId);
        holder.label.setText(context.getString(R.string.mixes_create_option));
    }

    @Override
    public final void onViewRecycled(ShareItemViewHolder holder) {
        super.onViewRecycled(holder);

        holder.icon.setImageDrawable(null);
        holder.label.setText("");
    }
}
