/*
 * Shows a list of sticker images in a RecyclerView with one item layout, loading each image from
 * its Uri through Glide and, while a selection set is present, marking each item checked or
 * unchecked. Callers set the public items and selectedItems fields directly, and binding reads
 * them, so after changing either field the adapter must be notified for the views to refresh. A
 * tap travels from the item view to its holder and on to the adapter's click listener. The
 * listener is attached in each bind and detached on recycle, and Callbacks reduces the tap to the
 * holder alone.
 */
package com.norvenia.photolab.wastickers;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Collection;
import java.util.List;

import unnamed.CallbackDispatcher;

public class WAStickerAdapter extends GroupAdapter {

    public static final String LOG_TAG = UtilsCommon.getTag("WAStickerAdapter");

    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    public final OnItemClickListener clickListener;
    /**
     * May be null, in which case getItemCount reports zero and getItem returns null.
     */
    public List<WAImage> items;
    // null when selection mode is off
    public Collection<WAImage> selectedItems;

    public WAStickerAdapter(@NonNull ActivityOrFragment activityOrFragment, @NonNull Callbacks clickListener) {
        inflater = LayoutInflater.from(activityOrFragment.requireContext());
        this.requestManager = activityOrFragment.getRequestManager();
        this.clickListener = clickListener;
        // Ids are not stable because getItemId below returns the position, not anything tied to
        // the item.
        setHasStableIds(false);
    }

    public static class WAStickerHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {

        public final ImageView icon;
        public final ImageView checkBox;
        public OnItemClickListener clickListener;

        public WAStickerHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(android.R.id.icon);
            this.checkBox = (ImageView) view.findViewById(android.R.id.checkbox);
            // The whole item view takes taps; onClick forwards them only while a listener is
            // attached.
            view.setOnClickListener(this);
        }

        @Override
        public final void recycle() {
            this.clickListener = null;
        }

        @Override
        public void onClick(@NonNull View view) {
            // Reads the field once, so a recycle that runs between the check and the call cannot
            // pass a null listener.
            OnItemClickListener clickListener = this.clickListener;
            if (clickListener != null) {
                clickListener.onItemClick(this, view);
            }
        }
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.wa_sticker_item;
    }

    @Override
    public final int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final String getAdapterName() {
        return LOG_TAG;
    }

    @Override
    public final boolean isItemSelectable(int position) {
        // Every position can be selected, with no exceptions.
        return true;
    }

    @Override
    public final void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        WAStickerHolder stickerHolder = (WAStickerHolder) holder;
        WAImage wa = getItem(position);
        // getItem returns null for an index that items does not cover, and then nothing is bound.
        if (wa == null) return;

        Uri uri = wa.getUri();
        // Loads the Uri as a bitmap, shows the themed no-photo drawable on failure, and caches
        // both the source and the transformed result on disk.
        RequestBuilder<?> requestBuilder = this.requestManager
                .asBitmap()
                .load(uri)
                .error(R.drawable.no_photo_themed)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        requestBuilder
                .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                .into(stickerHolder.icon);

        boolean hasSelection = selectedItems != null;
        // With no selection set, the checkbox is removed from layout entirely. Otherwise a checked
        // item gets the checked background and the selected icon, and an unchecked one gets the
        // unchecked background with its image cleared by resource 0. The lookup depends on WAImage
        // equality.
        stickerHolder.checkBox.setVisibility(hasSelection ? View.VISIBLE : View.GONE);
        if (selectedItems != null) {
            boolean isChecked = selectedItems.contains(wa);
            stickerHolder.checkBox.setBackgroundResource(isChecked ? R.drawable.wa_stick_checked : R.drawable.wa_stick_unchecked);
            stickerHolder.checkBox.setImageResource(isChecked ? R.drawable.wa_ic_selected : 0);
        }

        // Set again on every bind because recycling clears it.
        stickerHolder.clickListener = clickListener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new WAStickerHolder(inflater.inflate(R.layout.wa_sticker_item, parent, false));
    }

    @Override
    public final void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        WAStickerHolder stickerHolder = ((WAStickerHolder) holder);
        super.onViewRecycled(stickerHolder);
        // Cancels any pending load for this ImageView, so a late result cannot land in a reused
        // view.
        requestManager.clear(stickerHolder.icon);
        stickerHolder.clickListener = null;
    }

    @Override
    public final WAImage getItem(int index) {
        return Utils.isValidIndex(index, items) ? items.get(index) : null;
    }

    /**
     * A sticker tap, given only the holder.
     */
    public interface Callbacks extends OnItemClickListener {
        void onStickerClick(RecyclerView.ViewHolder holder);

        @Override
        default void onItemClick(RecyclerView.ViewHolder holder, View view) {
            // The tapped view is dropped, so implementers only supply onStickerClick.
            onStickerClick(holder);
        }
    }
}
