/*
 * Shows the result variants of one processing step as a list of square thumbnails and outlines the
 * ones that are checked. Each thumbnail is bound from the step's resultVariants list, fetched
 * through Glide, and framed with a selected or default foreground depending on whether its
 * position is in step.checked. The Holder forwards click, long click and finger-release events to
 * one listener, which onBindViewHolder attaches and onViewRecycled or recycle detaches, so a
 * reused row never reports to a stale listener. A null step shows an empty list.
 */
package com.norvenia.photolab.adapters.groups;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.informe.barbify.R;
import com.norvenia.photo.opeapi.retrofit.ResultVariant;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.SquareImageView;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

public class ProcessingVariantAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag("ProcessingVariantAdapter");

    @NonNull
    public final LayoutInflater inflater;
    @Nullable
    public final OnItemClickListener.OnItemLongUnpressedListener longUnpressedListener;
    /**
     * Replaceable at any time; item count, items and checked state are all read from it on each
     * call, so the list must be refreshed after changing it.
     */
    public ResultVariant.Step step;
    @NonNull
    public final RequestManager requestManager;

    public ProcessingVariantAdapter(@NonNull ActivityOrFragment context, ResultVariant.Step step, @Nullable OnItemClickListener.OnItemLongUnpressedListener longClickListener) {
        inflater = LayoutInflater.from(context.requireContext());
        requestManager = context.getRequestManager();

        this.longUnpressedListener = longClickListener;
        this.step = step;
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
    public final int getItemCount() {
        // A null step gives zero rows, so no bind happens and getItem is never asked for a missing
        // step.
        return step == null ? 0 : step.resultVariants.size();
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.processing_variant_item;
    }

    @Override
    public final ResultVariant getItem(int position) {
        // Returns null for a null step or an index out of range instead of throwing; loadImage
        // then leaves the row untouched.
        return step != null && Utils.isValidIndex(position, step.resultVariants) ? step.resultVariants.get(position) : null;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.processing_variant_item, parent, false);
        return new Holder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Holder holder0 = (Holder) holder;
        final ResultVariant item = getItem(position);

        // indexOf yields -1 when the position is not checked, so any non-negative value chooses
        // the selected outline.
        int checkedPosition = step != null ? step.checked.indexOf(position) : -1;
        holder0.foregroundView.setForeground(
                AppCompatResources.getDrawable(inflater.getContext(),
                        checkedPosition < 0 ? R.drawable.default_selector : R.drawable.postprocessing_effect_list_item_selected));

        loadImage(item, holder0.image);

        // Set on every bind because onViewRecycled clears it, which keeps events from a recycled
        // row away from the listener.
        holder0.longUnpressedListener = longUnpressedListener;
    }

    @Override
    public final void onViewRecycled(@NonNull RecyclerView.ViewHolder holder0) {
        Holder holder = (Holder) holder0;
        super.onViewRecycled(holder0);
        // Cancels any pending Glide load into this view so a slow old image cannot land in a row
        // bound to another variant.
        requestManager.clear(holder.image);
        holder.longUnpressedListener = null;
    }

    /**
     * Loads at most 512 px, shrunk to fit inside that size with no crop or transform, shows a grey
     * placeholder while loading and a themed placeholder on failure; the listener picks the
     * ImageView scale type once the result is known.
     */
    public final void loadImage(final ResultVariant variant, @NonNull ImageView image) {
        if (variant == null) return;

        Uri uri = Uri.parse(variant.url);
        requestManager
                .asBitmap()
                .load(uri)
                .placeholder(R.color.semitrans_gray_background)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .dontTransform()
                .override(512)
                .error(R.drawable.no_photo_themed)
                .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                .into(image);
    }

    public static class Holder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
        public final SquareImageView image;
        public final FrameLayout foregroundView;

        @Nullable
        public OnItemClickListener.OnItemLongUnpressedListener longUnpressedListener;

        public Holder(final View view) {
            super(view);
            foregroundView = (FrameLayout) view;

            image = (SquareImageView) view.findViewById(android.R.id.icon);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            view.setOnTouchListener(this);
        }

        @Override
        public final void recycle() {
            longUnpressedListener = null;
        }

        @Override
        public void onClick(View v) {
            if (longUnpressedListener != null) {
                longUnpressedListener.onItemClick(this, v);
            }
        }

        @Override
        public final boolean onLongClick(View v) {
            // Returns true only when a listener handled the long press, so the press is consumed
            // and no ordinary click follows it; without a listener the event passes on.
            boolean result = false;
            if (longUnpressedListener != null) {
                longUnpressedListener.onItemLongClick(this, v);
                result = true;
            }
            return result;
        }

        @Override
        public final boolean onTouch(View view, MotionEvent event) {
            boolean result = false;
            int action = event.getAction();
            // Notify when the finger is released after a press, without consuming the event
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_OUTSIDE) {
                if (longUnpressedListener != null) {
                    longUnpressedListener.onItemLongUnpressed();
                }
            }
            // Always false, so the same touch still reaches the click and long-click handlers
            // registered in the constructor.
            return result;
        }
    }

}
