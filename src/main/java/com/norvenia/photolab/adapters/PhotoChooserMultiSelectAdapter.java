/*
 * Backs a fixed grid of photo slots for a template: getItemCount always returns maxItems, and each
 * position shows either a loaded model with the item layout or an empty slot with the placeholder
 * layout. The models list may contain null entries and may be shorter than maxItems, and
 * nonNullCount tracks its non-null entries. Checked state goes through MultiChoiceController,
 * which the constructor seeds from a saved bundle. Reordering goes through touchCallback, which
 * moves entries inside models and reports the end of a drag to both listeners. A failed image load
 * empties every slot whose source URI matches the failed image.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.signature.ObjectKey;
import com.informe.barbify.R;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.photolab.controls.statedview.StatedView;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.ImageUriPair;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.Locale;

public class PhotoChooserMultiSelectAdapter extends RecyclerView.Adapter<PhotoChooserMultiSelectAdapter.AbsViewHolder> {
    public static final String TAG = UtilsCommon.getTag("PhotoChooserMultiSelectAdapter");
    /**
     * Key for reading the checked positions from savedInstanceState; lower-casing with Locale.US
     * keeps the key the same whatever the device locale.
     */
    public static final String multiChoiceListKey = TAG.toLowerCase(Locale.US) + "_multi_choice_list";

    /**
     * Slot contents in display order; a null entry is an empty slot, and positions past the end of
     * the list are also empty because getModelAt returns null for them.
     */
    public final ArrayList<CropNRotateModel> models = new ArrayList<>();
    public final TemplateModel template;

    public final MultiChoiceController<AbsViewHolder> multiChoiceController;
    public final OnListInternalChangeListener internalChangeListener;
    public final Context context;
    public final LayoutInflater inflater;
    @Nullable
    public DragNDropListener dragNDropListener;
    public final RequestManager requestManager;
    public RecyclerView recyclerView;

    /**
     * Number of non-null entries in models; the constructor increments it and onLoadFailed
     * decrements it when it clears a slot, and findFirstEmptyIndex and getNonNullModels rely on
     * it.
     */
    public int nonNullCount = 0;

    /**
     * Taken from template.maxPhotos; it is both the number of grid positions and the limit on the
     * size of the initial list.
     */
    public final int maxItems;

    public PhotoChooserMultiSelectAdapter(@NonNull ActivityOrFragment activityOrFragment, TemplateModel template,
                                          ArrayList<CropNRotateModel> model,
                                          @Nullable Bundle savedInstanceState,
                                          @Nullable MultiChoiceController.OnMultiChoiceListener listener,
                                          @Nullable OnListInternalChangeListener internalChangeListener) {
        this.requestManager = activityOrFragment.getRequestManager();
        this.context = activityOrFragment.requireContext();
        this.template = template;
        this.internalChangeListener = internalChangeListener;

        this.inflater = LayoutInflater.from(this.context);

        this.maxItems = template.maxPhotos;

        ArrayList<Integer> checked = null;
        if (!UtilsCommon.isEmptyList(model)) {
            // A starting list longer than the slot count is rejected with an exception instead of
            // being truncated.
            if (model.size() > maxItems) {
                throw new ArrayIndexOutOfBoundsException("max child added");
            }
            for (CropNRotateModel cnr : model) {
                this.models.add(cnr);
                if (cnr != null) {
                    nonNullCount++;
                }
            }
        }
        // Checked positions are restored only when the saved list is non-empty; otherwise checked
        // stays null and the controller is given no starting selection.
        ArrayList<Integer> savedChecked = savedInstanceState == null ? null :
                savedInstanceState.getIntegerArrayList(multiChoiceListKey);
        if (savedChecked != null && savedChecked.size() > 0) {
            checked = savedChecked;
        }
        this.multiChoiceController = new MultiChoiceController<>(this, listener, checked);

        // Stable ids are off; getItemId returns the position, which changes when items are
        // dragged, so it could not serve as a stable id.
        setHasStableIds(false);
    }

    /**
     * Returns the first null entry; if there is none, the index just past the list, capped at the
     * last slot. With maxItems 4, [a, null, c] gives 1, [a, b] gives 2, and a full [a, b, c, d]
     * gives min(3, 4) = 3. With no models at all it returns 0 at once.
     */
    public final int findFirstEmptyIndex() {
        if (this.nonNullCount == 0) {
            return 0;
        }
        for (int i = 0; i < models.size(); i++) {
            if (models.get(i) == null) {
                return i;
            }
        }
        return Math.min(maxItems - 1, models.size());
    }

    public final CropNRotateModel getModelAt(int position) {
        // Out-of-range positions yield null, so getItemViewType shows them as placeholders.
        return Utils.isValidIndex(position, this.models) ? this.models.get(position) : null;
    }

    @Override
    public final int getItemCount() {
        return maxItems;
    }

    @Override
    public final long getItemId(int position) {
        return position >= 0 ? position : -1;
    }

    @Override
    public final int getItemViewType(int position) {
        // Layout resource ids double as view types, and onCreateViewHolder switches on the same
        // two ids.
        return getModelAt(position) == null ? R.layout.new_photo_chooser_multi_placeholder : R.layout.new_photo_chooser_multi_item;
    }

    @Override
    public final void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public final void onBindViewHolder(AbsViewHolder holder, int pos) {
        // The label is the 1-based slot number, and it is set only when it differs from the
        // current text.
        String digit = String.valueOf(pos + 1);
        if (!digit.equals(String.valueOf(holder.numberView.getText()))) {
            holder.numberView.setText(digit);
        }

        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            if (holder.itemView.isPressed()) {
                holder.itemView.setPressed(false);
            }

            CropNRotateModel model = getModelAt(pos);
            // An item holder bound with no model is made unselectable, shows the badge and drops
            // any earlier image.
            if (model == null) {
                itemHolder.selectable = false;
                itemHolder.badgeView.setVisibility(View.VISIBLE);
                itemHolder.imageView.setImageDrawable(null);
            } else {
                boolean isResult = model.isResult();
                boolean isLocked = model.isLocked();

                ImageUriPair uriPair = model.uriPair;
                // When the model is a result with a remote URI, a cache key built from that URI is
                // passed as the Glide signature.
                Uri resultUri = uriPair.remote == null ? null : uriPair.remote.getUri();
                ObjectKey signature = null;
                if (isResult && resultUri != null) {
                    signature = com.norvenia.stickers.utils.GlideUtils.createCacheKey(resultUri);
                }
                // The cache, source and result URIs are passed as image candidates.
                // imageLoadListener is passed along with the source URI, which onLoadFailed
                // compares with each model's source URI.
                GlideUtils.loadImageWithFallbacks(requestManager,
                        uriPair.cache, uriPair.source.getUri(), resultUri,
                        itemHolder.imageView, null, imageLoadListener, uriPair.source.getUri(),
                        signature);

                // Results and locked models cannot be checked; isCheckable returns this flag, and
                // the badge is shown exactly when the item is not selectable.
                itemHolder.selectable = !isResult && !isLocked;

                itemHolder.badgeView.setVisibility(itemHolder.selectable ? View.GONE : View.VISIBLE);
            }

            if (holder.itemView.getVisibility() != View.VISIBLE) {
                holder.itemView.setVisibility(View.VISIBLE);
            }

            // Checked state is applied after selectable is set, so bindHolder sees this binding's
            // value.
            multiChoiceController.bindHolder(recyclerView, itemHolder, pos, true);
        } else if (holder instanceof PlaceholderViewHolder) {
            PlaceholderViewHolder placeholderHolder = (PlaceholderViewHolder) holder;

            // The placeholder image for an empty slot comes from the template's value for that
            // position.
            final String iws = template.getIWS(pos);
            Settings.loadIwsMultiPlaceholder(this.context, placeholderHolder.imageView, iws);
        }

        Utils.setListItemDescription(holder, pos);
    }

    @Override
    public final AbsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AbsViewHolder vh;
        switch (viewType) {
            case R.layout.new_photo_chooser_multi_item:
                vh = new ItemViewHolder(inflater.inflate(R.layout.new_photo_chooser_multi_item, parent, false));
                break;
            case R.layout.new_photo_chooser_multi_placeholder:
                vh = new PlaceholderViewHolder(inflater.inflate(R.layout.new_photo_chooser_multi_placeholder, parent, false));
                break;
            default:
                // Only the two layout ids returned by getItemViewType are valid; any other view
                // type throws.
                throw new IllegalStateException(TAG + ": invalid view type = " + viewType);
        }
        return vh;
    }

    @Override
    public final void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    @Override
    public final void onViewRecycled(@NonNull AbsViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof ItemViewHolder) {
            // Clearing the Glide request stops a late load from landing in a reused view; the
            // controller also resets the holder's checked state.
            requestManager.clear(((ItemViewHolder) holder).imageView);
            multiChoiceController.resetHolder(holder);
        }

        if (holder instanceof PlaceholderViewHolder) {
            requestManager.clear(((PlaceholderViewHolder) holder).imageView);
        }

        holder.recycle();
    }

    @NonNull
    public final ArrayList<CropNRotateModel> getNonNullModels() {
        // Keeps the slot order and skips the empty slots.
        ArrayList<CropNRotateModel> result = new ArrayList<>(nonNullCount);
        for (CropNRotateModel model : models) {
            if (model != null) {
                result.add(model);
            }
        }
        return result;
    }

    /**
     * The type of touchCallback, named so that a DragDropRunnable can reach the drag start and this
     * adapter.
     */
    public abstract class TouchCallback extends ItemTouchHelper.Callback {
        /**
         * Adapter position at which the current drag began. onSelectedChanged sets it, onMove puts
         * it on the dragged view's label, and clearView compares it with the final position.
         */
        public int dragStartPosition;
        public final PhotoChooserMultiSelectAdapter adapter = PhotoChooserMultiSelectAdapter.this;
    }

    public final TouchCallback touchCallback = new TouchCallback() {

        @Override
        public final void onChildDrawOver(android.graphics.Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        }

        @Override
        public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder vh, RecyclerView.ViewHolder vh_target) {
            int from = (vh != null) ? vh.getAdapterPosition() : RecyclerView.NO_POSITION;
            int to = vh_target.getAdapterPosition();

            // A move is refused when its source or target lies past the end of models, so slots
            // beyond the list cannot be dragged or targeted; null entries inside the list can be.
            if ((from == RecyclerView.NO_POSITION) || (from > (models.size() - 1))) {
                return false;
            }

            if ((to == RecyclerView.NO_POSITION) || (to > (models.size() - 1))) {
                return false;
            }

            if (!(vh instanceof AbsViewHolder) || !(vh_target instanceof AbsViewHolder)) {
                return false;
            }

            if (dragNDropListener != null) {
                dragNDropListener.onDragMoveStarted();
            }

            AbsViewHolder ah = (AbsViewHolder) vh;

            // Rebinding refreshes the dragged view, and the label is then set back to the start
            // number. Example: a drag that began at 0 now moving from 2 gets rebound to show "3",
            // then relabelled "1".
            onBindViewHolder(ah, from);
            ah.numberView.setText(String.valueOf(dragStartPosition + 1));

            // Remove-then-insert shifts every entry between from and to by one place, which
            // matches what notifyItemMoved tells the RecyclerView.
            CropNRotateModel save = models.remove(from);
            models.add(to, save);
            notifyItemMoved(from, to);

            return true;
        }

        @Override
        public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only horizontal drags are allowed. They need at least two entries in models and
            // either no checked items or only the touched item checked. The shift by 16 puts the
            // flags in the drag-state bits of ItemTouchHelper's movement flags; swipe flags stay
            // 0.
            int dragFlags = 0;
            int total = models.size();
            if (total > 1) {
                ArrayList<Integer> selection = multiChoiceController.selectedPositions;
                int currentPos = viewHolder != null ? viewHolder.getAdapterPosition() : RecyclerView.NO_POSITION;
                if (selection.isEmpty() ||
                        (selection.size() == 1 && selection.get(0).intValue() == currentPos)) {
                    dragFlags = ItemTouchHelper.START | ItemTouchHelper.END;
                }
            }
            return (dragFlags << 16);
        }

        @Override
        public final void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            int pos = viewHolder != null ? viewHolder.getAdapterPosition() : RecyclerView.NO_POSITION;
            // The start position is recorded and the dragged view is faded to 0.6 alpha; clearView
            // restores full alpha.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                // drag started
                dragStartPosition = pos;

                viewHolder.itemView.setAlpha(.6f);
            }
        }

        @Override
        public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int pos = viewHolder != null ? viewHolder.getAdapterPosition() : RecyclerView.NO_POSITION;

            super.clearView(recyclerView, viewHolder);
            viewHolder.itemView.setAlpha(1.f);

            // Runs on a later message. onDragFinished fires on every drop; dragStartPosition is
            // reset and onInternalChanged fires only when the item ended elsewhere. A drag from 0
            // to 2 sets changed, while a drop back at 0 does not.
            recyclerView.post(() -> {
                boolean changed = (dragStartPosition != pos);
                if (dragNDropListener != null) {
                    dragNDropListener.onDragFinished();
                }
                if (changed) {
                    dragStartPosition = RecyclerView.NO_POSITION;
                    if (internalChangeListener != null) {
                        internalChangeListener.onInternalChanged();
                    }
                }
            });
        }

        @Override
        public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    };

    public final GlideUtils.OnRecyclerItemImageLoadListener imageLoadListener = new GlideUtils.OnRecyclerItemImageLoadListener() {
        @Override
        public final void onLoadSuccess(Uri image) {

        }

        // Stops early when the context is destroyed or the URI is empty. Otherwise it clears every
        // slot whose source URI equals the failed image. For each such slot it lowers
        // nonNullCount, notifies the listener and rebinds the slot, which then gets the
        // placeholder view type.
        @Override
        public final void onLoadFailed(Uri image) {
            if (UtilsCommon.isDestroyed(context) || UtilsCommon.isEmptyUri(image)) {
                return;
            }
            for (int i = 0; i < models.size(); i++) {
                CropNRotateModel model = models.get(i);
                if (model != null && image.equals(model.uriPair.source.getUri())) {
                    models.set(i, null);
                    nonNullCount--;
                    if (internalChangeListener != null) {
                        internalChangeListener.onInternalChanged();
                    }
                    notifyItemChanged(i);
                }
            }
        }
    };

    /**
     * The whole item view serves as both checkable and stated view, so the item layout's root must
     * be a StatedFrameLayout for the cast to succeed.
     */
    public static class ItemViewHolder extends AbsViewHolder {
        final public ImageView imageView;
        final public View badgeView;
        public boolean selectable;

        public ItemViewHolder(View itemView) {
            super(itemView, itemView, (StatedFrameLayout) itemView);
            // The image sits at android.R.id.icon and the not-selectable badge at
            // android.R.id.icon1.
            this.imageView = (ImageView) itemView.findViewById(android.R.id.icon);
            this.badgeView = itemView.findViewById(android.R.id.icon1);
        }

        @Override
        public final boolean isCheckable() {
            return selectable;
        }

        @Override
        public final void recycle() {

        }
    }

    /**
     * Passes no checkable or stated view to the base holder, so an empty slot carries no checked
     * visuals.
     */
    public static class PlaceholderViewHolder extends AbsViewHolder {
        final public ImageView imageView;

        public PlaceholderViewHolder(View itemView) {
            super(itemView, null, null);
            this.imageView = (ImageView) itemView.findViewById(android.R.id.icon);
        }

        @Override
        public final void recycle() {

        }
    }

    /**
     * Common base for both holders. It holds the slot-number label at android.R.id.text1; its
     * click handler does nothing and long clicks are not consumed.
     */
    public static abstract class AbsViewHolder extends MultiChoiceController.MultiChoiceViewHolder implements RecycledView {
        final public TextView numberView;

        public AbsViewHolder(View itemView, View checkableView, StatedView statedView) {
            super(itemView, checkableView, statedView);
            this.numberView = (TextView) itemView.findViewById(android.R.id.text1);
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public final boolean onLongClick(View v) {
            return false;
        }
    }

    /**
     * Called after the adapter changes models on its own: after a drag that moved an item, and for
     * each slot cleared after a failed load.
     */
    public interface OnListInternalChangeListener {
        void onInternalChanged();
    }
}
