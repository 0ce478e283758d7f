/*
 * Shows device images in the photo chooser as a grid of thumbnails; each item is an image id
 * appended to the images content URI. New id arrays arrive through the DataLoading contract, and
 * applyDiffResult swaps them in, dispatches or refreshes, then runs pendingCallback. Binding
 * shares state across calls. The priority randomizer's streak and last slot decide whether a load
 * runs at NORMAL or LOW priority. The failedIds list, filled and emptied by Glide listeners, makes
 * images whose last load failed unselectable.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.viewholders.PhotoChooserViewHolder;
import com.norvenia.photolab.diffutil.AsyncDiffSetter;
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback;
import com.norvenia.photolab.diffutil.LongDiffUtil;
import com.norvenia.photolab.loaders.DataLoading;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class PhotoChooserImageAdapter extends GroupAdapter
        implements DataLoading<long[]> {

    public static final String TAG = UtilsCommon.makeLogTag("PhotoChooserImageAdapter");

    public final LayoutInflater inflater;
    public final RequestManager glide;

    /**
     * Keeps the low-priority streak and the last normal slot between binds, so the priority of one
     * load depends on the loads bound before it.
     */
    public final GlideUtils.PriorityRandomizer priorityRandomizer;

    public long[] ids;
    /**
     * Ids whose last load failed. An id is added at most once and removed when a later load for it
     * succeeds.
     */
    public final ArrayList<Long> failedIds = new ArrayList<>();
    /**
     * Optional tooltip texts indexed by position; a position the array does not cover gets no
     * tooltip.
     */
    public String[] tooltips;
    public final OnItemClickListener clickListener;
    public final AsyncDiffSetter<long[]> diffSetter;
    public final GroupAdapterListUpdateCallback updateCallback;

    public Runnable pendingCallback;

    public PhotoChooserImageAdapter(ActivityOrFragment context, int priorityCount, OnItemClickListener clickListener) {
        inflater = LayoutInflater.from(context.requireContext());
        glide = context.getRequestManager();
        this.clickListener = clickListener;
        priorityRandomizer = new GlideUtils.PriorityRandomizer(priorityCount);
        diffSetter = new AsyncDiffSetter<>(context.getViewLifecycleOwner(), this);
        updateCallback = new GroupAdapterListUpdateCallback(this);
        // Item ids are the image ids themselves, returned by getItemId.
        setHasStableIds(true);
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.photo_chooser_image_item;
    }

    @Override
    public final int getItemCount() {
        return ids == null ? 0 : ids.length;
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final boolean isItemSelectable(int position) {
        Long id = getItem(position);
        // An item is selectable only if it exists and its last load did not fail, so a broken
        // thumbnail cannot be picked until it loads.
        return id != null && !failedIds.contains(id);
    }

    @Override
    public final boolean canLoadMore() {
        // False only until the first array is applied; an empty array still counts as loaded.
        return ids != null;
    }

    @Override
    public final DiffUtil.Callback createDiffCallback(long[] newData) {
        return new LongDiffUtil(ids, newData);
    }

    @Override
    public final void applyDiffResult(long[] newData, DiffUtil.DiffResult result) {
        // Read before the swap so that an update without a diff can refresh from the old count.
        int prevCount = getItemCount();
        ids = newData;
        if(result != null) {
            result.dispatchUpdatesTo(updateCallback);
        } else {
            refreshFromCount(prevCount);
        }

        // Runs after every applied update; the field is not cleared afterwards.
        Runnable pendingCallback = this.pendingCallback;
        if (pendingCallback != null) {
            pendingCallback.run();
        }
    }

    @Override
    public final long getItemId(int position) {
        return getItem(position);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoChooserViewHolder pHolder = ((PhotoChooserViewHolder) holder);
        final Long item = getItem(position);
        Uri uri = getItemUri(item);

        // Most images load with LOW priority; a random slot may get NORMAL,
        // and NORMAL is forced after too many LOW ones in a row
        GlideUtils.PriorityRandomizer randomizer = this.priorityRandomizer;
        int period = randomizer.period;
        // Example with a period of 4: position 9 falls in slot 1. If slot 1 was not the last
        // NORMAL slot and the draw hits 0 (one chance in 4), the load is NORMAL once at least 2
        // LOW loads came before it. Otherwise it turns NORMAL only after more than 6 LOW loads in
        // a row. The period must be nonzero, because both nextInt and % fail on zero.
        int slot = position % period;
        boolean normalPriority;
        if (randomizer.lastNormalSlot != slot && randomizer.random.nextInt(period) % period == 0) {
            normalPriority = randomizer.lowStreak > 1;
        } else {
            normalPriority = randomizer.lowStreak > period + 2;
        }
        // A NORMAL load resets the streak and records its slot, which makes the random branch skip
        // that slot on the next bind.
        randomizer.lowStreak = normalPriority ? 0 : randomizer.lowStreak + 1;
        if (normalPriority) {
            randomizer.lastNormalSlot = slot;
        }

        glide.asBitmap()
                .load(uri)
                .dontAnimate()
                .priority(normalPriority ? Priority.NORMAL : Priority.LOW)
                .diskCacheStrategy(getDiskCacheStrategy())
                .error(R.drawable.image_error_placeholder)
                .centerCrop()
                .placeholder(R.color.semitrans_gray_background)
                .addListener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        // The listener captures this item's id, so the result updates failedIds
                        // for that image even if the holder has since moved to another position.
                        // Returning false lets Glide still show the error drawable or the loaded
                        // bitmap.
                        if (!failedIds.contains(item)) {
                            failedIds.add(item);
                        }
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        failedIds.remove(item);
                        return false;
                    }
                })
                .into(pHolder.icon);

        // Passes null when the position fails Utils.isValidArrayIndex against tooltips, which
        // removes any tooltip left on the reused view.
        TooltipCompat.setTooltipText(pHolder.itemView, Utils.isValidArrayIndex(position, tooltips) ? tooltips[position] : null);
        pHolder.clickListener = this.clickListener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoChooserViewHolder(inflater, parent);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        PhotoChooserViewHolder pHolder = ((PhotoChooserViewHolder) holder);
        super.onViewRecycled(pHolder);
        // Cancels the pending thumbnail load so it cannot land in a holder reused for another
        // image.
        glide.clear(pHolder.icon);
        pHolder.clickListener = null;
    }

    /**
     * Overridable hook; in this class thumbnails are never cached on disk.
     */
    public DiskCacheStrategy getDiskCacheStrategy() {
        return DiskCacheStrategy.NONE;
    }

    public Uri getItemUri(Long id) {
        // Appends the id as the last path segment, so id 42 gives the images content URI followed
        // by "/42". A null id gives a null URI.
        return id == null ? null : ContentUris.withAppendedId(UtilsCommon.getImagesContentUri(), id);
    }

    @Override
    public final Long getItem(int position) {
        // Boxes the id at a valid position and returns null otherwise.
        return position >= 0 && position < getItemCount() ? Long.valueOf(ids[position]) : null;
    }
}
