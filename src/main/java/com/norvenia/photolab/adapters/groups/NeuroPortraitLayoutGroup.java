/*
 * Feeds a recycler list with square previews of neuro portrait layouts, one item for each
 * NeuroLayout handed to setEntries. Binding reads shared adapter state: the selected id and the
 * set of ids marked loaded. setSelectedId and setPreviewActivated change those fields and then
 * refresh every item. Previews load through Glide from each layout's preview URL, as an animated
 * GIF when the URL extension says so and as a bitmap sized to sideSize otherwise. Clicks reach the
 * listener through the holder, which carries it only between bind and recycle.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.activities.NeuroPortraitLayoutActivity;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.fragments.MultiCallback2;
import com.norvenia.photolab.models.neuroport.NeuroLayout;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.GlideUtils;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.HashSet;
import java.util.List;

public class NeuroPortraitLayoutGroup extends GroupAdapter {
    public static final String TAG = UtilsCommon.makeLogTag("NeuroPortraitLayoutGroup");

    public final LayoutInflater inflater;
    public final Context context;
    public final RequestManager glide;

    public List<NeuroLayout> layouts;
    /**
     * -1 means no layout is selected; onBindViewHolder compares each layout id against this value.
     */
    public int selectedId = -1;
    /**
     * Ids whose preview counts as loaded; only setPreviewActivated fills this set.
     */
    public HashSet<Integer> loadedIds = new HashSet<>();

    /**
     * Pixel size at which bitmap previews are loaded, read once from the postprocessing effect
     * dimension.
     */
    public final int sideSize;
    public final OnItemClickListener clickListener;

    /**
     * The activity supplies the Glide request manager, so preview requests follow its lifecycle.
     * The callback is stored as an OnItemClickListener and is handed to each bound holder.
     */
    public NeuroPortraitLayoutGroup(NeuroPortraitLayoutActivity context, MultiCallback2 clickListener) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        glide = context.getRequestManager();

        Resources resources = context.getResources();
        sideSize = resources.getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);

        this.clickListener = clickListener;
        // Stable ids come from getItemId, which returns each layout's own id.
        setHasStableIds(true);
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.neuro_portrait_layout_item;
    }

    @Override
    public final int getItemCount() {
        return UtilsCommon.isEmpty(layouts) ? 0 : layouts.size();
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final boolean isItemSelectable(int position) {
        // Valid positions run from 0 to getItemCount() - 1; with no layouts, no position is
        // selectable.
        return position >= 0 && position < getItemCount();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = inflater.inflate(R.layout.neuro_portrait_layout_item, parent, false);
        return new ItemHolder(root);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = ((ItemHolder) holder);

        // Binding a position past the end of the list leaves the holder as it was.
        if (!isItemSelectable(position)) {
            return;
        }

        NeuroLayout layout = layouts.get(position);
        // The icon's transition name is derived from the layout id, so a layout gets the same name
        // on every bind.
        Utils.setGeneratedTransitionName(itemHolder.icon, layout.id);
        final boolean isImageLoaded = loadedIds.contains(layout.id);

        boolean proBadgeVisible = Utils.isFreeVersion(context) && layout.isPro();
        boolean selected = selectedId == layout.id;
        itemHolder.proBadge.setVisibility(proBadgeVisible ? View.VISIBLE : View.GONE);
        itemHolder.frame.setChecked(selected);
        itemHolder.frame.setRatio(1f);
        // This view is shown only for a loaded, unselected layout. With selectedId 5, layout 5
        // hides it while a loaded layout 7 shows it.
        itemHolder.selectedBadge.setVisibility(!selected && isImageLoaded ? View.VISIBLE : View.GONE);

        Uri uri = Utils.parseUriOrNull(layout.previewUrl);
        // The loader is picked from the extension in the URL, not from the downloaded content.
        String ext = MimeTypeMap.getFileExtensionFromUrl(layout.previewUrl);

        if(FileExtension.isGif(ext)) {
            glide.as(GifDrawable.class)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.image_error_placeholder)
                    .into(itemHolder.icon);
        } else {
            // Bitmap previews are capped to sideSize and left untransformed; the GIF path above
            // has no size override.
            GlideUtils.createBitmapRequest(glide, uri)
                    .format(UtilsCommon.getGlideOption(context))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontTransform()
                    .error(R.drawable.image_error_placeholder)
                    .override(sideSize)
                    .into(itemHolder.icon);
        }

        // The holder gets the listener only after a successful bind, so an early return above
        // leaves clicks unhandled.
        itemHolder.clickListener = this.clickListener;
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        ItemHolder itemHolder = (ItemHolder) holder;
        super.onViewRecycled(itemHolder);
        // Cancels any pending preview load so it cannot land in the icon after the holder is
        // reused for another layout.
        glide.clear(itemHolder.icon);
        itemHolder.clickListener = null;
    }

    @Override
    public final long getItemId(int position) {
        NeuroLayout item = getItem(position);
        // -1 stands for a position that has no layout.
        return item == null ? -1 : item.id;
    }

    @Override
    public final NeuroLayout getItem(int position) {
        return isItemSelectable(position) && layouts != null ? layouts.get(position) : null;
    }

    /**
     * Replaces the layouts; the list is refreshed from the old count.
     */
    public final void setEntries(List<NeuroLayout> layouts) {
        // Taken before the swap so that refreshFromCount receives the item count from before the
        // change.
        int oldCount = getItemCount();
        this.layouts = layouts;
        refreshFromCount(oldCount);
    }

    /**
     * The loaded badge shows on every layout while activated (all layouts ready) and on none
     * otherwise.
     */
    public final void setPreviewActivated(boolean activated) {
        // Clearing first means a call with false leaves no id marked loaded.
        loadedIds.clear();
        if (activated && layouts != null) {
            for (NeuroLayout layout : layouts) {
                loadedIds.add(layout.id);
            }
        }
        refreshAll();
    }

    /**
     * Selects the layout with this id, or none for -1.
     */
    public final void setSelectedId(int id) {
        // Skips the full refresh when the selection is unchanged.
        if (selectedId == id) return;
        selectedId = id;
        refreshAll();
    }

    /**
     * Holds the views of one layout item; the root view itself is the checkable square frame.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RecycledView {
        public final ImageView icon;
        public final View selectedBadge;
        public final View proBadge;
        public final ProportionalFrameLayout frame;
        public OnItemClickListener clickListener;

        public ItemHolder(View root) {
            super(root);
            frame = (ProportionalFrameLayout) root;
            icon = ((ImageView) root.findViewById(android.R.id.icon));
            // Only tints the progress bar; the holder keeps no reference to it.
            CompatibilityHelper.tintProgressBar((ProgressBar) root.findViewById(android.R.id.progress));
            selectedBadge = root.findViewById(android.R.id.icon2);
            proBadge = root.findViewById(R.id.neuro_pro);
            root.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is copied to a local and null-checked, so a click on a recycled holder
            // does nothing.
            OnItemClickListener clickListener = this.clickListener;
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }

        @Override
        public final void recycle() {
            clickListener = null;
        }
    }

}
