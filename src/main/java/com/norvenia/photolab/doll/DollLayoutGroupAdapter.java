/*
 * Shows Settings.Doll.Layout items as thumbnail tiles inside a grouped RecyclerView. Each bind
 * marks the tile checked when its id equals selectedId, shows the pro badge for pro layouts in the
 * free version, shows the spinner only on the checked tile while showProgress is set, and loads
 * the thumbnail through Glide as a bitmap or a GIF depending on the URL's extension. Callers
 * replace layouts and selectedId; DiffUtilCallback and updateCallback are there to send the
 * changes to the list. Clicks reach itemClickListener only through a holder's clickListener, which
 * bind sets and recycling clears.
 */
package com.norvenia.photolab.doll;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback;
import com.norvenia.photolab.diffutil.ListDiffUtil;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

import unnamed.MultiCallback2;

public class DollLayoutGroupAdapter extends GroupAdapter {
    public static final String LOG_TAG = UtilsCommon.getTag("DollLayoutGroupAdapter");

    /**
     * Pixel size passed to Glide's override for bitmap thumbnails; the GIF path does not use it.
     */
    public final int thumbnailSize;

    public final Context context;
    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    public final OnItemClickListener itemClickListener;
    /**
     * Wraps this adapter so diff results can be dispatched to it; it is built in the constructor,
     * before any update.
     */
    public final GroupAdapterListUpdateCallback updateCallback;
    /**
     * May be null or empty, in which case getItemCount is 0 and every position counts as out of
     * range.
     */
    public List<Settings.Doll.Layout> layouts;
    /**
     * -1 means nothing is checked, as long as no layout uses -1 as its id.
     */
    public int selectedId = -1;
    /**
     * Affects only the checked tile, and only when that layout has a thumbnail URL.
     */
    public boolean showProgress;

    public DollLayoutGroupAdapter(DollActivity activity, MultiCallback2 onItemClickListener) {
        this.context = activity;
        this.inflater = LayoutInflater.from(activity);
        this.requestManager = activity.getRequestManager();
        thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);

        itemClickListener = onItemClickListener;

        updateCallback = new GroupAdapterListUpdateCallback(this);
    }

    @Override
    public boolean isItemSelectable(int position) {
        // A plain bounds check against getItemCount, so it is also false for every position while
        // layouts is null or empty.
        return (position >= 0) && (position < getItemCount());
    }

    @Override
    public Settings.Doll.Layout getItem(int position) {
        return isItemSelectable(position) && (layouts != null) ? layouts.get(position) : null;
    }

    /**
     * The item's root view must be a ProportionalFrameLayout, or the cast in the constructor
     * throws.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RecycledView {
        public final View proBadge;
        public final ProportionalFrameLayout frame;
        public final ImageView imageView;
        public final ProgressBar progressBar;
        /**
         * While null, taps on the tile do nothing; set in onBindViewHolder and cleared by recycle
         * and onViewRecycled.
         */
        public OnItemClickListener clickListener;

        public ItemHolder(View view) {
            super(view);
            frame = (ProportionalFrameLayout) view;
            proBadge = view.findViewById(R.id.doll_pro);
            imageView = view.findViewById(android.R.id.icon);
            progressBar = view.findViewById(android.R.id.progress);
            CompatibilityHelper.setProgressColor(progressBar, -11520);
            view.setOnClickListener(this);
        }

        @Override
        public void recycle() {
            clickListener = null;
        }

        @Override
        public void onClick(View v) {
            OnItemClickListener l = clickListener;
            if (l != null) {
                l.onItemClick(this, v);
            }
        }
    }

    @Override
    public String getAdapterName() {
        return LOG_TAG;
    }

    @Override
    public int getItemCount() {
        return UtilsCommon.isEmpty(layouts) ? 0 : layouts.size();
    }

    @Override
    public long getItemId(int position) {
        Settings.Doll.Layout layout = getItem(position);
        // Out-of-range positions give NO_ID; otherwise the layout id is widened to long.
        return layout == null ? RecyclerView.NO_ID : layout.id;
    }

    @Override
    public int getItemViewType(int position) {
        // There is one view type, and its value is the item layout resource id.
        return R.layout.doll_layout_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DollLayoutGroupAdapter.ItemHolder(inflater.inflate(R.layout.doll_layout_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder viewHolder = (ItemHolder) holder;
        // An out-of-range bind leaves the holder as it is.
        if (!isItemSelectable(position)) {
            return;
        }

        Settings.Doll.Layout layout = layouts.get(position);
        Utils.setGeneratedTransitionName(viewHolder.imageView, layout.id);

        boolean checked = (selectedId == layout.id);
        viewHolder.frame.setChecked(checked);

        boolean showPro = Utils.isFreeVersion(context) && layout.isPro == 1;
        viewHolder.proBadge.setVisibility(showPro ? View.VISIBLE : View.GONE);

        // Without a thumbnail URL the tile is square, has no spinner and starts no image request,
        // and clickListener is not assigned, so a new or recycled holder stays unclickable.
        if (layout.thumbnail == null || TextUtils.isEmpty(layout.thumbnail.url)) {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.frame.setRatio(1);
        } else {
            int progressVisibility = checked && showProgress ? View.VISIBLE : View.GONE;
            viewHolder.progressBar.setVisibility(progressVisibility);
            viewHolder.frame.setRatio(layout.thumbnail.getAspect());

            final String url = layout.thumbnail.url;
            Uri uri = Utils.parseUriOrNull(url);

            // The type is taken from the URL's extension, e.g. ".../a.gif" gives "gif" and takes
            // the GIF path, while anything else, including no extension, is loaded as a bitmap.
            String ext = MimeTypeMap.getFileExtensionFromUrl(url);
            if (!FileExtension.isGif(ext)) {
                // The bitmap request caches source data on disk, skips transformations, is sized
                // to thumbnailSize and falls back to the themed no-photo drawable on error.
                RequestBuilder requestBuilder = com.norvenia.stickers.utils.GlideUtils.createBitmapRequest(this.requestManager, uri);
                requestBuilder = (RequestBuilder) requestBuilder.format(UtilsCommon.getPlaceholder(context));
                requestBuilder = (RequestBuilder) requestBuilder.diskCacheStrategy(DiskCacheStrategy.DATA);
                requestBuilder = (RequestBuilder) requestBuilder.dontTransform();
                requestBuilder = (RequestBuilder) requestBuilder.override(thumbnailSize);
                requestBuilder = (RequestBuilder) requestBuilder.error(R.drawable.no_photo_themed);
                requestBuilder = requestBuilder.addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT);
                requestBuilder.into(viewHolder.imageView);
            } else {
                // The GIF request has no size override, but shares the disk cache mode, error
                // drawable and scale-type listener with the bitmap path.
                RequestBuilder gifBuilder = requestManager.as(GifDrawable.class)
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .error(R.drawable.no_photo_themed);
                gifBuilder = gifBuilder.addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT);
                gifBuilder.into(viewHolder.imageView);
            }

            // The listener is only attached after a thumbnail request has started.
            viewHolder.clickListener = itemClickListener;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ItemHolder viewHolder = (ItemHolder) holder;
        super.onViewRecycled(viewHolder);
        // Clearing the request before reuse stops a late thumbnail from landing in a view that now
        // shows another layout.
        requestManager.clear(viewHolder.imageView);
        viewHolder.clickListener = null;
    }

    /**
     * Content equality looks only at whether an item is selected: with old selection 5 and new
     * selection 7, only layouts 5 and 7 differ, so a change in thumbnail or pro flag alone is not
     * reported as changed content.
     */
    public static class DiffUtilCallback extends ListDiffUtil<Settings.Doll.Layout> {
        public final int oldSelectedId;
        public final int newSelectedId;

        public DiffUtilCallback(List<Settings.Doll.Layout> oldList, List<Settings.Doll.Layout> newList, int oldSelectedId, int newSelectedId) {
            super(oldList, newList);
            this.oldSelectedId = oldSelectedId;
            this.newSelectedId = newSelectedId;
        }

        @Override
        public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            Settings.Doll.Layout oldLayout = oldList.get(oldItemPosition);
            Settings.Doll.Layout newLayout = newList.get(newItemPosition);
            return (oldLayout.id == oldSelectedId) == (newLayout.id == newSelectedId);
        }
    }

}
