/*
 * Lists cropped and rotated images as thumbnail tiles and forwards taps to the listener given at
 * construction. Each tile is checked or unchecked by whether the shared fixed-state object marks
 * its position as fixed. Thumbnails come from Glide, which is given the cached, source and
 * optional remote URIs, and each load is cleared when its tile is recycled. The list is read from
 * the items field, which may be null for an empty list.
 */
package com.norvenia.photolab.adapters.groups;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.Fixed;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

/**
 * Extends the raw GroupAdapter type, so the holder methods take RecyclerView.ViewHolder and cast
 * it to ImageHolder.
 */
public class MixCreateFixedItemAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag("MixCreateFixedItemAdapter");

    public final LayoutInflater inflater;
    public final RequestManager glide;
    public final OnItemClickListener clickListener;
    public final Fixed fixed;

    /**
     * Null and empty both give zero items.
     */
    public List<CropNRotateModel> items;

    public MixCreateFixedItemAdapter(ActivityOrFragment activityOrFragment, Fixed fixed, OnItemClickListener clickListener) {
        super();
        this.inflater = LayoutInflater.from(activityOrFragment.requireContext());
        this.glide = activityOrFragment.getRequestManager();
        this.clickListener = clickListener;
        this.fixed = fixed;
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public final long getItemId(int position) {
        // Ids equal positions, so an id stays with a slot rather than with an image when items
        // shift.
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.mix_create_more_item;
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final boolean isItemSelectable(int position) {
        return true;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageHolder imageHolder = (ImageHolder) holder;
        // A position outside the list gives null, and the holder is left as it was.
        CropNRotateModel item = getItem(position);
        if (item == null) {
            return;
        }

        // Clears a pressed state the reused view may still show from a previous tap.
        if (imageHolder.itemView.isPressed()) {
            imageHolder.itemView.setPressed(false);
        }

        // The checked state is looked up by position, not by item.
        imageHolder.frame.setChecked(fixed.isFixed(position));

        CropNRotateModel model = getItem(position);
        if (model == null) {
            imageHolder.imageView.setImageDrawable(null);
        } else {
            // Without a remote URI, the thumbnail argument is null.
            Uri thumb = model.uriPair.remote == null ? null : model.uriPair.remote.getUri();

            GlideUtils.loadImageWithFallbacks(glide,
                    model.uriPair.cache, model.uriPair.source.getUri(),
                    thumb, imageHolder.imageView,
                    null, null,
                    model.uriPair.source.getUri(),
                    null);
        }

        imageHolder.clickListener = clickListener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageHolder(inflater.inflate(R.layout.mix_create_more_item, parent, false));
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        ImageHolder imageHolder = (ImageHolder) holder;
        super.onViewRecycled(imageHolder);

        // Cancels the image load so it cannot appear in the tile after reuse, and unhooks clicks.
        glide.clear(imageHolder.imageView);
        imageHolder.clickListener = null;
    }

    @Override
    public final CropNRotateModel getItem(int position) {
        // Returns null for a position outside the list.
        return Utils.isValidIndex(position, items) ? items.get(position) : null;
    }

    public static class ImageHolder extends RecyclerView.ViewHolder
            implements RecycledView, View.OnClickListener {

        public final StatedFrameLayout frame;
        public final ImageView imageView;
        public OnItemClickListener clickListener;

        public ImageHolder(View itemView) {
            super(itemView);
            // The layout's root must be a StatedFrameLayout, or this cast throws.
            this.frame = (StatedFrameLayout) itemView;
            this.imageView = itemView.findViewById(android.R.id.icon);
            itemView.setOnClickListener(this);
        }

        @Override
        public final void recycle() {
            clickListener = null;
        }

        @Override
        public void onClick(View view) {
            OnItemClickListener clickListener = this.clickListener;
            if (clickListener != null) {
                clickListener.onItemClick(this, view);
            }
        }
    }
}
