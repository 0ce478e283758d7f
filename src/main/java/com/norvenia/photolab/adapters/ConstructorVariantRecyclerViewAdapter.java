/*
 * Shows a list of ConstructorModel variants as circular thumbnails of each model's original input,
 * for a GroupAdapter-based strip. The item at selectedId, which holds a position, is drawn
 * enlarged. setSelectedPosition refreshes only the old and new positions. Models with an error are
 * drawn half-transparent with an error foreground. The whole list is hidden while the first
 * model's original is empty.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.viewholders.ConstructorVariantViewHolder;
import com.norvenia.photolab.models.ConstructorModel;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.utils.glide.CircleTransform;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class ConstructorVariantRecyclerViewAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag("ConstructorVariantRecyclerViewAdapter");

    public final OnItemClickListener clickListener;
    public final Context context;
    public final GlideUtils.OvalOutlineOnLoadSetter<Bitmap> outlineSetter = new GlideUtils.OvalOutlineOnLoadSetter<>();

    public final LayoutInflater inflater;

    /**
     * A new ArrayList built from the constructor argument, so later adds or removes on the
     * caller's list do not change this adapter.
     */
    public ArrayList<ConstructorModel> items;

    /**
     * Holds a position rather than an item id, which works because getItemId returns the position.
     */
    public long selectedId = -1;

    public final RequestManager requestManager;
    public final Drawable errorDrawable;

    public ConstructorVariantRecyclerViewAdapter(ActivityOrFragment activityOrFragment, ArrayList<ConstructorModel> steps, OnItemClickListener clickListener) {
        super();
        this.requestManager = activityOrFragment.getRequestManager();
        this.context = activityOrFragment.requireContext();
        this.errorDrawable = ContextCompat.getDrawable(context, R.drawable.ic_error_red_small);

        this.inflater = LayoutInflater.from(context);
        this.items = new ArrayList<>(steps);
        this.clickListener = clickListener;
        setHasStableIds(true);
    }

    @Override
    public String getAdapterName() {
        return TAG;
    }

    @Override
    public Object getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they stay stable only while the list order does not change.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_constructor_variant;
    }

    @Override
    public int getItemCount() {
        // The first model gates the whole list. For example, 3 items whose first original is empty
        // give a count of 0.
        return UtilsCommon.isEmpty(items) || items.get(0).isOriginalEmpty() ? 0 : items.size();
    }

    @Override
    public void setSelectedPosition(int position) {
        // Only the previous and new positions are refreshed. For example, moving from 1 to 3
        // refreshes items 1 and 3, and -1 just clears the old one.
        if (selectedId == position)
            return;

        int last = (int) selectedId;
        selectedId = position;
        if(last >= 0) {
            refreshItem(last);
        }
        if(position >= 0) {
            refreshItem(position);
        }
    }

    @Override
    public boolean isItemSelectable(int position) {
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ConstructorVariantViewHolder(inflater, parent);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ConstructorVariantViewHolder holder1 = (ConstructorVariantViewHolder) holder;
        super.onViewRecycled(holder);
        // Cancels the pending load and resets the selection scale, so a reused holder never starts
        // enlarged.
        this.requestManager.clear(holder1.image);
        holder1.image.setScaleX(1f);
        holder1.image.setScaleY(1f);
        holder1.clickListener = null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ConstructorVariantViewHolder vh = (ConstructorVariantViewHolder) holder;
        ConstructorModel m = items == null ? null : items.get(position);
        if (m == null || m.isOriginalEmpty()) {
            return;
        }

        boolean error = m.hasError();
        CropNRotateModel mainInput = m.getOriginalModel();

        // Prefers the cached URI and falls back to the source URI when the cache is empty.
        Uri uri = UtilsCommon.isEmptyUri(mainInput.uriPair.cache) ? mainInput.uriPair.source.getUri() : mainInput.uriPair.cache;

        // Removes any outline left from a previous bind. The request then attaches outlineSetter
        // as its listener.
        vh.image.setOutlineProvider(null);
        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) requestManager.asBitmap()
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .transform(new CircleTransform()))
                .placeholder(R.drawable.circle_placeholder))
                .addListener(outlineSetter)
                .into(vh.image);
        // An error model gets alpha 127 of 255, a light circle background and the error
        // foreground. Any other model gets the circle selector foreground, created anew on each
        // bind.
        vh.image.setImageAlpha(error ? 127 : 255);
        vh.image.setBackgroundResource(error ? R.drawable.light_circle : 0);
        vh.image.setSupportForeground(error ? errorDrawable : ContextCompat.getDrawable(context, R.drawable.circle_selector));
        vh.image.clearAnimation();

        // The selected position is drawn at 1.15 times size. clearAnimation first stops any
        // running animation from overriding these values.
        float scale = position == selectedId ? 1.15f : 1f;
        vh.image.setScaleX(scale);
        vh.image.setScaleY(scale);

        vh.clickListener = clickListener;
    }
}
