/*
 * Shows a list of TemplateModel items as thumbnail tiles in a RecyclerView group and loads each
 * thumbnail with Glide, as a GIF or as a resized bitmap. A new list is compared with the current
 * `templates` in createDiffCallback, and applyDiffResult then swaps the list in, sends the changes
 * to `listUpdateCallback` and runs `onUpdated`. Binding fills badges, the tile ratio and the
 * image, and hands the adapter's long-click listener to the holder; recycling cancels the Glide
 * request and drops that listener. Each ItemHolder turns raw touches into tap, long-press and
 * release calls on that listener, and its setChecked shows or hides extra views using the
 * adapter's `showProBadge` and `multiTemplateIds`.
 */
package com.norvenia.photolab.adapters.groups;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.SelectableAdapter;
import com.norvenia.photolab.controls.ProportionalFrameLayout;
import com.norvenia.photolab.controls.statedview.StatedTextView;
import com.norvenia.photolab.diffutil.AsyncDiffSetter;
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback;
import com.norvenia.photolab.diffutil.ListDiffUtil;
import com.norvenia.photolab.fragments.PostprocessingListFragment;
import com.norvenia.photolab.loaders.DataLoading;
import com.norvenia.photolab.models.TemplateModel;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.gif.GifDrawable;
import com.norvenia.stickers.utils.FileExtension;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;
import java.util.Set;

public class PostprocessingEffectGroup extends GroupAdapter implements DataLoading {
    public static final String TAG = UtilsCommon.getTag("PostprocessingEffectGroup");

    public final Context context;
    public final LayoutInflater inflater;
    public final RequestManager requestManager;
    public final int sideSize;
    /**
     * Bound to the view lifecycle owner of the host screen and to this adapter, which supplies the
     * diff callback and applies the result.
     */
    public final AsyncDiffSetter<List<TemplateModel>> diffSetter;
    /**
     * Receives the change events from a computed diff in applyDiffResult.
     */
    public final GroupAdapterListUpdateCallback listUpdateCallback;
    /**
     * Read only in ItemHolder.setChecked: the progress bar shows when this is true, the tile is
     * checked and the user has not paid.
     */
    public boolean showProBadge;
    /**
     * Null means no list has arrived yet, which makes canLoadMore false; an empty list still
     * counts as loaded.
     */
    public List<TemplateModel> templates;
    /**
     * Run at the end of every applyDiffResult, after the list and the change events are in place.
     */
    public Runnable onUpdated;
    /**
     * Legacy ids compared in setChecked to decide whether a tile shows `icon2` or the edit button.
     */
    public final Set<String> multiTemplateIds;
    @Nullable
    public final OnItemLongClickListener longClickListener;
    @Nullable
    public OnBindedCallback bindedCallback;

    public PostprocessingEffectGroup(@NonNull ActivityOrFragment activity, @NonNull Set<String> multiTemplateIds, @Nullable OnItemLongClickListener longClickListener) {
        context = activity.requireContext();
        inflater = LayoutInflater.from(context);
        requestManager = activity.getRequestManager();
        // Pixel size passed to Glide's override() for bitmap thumbnails, so decoded images are
        // scaled to this size rather than the full source.
        sideSize = context.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);
        this.multiTemplateIds = multiTemplateIds;
        this.longClickListener = longClickListener;
        diffSetter = new AsyncDiffSetter<>(activity.getViewLifecycleOwner(), this);
        listUpdateCallback = new GroupAdapterListUpdateCallback(this);
        // Stable ids are on because getItemId derives each id from the template's legacyId, so a
        // tile keeps its id when the list is replaced.
        selectable = true;
        setHasStableIds(true);
    }

    @Override
    public final boolean canLoadMore() {
        // True once any list, even an empty one, has been set.
        return templates != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final DiffUtil.Callback createDiffCallback(Object newData) {
        // The current list is the old side of the diff and the cast incoming data is the new side.
        return new ListDiffUtil<>(this.templates, (List<TemplateModel>) newData);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void applyDiffResult(Object newData, DiffUtil.DiffResult result) {
        // The count is taken before `templates` is replaced, because getItemCount reads the field
        // and would give the new size afterwards; the fallback refresh needs the old one.
        int oldItemCount = getItemCount();
        this.templates = (List<TemplateModel>) newData;
        // With no diff result, the whole range is refreshed from the old count instead of sending
        // fine-grained changes.
        if (result != null) {
            result.dispatchUpdatesTo(listUpdateCallback);
        } else {
            refreshFromCount(oldItemCount);
        }

        // Read once into a local so the callback run is the one checked for null.
        final Runnable onUpdated = this.onUpdated;
        if (onUpdated != null) {
            onUpdated.run();
        }
    }

    @Override
    public Object getItem(int position) {
        return getTemplate(position);
    }

    @Override
    public int getItemCount() {
        // A null or empty list both give zero items.
        return UtilsCommon.isEmpty(templates) ? 0 : templates.size();
    }

    @Override
    public final long getItemId(int position) {
        final TemplateModel template = getTemplate(position);
        // Ids follow legacyId's hashCode, so the same template keeps the same id across list
        // swaps; positions out of range give NO_ID.
        return template == null ? RecyclerView.NO_ID : template.legacyId.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        // Every tile uses the same layout, whose resource id doubles as the single view type.
        return R.layout.postprocessing_effect_item;
    }

    @Override
    public String getAdapterName() {
        return TAG;
    }

    @Override
    public boolean isItemSelectable(int position) {
        // Valid positions are 0 to size minus one, for example 0 to 4 for five templates; any
        // position is invalid while the list is null or empty.
        return position >= 0 && position < getItemCount();
    }

    /**
     * Linear scan returning the index of the first template whose legacyId matches, or -1 when no
     * list is set or nothing matches; TextUtils.equals treats two nulls as equal.
     */
    public final int findPositionByLegacyId(String legacyId) {
        final List<TemplateModel> templates = this.templates;
        if (templates == null) {
            return -1;
        }
        int position = 0;
        for (TemplateModel template : templates) {
            if (TextUtils.equals(template.legacyId, legacyId)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    public void onBindViewHolder(ItemHolder holder, int position) {
        // Out-of-range positions bind nothing, so `templates` is non-null and the index is valid
        // past this point.
        if (!isItemSelectable(position)) {
            return;
        }

        final TemplateModel templateModel = templates.get(position);
        holder.template = templateModel;
        final long templateId = templateModel.id;
        final ImageView previewImage = holder.icon;

        Utils.setGeneratedTransitionName(previewImage, templateId);

        // When a bind callback is set, each bound template's legacyId is reported to the
        // fragment's collector along with the selected tab position, or -1 when the fragment has
        // no tab group.
        final OnBindedCallback bindedCallback = this.bindedCallback;
        if (bindedCallback != null) {
            final String legacyId = templateModel.legacyId;
            // the callback is always the owning list fragment
            final PostprocessingListFragment fragment = (PostprocessingListFragment) bindedCallback;
            // A dead fragment is skipped so the collector is not used after the fragment is gone.
            if (!UtilsCommon.isFragmentDead(fragment)) {
                final SelectableAdapter tabsAdapter = fragment.tabGroup;
                final Integer selectedTab = tabsAdapter != null ? tabsAdapter.selectedPosition : -1;
                fragment.collector.collect(selectedTab, legacyId);
            }
        }

        // True only when the app runs as the free version and this template is marked pro.
        final boolean isFreeVersion = Utils.isFreeVersion(context) && templateModel.isPro;

        // The badge shows for new templates or for pro ones in the free version; "new" wins the
        // text and colour. Example: a new pro template in the free app shows a "new" badge plus
        // the subtitle, while a pro one that is not new shows only "pro".
        final boolean showContainer = isFreeVersion || templateModel.isNew;
        holder.titleText.setVisibility(showContainer ? View.VISIBLE : View.GONE);
        holder.subtitleText.setVisibility(templateModel.isNew && isFreeVersion ? View.VISIBLE : View.GONE);
        if (showContainer) {
            holder.titleText.setText(templateModel.isNew ? R.string.badge_new : R.string.badge_pro);
            holder.titleText.setBackgroundColor(context.getResources().getColor(templateModel.isNew ? R.color.postprocessing_new_color : R.color.postprocessing_pro_color, context.getTheme()));
        }

        Utils.bindDetectionIcons(holder.itemView, templateModel,true);

        final String url = templateModel.getThumbnailUrl(context);

        final Uri uri = Utils.parseUriOrNull(url);
        final boolean isGif = FileExtension.isGif(MimeTypeMap.getFileExtensionFromUrl(url));

        // The container takes the thumbnail's aspect ratio so the tile height matches the image
        // before it loads.
        holder.container.setRatio( templateModel.getThumbnailAspect(url));

        // GIFs are picked by the URL's file extension and loaded as animated drawables without a
        // size override; other images decode as bitmaps at `sideSize` with no transformation. Both
        // paths cache the source data on disk.
        if (isGif) {
            requestManager
                    .as(GifDrawable.class)
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .error(R.drawable.no_photo_themed)
                    .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                    .into(previewImage);
        } else {
            requestManager
                    .asBitmap()
                    .load(uri)
                    .format(UtilsCommon.getPlaceholder(context))
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontTransform()
                    .override(sideSize)
                    .error(R.drawable.no_photo_themed)
                    .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                    .into(previewImage);
        }

        // The listener is handed over at bind time and cleared again in onViewRecycled, so only
        // bound tiles react to touch.
        holder.longClickListener = longClickListener;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates every holder through createItemHolder.
        onBindViewHolder((ItemHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((ItemHolder) holder);
    }

    public ItemHolder createItemHolder(ViewGroup parent) {
        return new ItemHolder(inflater, R.layout.postprocessing_effect_item, parent);
    }

    public void onViewRecycled(ItemHolder holder) {
        super.onViewRecycled(holder);

        // Cancels any pending Glide load so a reused view does not receive the image meant for an
        // earlier template.
        requestManager.clear(holder.icon);

        holder.longClickListener = null;
    }

    @Nullable
    public TemplateModel getTemplate(int position) {
        // Returns null for positions out of range instead of throwing.
        return isItemSelectable(position) && templates != null ? templates.get(position) : null;
    }

    /**
     * Kept as an inner class because setChecked reads the adapter's `showProBadge`, `context` and
     * `multiTemplateIds`.
     */
    public class ItemHolder extends RecyclerView.ViewHolder implements RecycledView, GroupRecyclerViewAdapter.CheckedItemHolder {
        public final ProportionalFrameLayout container;
        public final ImageView icon;
        public final StatedTextView titleText;
        public final StatedTextView subtitleText;
        public final View neuroProBadge;
        public final ProgressBar progress;
        public TemplateModel template;
        public final View icon2;
        public final View editButton;
        @Nullable
        public OnItemLongClickListener longClickListener;

        public ItemHolder(LayoutInflater inflater, int layoutId, ViewGroup parent) {
            super(inflater.inflate(layoutId, parent, false));

            final Context context = this.itemView.getContext();
            // The layout's root must be a ProportionalFrameLayout, since it is cast here and its
            // ratio is set on every bind.
            container = (ProportionalFrameLayout) itemView;
            icon = itemView.findViewById(android.R.id.icon);
            titleText = itemView.findViewById(android.R.id.text1);
            subtitleText = itemView.findViewById(android.R.id.text2);
            neuroProBadge = itemView.findViewById(R.id.neuro_pro);
            progress = itemView.findViewById(android.R.id.progress);
            CompatibilityHelper.tintProgressBar(progress);
            icon2 = itemView.findViewById(android.R.id.icon2);
            editButton = itemView.findViewById(android.R.id.edit);

            itemView.setOnTouchListener(new View.OnTouchListener() {
                // Set when the listener accepted a long press, so that the release that ends it
                // can be reported.
                private boolean longPressing = false;

                private final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(MotionEvent e) {
                        final OnItemLongClickListener listener = longClickListener;
                        if (listener != null) {
                            // The listener's return value decides whether this press is tracked
                            // until release.
                            longPressing = listener.onItemLongPress(ItemHolder.this, itemView);
                        }
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        // A tap goes to the listener's onItemClick; returning true tells the
                        // detector the tap was used.
                        final OnItemLongClickListener listener = longClickListener;
                        if (listener != null) {
                            listener.onItemClick(ItemHolder.this, itemView);
                        }
                        return true;
                    }
                });

                @SuppressLint("ClickableViewAccessibility")
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Without a listener the event is not consumed, so the view falls back to its
                    // default touch handling.
                    final OnItemLongClickListener listener = longClickListener;
                    if (listener == null) {
                        return false;
                    }
                    if (longPressing) {
                        final int action = event.getAction();
                        // Up, cancel and outside all end a tracked long press, so the listener
                        // hears about the release even when the gesture is aborted.
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                            if (listener != null) {
                                listener.onTouchReleased(itemView);
                            }
                            longPressing = false;
                        }
                    }
                    // Every event still goes to the detector, and returning true consumes it so
                    // the detector sees the whole gesture.
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        }

        @Override
        public final void recycle() {
            // Drops the listener so a recycled holder does not hold on to it.
            longClickListener = null;
        }

        @Override
        public final void setChecked(boolean checked) {
            container.setChecked(checked);
            titleText.setChecked(checked);

            // The visibility is only written when it changes.
            final int visibility = (checked && showProBadge && Utils.isNotPaidUser(context)) ? View.VISIBLE : View.GONE;
            if (visibility != progress.getVisibility()) {
                progress.setVisibility(visibility);
            }

            // `icon2` marks unchecked tiles whose legacyId is in `multiTemplateIds`; once checked,
            // the edit button takes over, but only for multi-templates in that set. Example: a
            // multi-template in the set shows `icon2` while unchecked and the edit button when
            // checked.
            boolean showIcon2 = !checked && template != null && multiTemplateIds.contains(template.legacyId);
            icon2.setVisibility(showIcon2 ? View.VISIBLE : View.GONE);

            boolean showEditButton = checked && template != null && template.isMultiTemplate() && multiTemplateIds.contains(template.legacyId);
            editButton.setVisibility(showEditButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Empty interface; the bind code casts any implementation to PostprocessingListFragment, so
     * other implementations would fail at runtime.
     */
    public interface OnBindedCallback {
    }

    /**
     * Adds long-press and release calls to the plain click listener used by ItemHolder's touch
     * handling.
     */
    public interface OnItemLongClickListener extends OnItemClickListener {
        boolean onItemLongPress(ItemHolder item, View view);

        void onTouchReleased(View view);
    }
}
