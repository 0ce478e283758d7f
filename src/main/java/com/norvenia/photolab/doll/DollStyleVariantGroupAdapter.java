/*
 * Binds one doll style's variants into grid items. Each item comes from a DollStyleResources
 * entry. Until that entry has a result event, the item shows a progress bar. Once it does, Glide
 * loads the result URI into the item, as an animated GifDrawable or as a bitmap depending on the
 * file extension. The item whose variant id equals selectedVariantId is drawn checked. Clicks pass
 * from ItemHolder to the listener attached at bind time. Callers change resources and
 * selectedVariantId directly, then push the changes through DiffUtilCallback and updateCallback.
 */
package com.norvenia.photolab.doll;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.controls.statedview.StatedFrameLayout;
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

import unnamed.MultiCallback2;

public class DollStyleVariantGroupAdapter extends GroupAdapter {

    public static final String TAG = UtilsCommon.getTag("DollStyleVariantGroupAdapter");

    public final Context context;
    public final LayoutInflater inflater;
    public final RequestManager glide;
    public final int imageSize;
    @NonNull
    public final OnItemClickListener clickListener;
    public final GroupAdapterListUpdateCallback updateCallback;
    public List<DollStyleResources> resources;
    /**
     * Starts at -1, so no item is drawn checked until a caller stores a real variant id.
     */
    public int selectedVariantId = -1;

    public DollStyleVariantGroupAdapter(DollActivity context,
                                        @NonNull MultiCallback2 clickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.glide = context.getRequestManager();
        this.imageSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
        this.clickListener = clickListener;
        // Callers hand this callback to DiffResult.dispatchUpdatesTo so that list diffs are
        // applied to this group.
        this.updateCallback = new GroupAdapterListUpdateCallback(this);
    }

    @Override
    public final int getItemCount() {
        // A null or empty list counts as zero items.
        return UtilsCommon.isEmpty(resources) ? 0 : resources.size();
    }

    @Override
    public final int getItemViewType(int localPosition) {
        return R.layout.doll_style_variant_item;
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final boolean isItemSelectable(int localPosition) {
        // This range check also guards getItem and onBindViewHolder against positions left over
        // from a previous list.
        return localPosition >= 0 && localPosition < getItemCount();
    }

    @Override
    public final Object getItem(int localPosition) {
        return isItemSelectable(localPosition) && resources != null ?
                resources.get(localPosition) : null;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int localPosition) {
        ItemHolder holder2 = (DollStyleVariantGroupAdapter.ItemHolder) holder;
        // An out-of-range position leaves the holder exactly as it was bound before.
        if (!isItemSelectable(localPosition)) {
            return;
        }
        DollStyleResources res = resources.get(localPosition);
        boolean resultExits = res.event != null;

        // Selection is decided by variant id, not by position, so it stays correct after items
        // move.
        boolean checked = selectedVariantId == res.variant.id;
        holder2.frame.setChecked(checked);
        holder2.progress.setVisibility(resultExits ? View.GONE : View.VISIBLE);
        // The pro badge appears only when a result exists, the app is the free version and the
        // variant is marked pro; it stays hidden while the item is loading.
        holder2.proBadge.setVisibility(resultExits && Utils.isFreeVersion(this.context) && res.variant.isPro() ? View.VISIBLE : View.GONE);

        // With no result, no image request is made; the image from any earlier binding was already
        // cleared in onViewRecycled.
        if (resultExits) {
            Uri uri = res.event.resultUri;
            // The loader is chosen by the URI's file extension: GIF results are loaded as animated
            // drawables, and everything else as a bitmap sized to imageSize with no
            // transformation.
            if (!FileExtension.isGif(FileExtension.getExtension(uri))) {
                com.norvenia.stickers.utils.GlideUtils.createBitmapRequest(this.glide, uri)
                        .format(UtilsCommon.getPlaceholder(this.context))
                        .diskCacheStrategy(DiskCacheStrategy.DATA).dontTransform().override(imageSize)
                        .signature(new ObjectKey(res.event.getCacheKey()))
                        .error(R.drawable.no_photo_themed)
                        .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                        .into(holder2.image);
            } else {
                this.glide.as(GifDrawable.class)
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .signature(new ObjectKey(res.event.getCacheKey()))
                        .error(R.drawable.no_photo_themed)
                        .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                        .into(holder2.image);
            }
        }

        // The listener is attached only after a successful bind and removed again in
        // onViewRecycled, so a click on an unbound holder does nothing.
        holder2.clickListener = clickListener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.doll_style_variant_item, parent, false));
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        DollStyleVariantGroupAdapter.ItemHolder h = (DollStyleVariantGroupAdapter.ItemHolder) holder;
        // Clearing cancels any pending load so it cannot land in the holder after the holder is
        // reused for another item.
        this.glide.clear(h.image);
        h.clickListener = null;
    }

    /**
     * Holds the views for one variant item and forwards clicks on the whole item view to the
     * current listener.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
        @NonNull
        public final StatedFrameLayout frame;
        @NonNull
        public final View proBadge;
        @NonNull
        public final ImageView image;
        @NonNull
        public final ProgressBar progress;
        public OnItemClickListener clickListener;

        public ItemHolder(View view) {
            super(view);
            // The item layout's root must be a StatedFrameLayout; it provides the checked state
            // used for selection.
            this.frame = (StatedFrameLayout) view;
            this.proBadge = view.findViewById(R.id.doll_pro);
            this.image = view.findViewById(android.R.id.icon1);
            this.progress = view.findViewById(android.R.id.progress);
            CompatibilityHelper.setProgressColor(progress, 0xFFFFD300);
            view.setOnClickListener(this);
        }

        @Override
        public final void recycle() {
            // Drops the listener when the pool recycles the view, the same as onViewRecycled does.
            this.clickListener = null;
        }

        @Override
        public void onClick(@NonNull View view) {
            if (clickListener != null) clickListener.onItemClick(this, view);
        }
    }

    /**
     * Diffs two variant lists. Items are matched by variant id, and their contents are compared by
     * selection state and result event. For example, if the list is unchanged but the selection
     * moves from variant 5 to variant 7, only those two items report changed contents and are
     * rebound.
     */
    public static class DiffUtilCallback extends DiffUtil.Callback {
        public final List<DollStyleResources> oldList;
        public final List<DollStyleResources> newList;
        public final int oldSelectedId;
        public final int newSelectedId;

        public DiffUtilCallback(List<DollStyleResources> oldList, List<DollStyleResources> newList, int oldSelectedId, int newSelectedId) {
            this.oldList = oldList;
            this.newList = newList;
            this.oldSelectedId = oldSelectedId;
            this.newSelectedId = newSelectedId;
        }

        @Override
        public final int getOldListSize() {
            // A null list is treated as empty, so the first fill from null produces a simple
            // insert of every item.
            return oldList == null ? 0 : oldList.size();
        }

        @Override
        public final int getNewListSize() {
            return newList == null ? 0 : newList.size();
        }

        @Override
        public final boolean areItemsTheSame(int oldPos, int newPos) {
            DollStyleResources oldItem = oldList.get(oldPos);
            // A null entry on either side never matches any other item.
            if (oldItem != null) {
                DollStyleResources newItem = newList.get(newPos);
                return newItem != null && UtilsCommon.areEqual(oldItem.variant.id, newItem.variant.id);
            }
            return false;
        }

        @Override
        public final boolean areContentsTheSame(int oldPos, int newPos) {
            DollStyleResources oldItem = oldList.get(oldPos);
            DollStyleResources newItem = newList.get(newPos);
            // The expression compares "was selected" against "is selected" rather than the raw
            // ids, so an item whose selection state did not change is left alone.
            return ((oldItem.variant.id == oldSelectedId) == (newItem.variant.id == newSelectedId) &&
                    UtilsCommon.areEqual(oldItem.event, newItem.event));
        }
    }

}
