/*
 * Shows the steps of a ConstructorModel as thumbnail tiles in a RecyclerView, optionally followed
 * by one trailing "add step" tile. Each bind reads the model's processing, result, error and
 * active-position state, plus the adapter's selected position, to choose which overlays a tile
 * shows. The drag callback reorders the adapter's own model while the user drags and notifies the
 * RecyclerView of each move. On drop it selects the new position, rebinds every tile and reports
 * the start and end positions to the DragNDropListener. Clicks reach the OnItemClickListener
 * through the ViewHolder, which receives the listener on bind and loses it on recycle.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.ConstructorStep;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.FragmentOfBaseActivity;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UtilsCommon;

public class ConstructorStepsAdapter extends RecyclerView.Adapter {

    /**
     * Pixel size that Glide decodes bitmap thumbnails to, read once from a dimension resource.
     */
    public final int sideSize;

    public final Context context;
    public final LayoutInflater inflater;
    public final RequestManager requestManager;

    /**
     * Built in the constructor from the model passed in. moveStepSoft acts on this instance during
     * a drag, so bind and ids always follow the dragged order.
     */
    public ConstructorModel model;

    /**
     * When true, one extra tile sits at index getStepsSize(), after the last step.
     */
    public boolean showAddItem;

    /**
     * Set in onAttachedToRecyclerView and nulled in onDetachedFromRecyclerView.
     */
    public RecyclerView recyclerView;

    public DragNDropListener dragListener;

    public final OnItemClickListener clickListener;

    /**
     * Adapter position drawn as checked, and the only position that may show the edit icon when it
     * has a thumbnail; -1 means none. A drop sets it to the dropped position.
     */
    public long selectedPosition = -1;

    public ConstructorStepsAdapter(FragmentOfBaseActivity fragment, ConstructorModel model, boolean showAddItem, OnItemClickListener clickListener) {
        this.context = fragment.requireContext();
        this.inflater = LayoutInflater.from(this.context);
        this.sideSize = this.context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
        this.model = new ConstructorModel(model);
        this.requestManager = fragment.getRequestManager();
        this.showAddItem = showAddItem;
        this.clickListener = clickListener;

        // Stable ids let the RecyclerView match views to items across notifyItemMoved and
        // notifyDataSetChanged, which requires getItemId to be unique per item.
        setHasStableIds(true);
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.constructor_effect_item;
    }

    @Override
    public long getItemId(int position) {
        // A step maps to its uniqueId, the add tile to a fixed constant, anything else to -1. For
        // example, with 3 steps and showAddItem, positions 0–2 get step ids and position 3 gets
        // the constant.
        return model.hasStep(position) ? model.getStep(position).uniqueId : showAddItem && position == model.getStepsSize() ? 5640568L : -1L;
    }

    @Override
    public int getItemCount() {
        // With 3 steps and the add tile enabled, this gives 4.
        return model.getStepsSize() + (showAddItem ? 1 : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.constructor_effect_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // A null step means this is the add tile, because only the position after the last step
        // has no step.
        ConstructorStep step = model.hasStep(position) ? model.getStep(position) : null;

        if(step == null) {
            viewHolder.checkIcon.setVisibility(View.GONE);
            // The add tile shows the number the next step would get: one more than the active
            // position of the last active index, or 1 when that lookup is null. For example, an
            // active position of 2 displays "3".
            Integer activePosition = model.getActivePosition(model.getLastActiveIndex());
            CharSequence text = String.valueOf(activePosition == null ? 1 : activePosition + 1);
            viewHolder.indexText.setText(text);
            viewHolder.indexText.setVisibility(View.VISIBLE);
        } else {
            Utils.setGeneratedTransitionName(viewHolder.thumbnail, step.id);

            // A null active position shows the check icon. Otherwise the tile shows the raw
            // active-position number.
            Integer activePosition = model.getActivePosition(position);
            if(activePosition == null) {
                viewHolder.checkIcon.setVisibility(View.VISIBLE);
                viewHolder.indexText.setVisibility(View.GONE);
            } else {
                viewHolder.checkIcon.setVisibility(View.GONE);
                viewHolder.indexText.setText(String.valueOf(activePosition));
                viewHolder.indexText.setVisibility(View.VISIBLE);
            }
        }

        // Stored on the holder so the drag callback can refuse to drag this tile or drop onto it.
        viewHolder.animated = step != null && step.isAnimatedResult();

        if (step != null) {
            String url = step.getThumbnailUrl(context);
            Uri uri = Utils.parseUriOrNull(url);

            // The URL's extension chooses between the GIF drawable path and the bitmap path.
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            boolean gif = FileExtension.isGif(ext);

            // The aspect is set before the load starts, so the tile has its final shape while the
            // image is loading.
            viewHolder.frame.setRatio(step.getThumbnailAspect(url));

            // Bitmaps are decoded at sideSize with no transform, the source data is disk-cached,
            // and the themed no-photo drawable is shown on failure. The GIF branch uses the same
            // cache and error settings but no size override.
            if (!gif) {
                ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) requestManager.asBitmap()
                        .load(uri)
                        .format(UtilsCommon.getGlideOption(context)))
                        .dontTransform())
                        .override(sideSize))
                        .diskCacheStrategy(DiskCacheStrategy.DATA))
                        .error(R.drawable.no_photo_themed))
                        .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                        .into(viewHolder.thumbnail);
            } else {
                ((RequestBuilder) ((RequestBuilder) requestManager.as(GifDrawable.class)
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA))
                        .error(R.drawable.no_photo_themed))
                        .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                        .into(viewHolder.thumbnail);
            }

            // The drag callback relies on this visibility to tell step tiles (GONE) from the add
            // tile.
            viewHolder.addStepView.setVisibility(View.GONE);
        } else {
            viewHolder.addStepView.setVisibility(View.VISIBLE);
        }

        boolean processing = model.getCurrentlyProcessing() == position;
        // A tile counts as having a thumbnail when its step has a result or when it is the add
        // tile. An error is only considered when there is no result.
        boolean thumbNail = (model.hasResult(position) || position == model.getStepsSize());
        boolean error = !thumbNail && model.isErrorIndex(position);

        viewHolder.progressBar.setVisibility(processing ? View.VISIBLE : View.GONE);

        viewHolder.frame.setChecked(position == selectedPosition);

        // A step with an error and no result gets the red error icon on a light translucent
        // background. The selected tile that has a thumbnail gets the white edit icon on a dark
        // translucent background.
        boolean showEditIcon = (error || (position == selectedPosition && thumbNail));
        viewHolder.editIcon.setVisibility(showEditIcon ? View.VISIBLE : View.GONE);
        if(showEditIcon) {
            viewHolder.editIcon.setImageResource(error ? R.drawable.ic_error_red_small : R.drawable.ic_edit_text_white);
            viewHolder.editIcon.setBackgroundColor(error ? 0x80ffffff : 0x26000000);
        }

        Utils.setListItemDescription(viewHolder, position);
        // Assigned on every bind and nulled in onViewRecycled, so a recycled holder cannot fire
        // clicks for a stale item.
        viewHolder.clickListener = clickListener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        ViewHolder viewHolder = (ViewHolder) holder;
        // Clearing the Glide target cancels any pending load, so a late result cannot land in a
        // reused view. The edit icon's drawable and background are dropped for the same reason.
        requestManager.clear(viewHolder.thumbnail);
        viewHolder.editIcon.setImageDrawable(null);
        viewHolder.editIcon.setBackground(null);

        viewHolder.clickListener = null;
    }

    /**
     * Drag-only callback for an ItemTouchHelper; swipes are never enabled because the flags carry
     * only drag bits.
     */
    public final ItemTouchHelper.Callback dragCallback = new ItemTouchHelper.Callback() {

        // Position at which the current drag began. clearView resets it to NO_POSITION after every
        // gesture.
        public int draggedFromPosition;

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Dragging is allowed only when the model is not processing, has more than one step,
            // and the holder is a non-animated step tile rather than the add tile.
            int dragFlags = 0;

            if (!model.isCurrentlyProcessing()
                    && model.getStepsSize() > 1 // 1 - нельзя двигать.
                    && (viewHolder instanceof ViewHolder)
            ) {
                ViewHolder holder = (ViewHolder) viewHolder;

                if (holder.addStepView.getVisibility() == View.GONE && !holder.animated) {
                    dragFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                }
            }

            // drag flags go into the bits of ACTION_STATE_DRAG, no swipe
            return dragFlags << 16;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            final int position = viewHolder != null ? viewHolder.getAdapterPosition() : RecyclerView.NO_POSITION;

            // At drag start, records the origin position and dims the tile to 60% opacity until
            // clearView restores it.
            if(actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                draggedFromPosition = position;
                viewHolder.itemView.setAlpha(0.6f);
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The position is read before super.clearView, and after all onMove calls it is the
            // final resting place. For example, dragging from 0 to 2 sets selectedPosition to 2,
            // rebinds all tiles and calls onItemMoved(0, 2). A drag that ends where it started
            // reports nothing.
            int position = viewHolder != null ? viewHolder.getAdapterPosition() : RecyclerView.NO_POSITION;
            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setAlpha(1.0f);

            if(draggedFromPosition != RecyclerView.NO_POSITION && draggedFromPosition != position) {
                selectedPosition = position;
                notifyDataSetChanged();
                if (dragListener != null) {
                    dragListener.onItemMoved(draggedFromPosition, position);
                }
            }

            draggedFromPosition = RecyclerView.NO_POSITION;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int fromPosition = source != null ? source.getAdapterPosition() : RecyclerView.NO_POSITION;
            // The add tile is past lastPosition, so it can be neither dragged nor used as a drop
            // target.
            int lastPosition = model.getStepsSize() - 1;
            if(fromPosition == RecyclerView.NO_POSITION || fromPosition > lastPosition) {
                return false;
            }

            int toPosition = target.getAdapterPosition();
            if(toPosition == RecyclerView.NO_POSITION || toPosition > lastPosition) {
                return false;
            }

            // Moves onto animated tiles are refused. onDragMoveStarted fires on every accepted
            // step of the drag, not only the first.
            if(target instanceof ViewHolder) {
                ViewHolder holder = (ViewHolder) target;
                if(!holder.animated) {
                    if (dragListener != null) {
                        dragListener.onDragMoveStarted();
                    }

                    // The model is reordered before notifyItemMoved, so the stable ids and binds
                    // that follow match the new order.
                    model.moveStepSoft(fromPosition, toPosition);
                    notifyItemMoved(fromPosition, toPosition);
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onChildDrawOver(android.graphics.Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            //stub
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            //stub
        }
    };

    /**
     * Holds the tile's child views, found by framework ids inside the root, which is itself the
     * ProportionalFrameLayout. Taps on the root are forwarded to clickListener when one is set.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
        public final ProportionalFrameLayout frame;
        public final ImageView thumbnail;
        public final ImageView editIcon;
        public final TextView indexText;
        public final ImageView checkIcon;
        public final ProgressBar progressBar;
        public final View addStepView;
        public boolean animated;

        public OnItemClickListener clickListener;

        public ViewHolder(View itemView) {
            super(itemView);
            this.frame = (ProportionalFrameLayout) itemView;
            this.thumbnail = itemView.findViewById(android.R.id.icon);
            this.editIcon = itemView.findViewById(android.R.id.edit);
            this.indexText = itemView.findViewById(android.R.id.text1);
            this.checkIcon = itemView.findViewById(android.R.id.icon1);
            this.addStepView = itemView.findViewById(android.R.id.text2);
            this.progressBar = itemView.findViewById(android.R.id.progress);

            CompatibilityHelper.tintProgressBar(progressBar);

            frame.setOnClickListener(this);
        }

        /**
         * RecycledView hook; it also drops the listener, like onViewRecycled.
         */
        @Override
        public void recycle() {
            this.clickListener = null;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }
    }
}
