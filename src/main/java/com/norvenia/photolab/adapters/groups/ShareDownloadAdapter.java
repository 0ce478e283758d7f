/*
 * A one-item share-list adapter for a download action, whose icon and label are set by subclasses
 * through bindActionView. Binding applies the base item width first and then hands the holder to
 * bindActionView. Recycling clears the icon and the label.
 */
package com.norvenia.photolab.adapters.groups;

import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class ShareDownloadAdapter extends  ShareBaseAdapter {

    private static final String TAG = UtilsCommon.getTag("ShareDownloadAdapter");

    /**
     * The protected no-argument constructor passes no host and no click handler to the base
     * adapter.
     */
    protected ShareDownloadAdapter() {
        super(null, null);
    }

    public ShareDownloadAdapter(ActivityOrFragment af, OnItemClickListener clickHandler) {
        super(af, clickHandler);
    }

    @Override
    public String getAdapterName() {
        return TAG;
    }

    @Override
    public final int getItemCount() {
        return 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        var holder = (ShareItemViewHolder)viewHolder;
        super.bindItemWidth(holder);
        // This runs after bindItemWidth, so the subclass works on an item that is already sized.
        bindActionView(holder);
    }

    // Subclasses set the icon and the label
    public void bindActionView(ShareItemViewHolder holder) {
        throw null;
    }

    @Override
    public void onViewRecycled(ShareItemViewHolder holder) {
        super.onViewRecycled(holder);

        holder.icon.setImageDrawable(null);
        holder.label.setText("");
    }
}
