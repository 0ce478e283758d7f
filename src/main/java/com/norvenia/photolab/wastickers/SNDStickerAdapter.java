/*
 * Shows a grid of sticker images from a list of WAImage, loading each one into a square image view
 * with Glide while a progress bar is visible. setItems swaps the list. onBindViewHolder resets the
 * holder, starts the bitmap load and attaches the shared stickerClickListener, and onViewRecycled
 * cancels the load and resets the holder again. Each holder records whether its load failed, and a
 * click on a failed item is not passed to the outside listener but calls notifyCountChanged
 * instead. Whether an outside listener is present also decides if items get a pressed-state
 * foreground.
 */
package com.norvenia.photolab.wastickers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.color.MaterialColors;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.controls.SquareImageView;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

import unnamed.CallbackDispatcher2;

public class SNDStickerAdapter extends GroupAdapter {

    public static final String TAG = UtilsCommon.createTag("SNDStickerAdapter");
    public final RequestManager requestManager;
    public final LayoutInflater inflater;
    public final ColorDrawable placeholder;

    /**
     * Held by reference as passed to setItems; null means the adapter shows no items.
     */
    public List<WAImage> images;
    /**
     * Optional hook called with each image as it is bound, before its load starts.
     */
    public OnBindedCallback bindedCallback;
    public OnItemClickListener itemClickListener;

    public SNDStickerAdapter(@NonNull ActivityOrFragment activityOrFragment, @NonNull CallbackDispatcher2 itemClickListener) {
        final Context context = activityOrFragment.requireContext();
        this.inflater = LayoutInflater.from(context);
        this.requestManager = activityOrFragment.getRequestManager();
        this.itemClickListener = itemClickListener;
        // Solid fill shown while a remote image loads, taken from the theme's colorSurfaceVariant,
        // with gray as the fallback.
        this.placeholder = new ColorDrawable(MaterialColors.getColor(context, R.attr.colorSurfaceVariant, Color.GRAY));
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() {
        return images != null ? images.size() : 0;
    }

    /**
     * Ids equal positions, so with stable ids an item's id changes whenever its position does.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.snd_sticker_item;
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
        // The holder is reset first because it may still carry the failed flag and click listener
        // from a previous position.
        final WAStickerHolder h = (WAStickerHolder) holder;
        h.recycle();
        final WAImage image = getItem(position);
        // getItem returns null for any position that the index check rejects, and the holder is
        // then left reset with no load started.
        if (image == null) {
            return;
        }

        if (bindedCallback != null) {
            bindedCallback.onBinded(image);
        }

        // The pressed-state selector is drawn only when an outside click listener exists; 0
        // removes any foreground.
        int foregroundRes = itemClickListener != null ? R.drawable.default_selector : 0;
        h.image.setSupportForegroundResource(foregroundRes);
        h.loadFailed = false;

        final Uri uri = image.getUri();

        // The progress bar stays visible until one of the two listener callbacks below hides it.
        h.progress.setVisibility(View.VISIBLE);
        // Remote uris show the color placeholder while local ones show nothing until loaded; a
        // failure shows the sticker placeholder drawable, and fetched data is kept in the disk
        // cache.
        requestManager.asBitmap()
                .load(uri)
                .error(R.drawable.wa_stickers_placeholder)
                .placeholder(UtilsCommon.isRemote(uri) ? placeholder : null)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                .addListener(new RequestListener() {
                    // Marks the holder as failed so its next click takes the failure branch of
                    // stickerClickListener; returning false lets Glide still apply the error
                    // drawable.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                        h.progress.setVisibility(View.GONE);
                        h.loadFailed = true;
                        return false;
                    }

                    // Returning false lets Glide put the bitmap into the view as usual.
                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        h.progress.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(h.image);
        // Clicks go through the adapter's shared listener, which checks loadFailed before
        // forwarding.
        h.clickListener = stickerClickListener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WAStickerHolder(inflater.inflate(R.layout.snd_sticker_item, parent, false));
    }

    /**
     * One instance is shared by every holder. It reads the clicked holder's loadFailed flag and
     * either calls notifyCountChanged with NO_POSITION for both arguments or forwards the click to
     * the outside itemClickListener.
     */
    public final OnItemClickListener stickerClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(@NonNull RecyclerView.ViewHolder _holder, View v) {
            final WAStickerHolder h = (WAStickerHolder) _holder;
            if (h.loadFailed) {
                notifyCountChanged(RecyclerView.NO_POSITION, RecyclerView.NO_POSITION);
            } else {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(h, v);
                }
            }
        }
    };

    /**
     * Holds one item's image and progress views and routes clicks on the whole item view to
     * clickListener, which is null before binding and after recycle, so such clicks do nothing.
     */
    public static class WAStickerHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {

        public final SquareImageView image;
        public final ProgressBar progress;
        public OnItemClickListener clickListener;
        public boolean loadFailed = false;

        public WAStickerHolder(View itemView) {
            super(itemView);
            // The item layout must contain a SquareImageView with id icon and a ProgressBar with
            // id progress for these casts and the later calls to work.
            this.image = (SquareImageView) itemView.findViewById(android.R.id.icon);
            this.progress = (ProgressBar) itemView.findViewById(android.R.id.progress);
            itemView.setOnClickListener(this);
        }

        @Override
        public final void recycle() {
            clickListener = null;
            loadFailed = false;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        final WAStickerHolder h = (WAStickerHolder) holder;
        super.onViewRecycled(h);
        // Cancels any pending Glide request on the view so a late result cannot appear after the
        // holder is reused.
        requestManager.clear(h.image);
        h.recycle();
    }

    @Nullable
    @Override
    public final WAImage getItem(int position) {
        // Positions that Utils.isValidIndex rejects give null rather than an element.
        return Utils.isValidIndex(position, images) ? images.get(position) : null;
    }

    /**
     * Replaces the images and refreshes from the old count.
     */
    public final void setItems(List<WAImage> items) {
        // The count is read before the list is replaced, so refreshFromCount receives the size
        // from before the swap.
        int oldItemCount = getItemCount();
        images = items;
        refreshFromCount(oldItemCount);
    }

    /**
     * Receiver for bindedCallback, called from onBindViewHolder for each image that has an item.
     */
    public interface OnBindedCallback {
        void onBinded(@NonNull WAImage image);
    }

}
