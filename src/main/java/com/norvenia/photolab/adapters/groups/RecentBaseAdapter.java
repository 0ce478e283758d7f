/*
 * Base adapter for a list of recently used photos that supports multi-selection and asynchronous
 * list updates. New lists go through AsyncDiffSetter, which asks createDiffCallback for a diff
 * against mData and later hands the result to applyDiffResult, where mData is replaced and changes
 * are dispatched. Each row loads its image with fallbacks between a cached file, the source URI
 * and a remote URI, and the load listener records URIs that failed, which makes those rows
 * unselectable until a later load of the same URI succeeds. Selection state is kept by
 * MultiChoiceController and can be restored from a saved Bundle.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.MultiChoiceController;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.viewholders.PhotoChooserViewHolder;
import com.norvenia.photolab.diffutil.AsyncDiffSetter;
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback;
import com.norvenia.photolab.diffutil.ListDiffUtil;
import com.norvenia.photolab.loaders.DataLoading;
import com.norvenia.photolab.models.RecentData;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public abstract class RecentBaseAdapter extends GroupAdapter implements DataLoading {

    public static final String TAG = UtilsCommon.getTag("RecentBaseAdapter");
    /**
     * Bundle key under which the list of selected positions is read back in the constructor.
     */
    public static final String MULTI_CHOICE_LIST_KEY = TAG.toLowerCase(Locale.US) + "_multi_choice_list";
    /**
     * URIs whose last image load failed; consulted by isItemSelectable and kept up to date by
     * mOnImageLoadListener.
     */
    public final HashSet<String> mImageUris = new HashSet<>();
    public final OnItemClickListener mItemClickListener;
    @NonNull
    public final MultiChoiceController<PhotoChooserViewHolder> mMultiChoiceController;
    public final Context mContext;
    public final Drawable mErrorDrawable;
    public final RequestManager mRequestManager;
    public final LayoutInflater mInflater;
    public final AsyncDiffSetter<List<RecentData>> mDiffSetter;
    public final GroupAdapterListUpdateCallback mListUpdateCallback;
    public List<RecentData> mData;
    public RecyclerView mRecyclerView;
    /**
     * Run after every applyDiffResult and never cleared here, so it repeats on each later update
     * until the owner sets it back to null.
     */
    public Runnable mPendingUpdate;
    public final GlideUtils.OnRecyclerItemImageLoadListener mOnImageLoadListener = new GlideUtils.OnRecyclerItemImageLoadListener() {

        @Override
        public final void onLoadSuccess(Uri uri) {
            if (!UtilsCommon.isEmptyUri(uri)) {
                String url = uri.toString();
                mImageUris.remove(url);
            }
        }

        @Override
        public final void onLoadFailed(Uri uri) {
            // Failures reported after the context has died are not recorded, so a torn-down screen
            // does not mark images as broken.
            if (!UtilsCommon.isContextDead(mContext) && !UtilsCommon.isEmptyUri(uri)) {
                String url = uri.toString();
                mImageUris.add(url);
            }
        }

    };

    public RecentBaseAdapter(ActivityOrFragment context, Bundle savedState, final OnItemClickListener clickListener, final MultiChoiceController.OnMultiChoiceListener multiChoiceListener) {
        mContext = context.requireContext();
        mInflater = LayoutInflater.from(mContext);
        mErrorDrawable = ContextCompat.getDrawable(mContext, R.drawable.image_error_placeholder);
        mItemClickListener = clickListener;
        ArrayList<Integer> sourceList = null;
        if (savedState != null) {
            ArrayList<Integer> tempSourceList = savedState.getIntegerArrayList(MULTI_CHOICE_LIST_KEY);
            // An empty saved list is treated like no saved state, so the controller starts with
            // nothing selected.
            if (tempSourceList != null && tempSourceList.size() > 0) {
                sourceList = tempSourceList;
            }
        }
        mMultiChoiceController = new MultiChoiceController<>(this, multiChoiceListener, sourceList);
        mRequestManager = context.getRequestManager();

        // The diff setter is tied to the view lifecycle owner rather than the activity or fragment
        // itself.
        LifecycleOwner lifecycleOwner = context.getViewLifecycleOwner();
        mDiffSetter = new AsyncDiffSetter<List<RecentData>>(lifecycleOwner, this);
        mListUpdateCallback = new GroupAdapterListUpdateCallback(this);
    }

    @Override
    public final boolean canLoadMore() {
        // True as soon as any list has been applied, even an empty one; before the first update
        // mData is null.
        return mData != null;
    }

    @Override
    public String getAdapterName() {
        return TAG;
    }

    @Override
    public final boolean isItemSelectable(int position) {
        // The range check keeps mData.get safe, since a non-zero count implies mData is set; rows
        // whose source URI failed to load cannot be selected.
        return position >= 0 && position < getItemCount()
                && !mImageUris.contains(mData.get(position).sourceUri);
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    @Override
    public final int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public final long getItemId(int position) {
        // Rows without a source URI all share the id -1, while rows with equal source URIs get
        // equal ids, so the id follows the photo rather than its position.
        long itemId = -1;
        final RecentData item = getItem(position);
        if (item != null && !TextUtils.isEmpty(item.sourceUri)) {
            String sourceUri = item.sourceUri;
            // 64-bit polynomial hash of the source uri
            itemId = 1125899906842597L;
            for (int i = 0; i < sourceUri.length(); i++) {
                // Arithmetic silently wraps on overflow; for the one-character URI "a" the result
                // is 31 times the seed plus 97.
                itemId = 31 * itemId + sourceUri.charAt(i);
            }
        }
        return itemId;
    }

    @Override
    public final RecentData getItem(int position) {
        if (position < 0 || position >= getItemCount()) {
            return null;
        }
        return mData.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.photo_chooser_image_item;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoChooserViewHolder(parent, mInflater, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
        onBindViewHolder((PhotoChooserViewHolder) holder0, position);
    }

    public void onBindViewHolder(PhotoChooserViewHolder holder, int position) {
        // Resets visibility and pressed state that a previous use of this recycled view may have
        // left behind.
        if (holder.itemView.getVisibility() != View.VISIBLE) {
            holder.itemView.setVisibility(View.VISIBLE);
        }

        if (holder.itemView.isPressed()) {
            holder.itemView.setPressed(false);
        }

        RecentData data = getItem(position);
        Uri file = Utils.parseUriOrNull(data.cacheFile);
        Uri uri = Utils.parseUriOrNull(data.remoteUri);
        Uri content = Uri.parse(data.sourceUri);

        GlideUtils.loadImageWithFallbacks(mRequestManager, file, content, uri, holder.icon, mErrorDrawable, mOnImageLoadListener, content, null);
        // Needs mRecyclerView, which is null while the adapter is detached.
        mMultiChoiceController.bindHolder(mRecyclerView, holder, position, false);
        holder.clickListener = mItemClickListener;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder0) {
        onViewRecycled((PhotoChooserViewHolder) holder0);
    }

    public void onViewRecycled(PhotoChooserViewHolder holder) {
        super.onViewRecycled(holder);
        mRequestManager.clear(holder.icon);
        // Clears the Glide request first so a late image cannot appear in a row bound to another
        // photo, then removes selection state and the listener.
        mMultiChoiceController.resetHolder(holder);
        holder.clickListener = null;
    }

    @Override
    public final DiffUtil.Callback createDiffCallback(Object objNewItems) {
        List<RecentData> newItems = (List<RecentData>) objNewItems;
        return new ListDiffUtil<>(mData, newItems);
    }

    @Override
    public final void applyDiffResult(Object objNewItems, DiffUtil.DiffResult result) {
        List<RecentData> newItems = (List<RecentData>) objNewItems;
        int oldItemCount = getItemCount();
        // mData is replaced before updates are dispatched so that counts read during the
        // notifications already match the new list.
        mData = newItems;
        if (result != null) {
            result.dispatchUpdatesTo(mListUpdateCallback);
        } else {
            // Without a diff, the old count is passed so the whole range can be refreshed against
            // the new size.
            refreshFromCount(oldItemCount);
        }
        if (mPendingUpdate != null) {
            mPendingUpdate.run();
        }
    }
}
