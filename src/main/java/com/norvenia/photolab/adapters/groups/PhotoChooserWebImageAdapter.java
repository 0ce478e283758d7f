/*
 * Shows web image-search results as a grid of thumbnails that Glide loads. New result lists go to
 * AsyncDiffSetter, which calls createDiffCallback against the current items and then
 * applyDiffResult. That method swaps in the list, reports changes through
 * GroupAdapterListUpdateCallback, then runs pendingUpdate. Binding reads items through getItem,
 * and stable ids hash each item's content URL.
 */
package com.norvenia.photolab.adapters.groups;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.viewholders.PhotoChooserViewHolder;
import com.norvenia.photolab.client.ImageSearchAPI;
import com.norvenia.photolab.diffutil.AsyncDiffSetter;
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback;
import com.norvenia.photolab.diffutil.ListDiffUtil;
import com.norvenia.photolab.loaders.DataLoading;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.Locale;

public class PhotoChooserWebImageAdapter extends GroupAdapter implements DataLoading {
    public static final String TAG = UtilsCommon.getTag("PhotoChooserWebImageAdapter");
    public final AsyncDiffSetter<List<ImageSearchAPI.SearchItem>> asyncDiffSetter;
    public final GroupAdapterListUpdateCallback listUpdateCallback;

    /**
     * Query string appended to each thumbnail URL to ask for a square image sized to the grid
     * column.
     */
    public final String urlSizeSuffix;
    public final LayoutInflater inflater;
    public final OnItemClickListener clickListener;
    public final RequestManager requestManager;
    /**
     * Null until the first applyDiffResult, which is also when canLoadMore becomes true.
     */
    public List<ImageSearchAPI.SearchItem> items;
    /**
     * Run after every applyDiffResult and left in place, so it fires again on each later update
     * until someone replaces it.
     */
    public Runnable pendingUpdate;

    public PhotoChooserWebImageAdapter(ActivityOrFragment activity, int recyclerColumnWidth, OnItemClickListener clickListener) {
        // Widths over 200 are halved: 360 becomes 180 and gives "&w=180&h=180&c=7", while 200
        // stays 200.
        if (recyclerColumnWidth > 200) recyclerColumnWidth /= 2;

        // Locale.US keeps the digits ASCII whatever the device locale.
        this.urlSizeSuffix = String.format(Locale.US, "&w=%d&h=%d&c=7", recyclerColumnWidth, recyclerColumnWidth);
        this.inflater = LayoutInflater.from(activity.requireContext());
        this.clickListener = clickListener;

        this.requestManager = activity.getRequestManager();
        // The setter is tied to the view lifecycle owner rather than the fragment itself.
        this.asyncDiffSetter = new AsyncDiffSetter<>(activity.getViewLifecycleOwner(), this);
        this.listUpdateCallback = new GroupAdapterListUpdateCallback(this);
        // Stable ids require getItemId to return the same value for the same item across list
        // updates.
        setHasStableIds(true);
    }

    @Override
    public final boolean canLoadMore() {
        // True as soon as any list has been applied, even an empty one.
        return items != null;
    }

    @Override
    public final void applyDiffResult(Object data, DiffUtil.DiffResult diffResult) {
        //noinspection unchecked
        List<ImageSearchAPI.SearchItem> searchItemsNew = (List<ImageSearchAPI.SearchItem>) data;
        // The old count must be read before items is replaced, because getItemCount reads items.
        int oldSize = getItemCount();
        this.items = searchItemsNew;
        if (diffResult != null) {
            diffResult.dispatchUpdatesTo(listUpdateCallback);
        } else {
            // Without a diff result the adapter refreshes from the old count instead of
            // dispatching fine-grained changes.
            refreshFromCount(oldSize);
        }

        if (pendingUpdate != null) {
            pendingUpdate.run();
        }
    }

    @Override
    public final DiffUtil.Callback createDiffCallback(Object data) {
        //noinspection unchecked
        List<ImageSearchAPI.SearchItem> searchItemsNew = (List<ImageSearchAPI.SearchItem>) data;
        // Diffs the list currently shown against the incoming one; items may still be null before
        // the first update.
        return new ListDiffUtil<>(items, searchItemsNew);
    }

    @Override
    public final ImageSearchAPI.SearchItem getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        return Utils.isValidIndex(position, items) ? items.get(position) : null;
    }

    @Override
    public final long getItemId(int position) {
        String contentUrl = getItem(position).contentUrl;
        // 64-bit hash of the content URL used as a stable id
        long hash = 1125899906842597L;
        for (int index = 0; index < contentUrl.length(); index++) {
            // The multiply wraps on overflow. For the URL "a" the id is 1125899906842597 * 31 + 97
            // = 34902897112120604. Equal URLs always get equal ids; different URLs can collide.
            hash = hash * 31L + contentUrl.charAt(index);
        }
        return hash;
    }

    @Override
    public final int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.photo_chooser_image_item;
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
        PhotoChooserViewHolder phHolder = (PhotoChooserViewHolder) holder;
        ImageSearchAPI.SearchItem item = getItem(position);
        if (item == null) return;

        ColorDrawable placeholder;
        try {
            // Prefixes alpha 0x44 (about 27% opacity) to the six-hex-digit accent colour, so
            // "FF0000" becomes "#44FF0000", a faint red.
            int color = Color.parseColor("#44" + item.accentColor);
            placeholder = new ColorDrawable(color);
        } catch (Throwable throwable) {
            // Any parse failure, such as a null or badly formed accent colour, falls back to
            // opaque light grey.
            placeholder = new ColorDrawable(0xffe0e0e0);
        }

        // Adds "?" only when the URL has no query yet, since the suffix starts with "&": "t.jpg"
        // becomes "t.jpg?&w=180&h=180&c=7". An empty thumbnail URL gives a null uri.
        Uri uri = TextUtils.isEmpty(item.thumbnailUrl) ? null
                : Utils.parseUriOrNull(item.thumbnailUrl + (item.thumbnailUrl.contains("?") ? "" : "?") + urlSizeSuffix);

        if (UtilsCommon.isUriEmpty(uri)) {
            // With no usable uri the placeholder colour is shown directly and no Glide request is
            // started.
            phHolder.icon.setImageDrawable(placeholder);
        } else {
            //noinspection ResultOfMethodCallIgnored
            requestManager.asBitmap()
                    .load(uri)
                    .dontAnimate()
                    .dontTransform()
                    .downsample(DownsampleStrategy.AT_LEAST)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .error(R.drawable.image_error_placeholder)
                    .placeholder(placeholder)
                    .into(phHolder.icon);
        }

        // The listener is attached only after a successful bind; a null item returns early and
        // leaves it unset.
        phHolder.clickListener = clickListener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoChooserViewHolder(inflater, parent);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        PhotoChooserViewHolder phHolder = (PhotoChooserViewHolder) viewHolder;
        // Clearing cancels any pending Glide load, so a late thumbnail cannot land in the reused
        // view.
        requestManager.clear(phHolder.icon);
        // Dropped so a recycled holder does not forward clicks.
        phHolder.clickListener = null;
    }
}
