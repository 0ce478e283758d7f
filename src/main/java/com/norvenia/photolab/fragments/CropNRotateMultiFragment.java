package com.norvenia.photolab.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.ObjectKey;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.ToolbarActivity;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.recycler.ListSpacingItemDecoration;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.utils.toast.ToastType;

import java.util.Arrays;
import java.util.List;

/**
 * Crop screen for several images. The thumbnail list selects which entry of models the inherited
 * cropView edits, and activeIndex always points at that entry.
 */
public class CropNRotateMultiFragment extends CropNRotateFragment {
    private static final String TAG = UtilsCommon.getTag("CropNRotateMultiFragment");

    public ImageRecyclerViewAdapter adapter;

    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.crop_n_rotate_multi, container, false);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Drops the adapter, whose click listener captures this fragment.
        adapter = null;
    }

    @CallSuper
    @Override
    public final void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        ToolbarActivity ta = (ToolbarActivity) requireActivity();

        Context context = requireContext();
        Resources resources = context.getResources();
        RecyclerView recyclerView = v.findViewById(R.id.imageStack);
        int keyLineWidthEdge = resources.getDimensionPixelSize(R.dimen.selected_preview_container_edge_padding);
        int keyLineWidth = resources.getDimensionPixelSize(R.dimen.selected_preview_divider);

        boolean horizontal = resources.getBoolean(R.bool.chosen_list_orientation_horizontal);

        RecyclerView.LayoutManager lm = new LinearLayoutManager(context, horizontal ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
        // Uses the activity-wide pool so view holders can be reused across lists in the same
        // activity.
        recyclerView.setRecycledViewPool(ta.getRecycledViewPool());

        // With no divider width, edge spacing comes from padding, and clipToPadding(false) lets
        // items scroll into it. Otherwise a decoration adds both the divider and the edges, with
        // its arguments mirrored by orientation.
        if (keyLineWidth == 0) {
            recyclerView.setPadding(keyLineWidthEdge, recyclerView.getPaddingTop(),
                    keyLineWidthEdge, recyclerView.getPaddingBottom());
            recyclerView.setClipToPadding(false);
        } else {
            RecyclerView.ItemDecoration dec = !horizontal ?
                    new ListSpacingItemDecoration(keyLineWidth, 0, keyLineWidthEdge, 0, keyLineWidthEdge) :
                    new ListSpacingItemDecoration(keyLineWidth, keyLineWidthEdge, 0, keyLineWidthEdge, 0);

            recyclerView.addItemDecoration(dec);
        }

        adapter = new ImageRecyclerViewAdapter(this, models,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(RecyclerView.ViewHolder viewHolder, @NonNull View clickedView) {
                        // NO_POSITION means the holder is no longer bound to an item. Clicking the
                        // already active image does nothing.
                        int clickedItemPosition = viewHolder.getAdapterPosition();
                        if (clickedItemPosition == RecyclerView.NO_POSITION
                                || clickedItemPosition == activeIndex)
                            return;

                        // Locked or result images cannot be cropped, so the selection stays where
                        // it is.
                        if (models[clickedItemPosition].isLockedOrResult()) {
                            Utils.showToast(context,
                                    R.string.post_process_crop_result_locked,
                                    ToastType.TIP);
                            return;
                        }

                        // Order matters: the outgoing image's crop is saved into its own model
                        // before the view is reset and the new model is loaded. Otherwise that
                        // image's edits would be lost.
                        int previousIndex = activeIndex;
                        activeIndex = clickedItemPosition;
                        cropView.writeCropState(models[previousIndex].cropNRotate);
                        cropView.reset();

                        adapter.setSelectedPosition(clickedItemPosition);
                        updateAspectButtons();
                        setImageModel(models[clickedItemPosition]);
                    }
                });

        // The selection is set before the adapter is attached. recyclerView is still null, so no
        // notify happens, and the first bind reads the checked state.
        adapter.setSelectedPosition(activeIndex);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public final void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Clear the saved crop points of all models
        if (!UtilsCommon.isEmpty(models)) {
            for (CropNRotateModel model : models) {
                model.cropNRotate.pointF = null;
            }
        }
    }

    /**
     * The list wraps the fragment's array via Arrays.asList, so it shares that array's elements
     * and has a fixed size.
     */
    public static class ImageRecyclerViewAdapter extends RecyclerView.Adapter<ImageRecyclerViewAdapter.ViewHolder> {

        public final List<CropNRotateModel> models;
        public final RequestManager glideManager;
        public final LayoutInflater inflater;
        public final Drawable errorPlaceholder;
        public final OnItemClickListener clickListener;
        /**
         * NO_POSITION (-1) means no item is checked.
         */
        public long selectedPosition = RecyclerView.NO_POSITION;
        public RecyclerView recyclerView;

        public ImageRecyclerViewAdapter(@NonNull ActivityOrFragment fragment, @NonNull CropNRotateModel[] models, OnItemClickListener clickListener) {
            Context context = fragment.requireContext();
            inflater = LayoutInflater.from(context);
            errorPlaceholder = ContextCompat.getDrawable(context, R.drawable.image_error_placeholder);
            glideManager = fragment.getRequestManager();
            this.models = Arrays.asList(models);
            this.clickListener = clickListener;
            // Item ids equal positions. This is stable only because the list never changes size or
            // order.
            setHasStableIds(true);
        }

        @Override
        public final int getItemViewType(int position) {
            return R.layout.crop_multi_item;
        }

        @Override
        public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater, parent);
        }

        @Override
        public final void onBindViewHolder(final ImageRecyclerViewAdapter.ViewHolder holder, int position) {
            // The visible index is 1-based: position 0 shows "1".
            holder.indexText.setText(String.valueOf(position + 1));

            CropNRotateModel model = models.get(position);
            ObjectKey remoteCacheKey = null;

            boolean isResult = model.isResult();
            holder.resultIndicator.setVisibility(isResult ? View.VISIBLE : View.GONE);

            ImageUriPair uriPair = model.uriPair;

            Uri remote = uriPair.remote != null ? uriPair.remote.getUri() : null;
            // A cache key is passed only for result images that have a remote URI; otherwise it
            // stays null.
            if (isResult && remote != null) {
                remoteCacheKey = GlideUtils.createCacheKey(remote);
            }
            com.norvenia.photolab.utils.glide.GlideUtils.loadImageWithFallbacks(glideManager, uriPair.cache, uriPair.source.getUri(), remote,
                    holder.image, errorPlaceholder, null, uriPair.source.getUri(),
                    remoteCacheKey);

            holder.container.setChecked(position == selectedPosition);
            Utils.setListItemDescription(holder, position);
            holder.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return models.size();
        }

        @Override
        public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            this.recyclerView = null;
        }

        @Override
        public final void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);
            // Clearing the pending load keeps a reused view from receiving the previous item's
            // image. Dropping the listener stops clicks on a recycled row.
            glideManager.clear(holder.image);
            holder.clickListener = null;
        }

        /**
         * Rebinds only the two affected rows. For example, moving from 2 to 0 notifies rows 2 and
         * 0. Negative values are never notified. While detached, only the field changes, and the
         * next bind picks it up.
         */
        public void setSelectedPosition(long newPosition) {
            if (selectedPosition != newPosition) {
                int oldPosition = (int) selectedPosition;
                selectedPosition = newPosition;
                if (recyclerView == null) return;
                if (oldPosition >= 0) notifyItemChanged(oldPosition);
                if (newPosition >= 0) notifyItemChanged((int) newPosition);
            }
        }

        @Override
        public final long getItemId(int position) {
            return position >= 0 ? position : RecyclerView.NO_POSITION;
        }

        public static class ViewHolder
                extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
            public final StatedFrameLayout container;
            public final ImageView image;
            public final View resultIndicator;
            public final TextView indexText;

            public OnItemClickListener clickListener;

            public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
                super(inflater.inflate(R.layout.crop_multi_item, parent, false));
                container = (StatedFrameLayout) itemView;
                image = itemView.findViewById(android.R.id.icon);
                resultIndicator = itemView.findViewById(android.R.id.icon1);
                indexText = itemView.findViewById(android.R.id.text1);

                container.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The listener is null after recycling, so such clicks are ignored.
                if (clickListener != null)
                    clickListener.onItemClick(this, v);
            }

            @Override
            public final void recycle() {
                clickListener = null;
            }
        }
    }
}
