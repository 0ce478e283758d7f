/*
 * Shows a list of photo URIs as circular thumbnails in a group adapter, one
 * item_constructor_variant row each. Each bind loads its URI through Glide as a circle-cropped
 * bitmap, showing a placeholder until the bitmap loads, and hands the row the shared click
 * listener. Recycling cancels the load and drops the listener. Items cannot be selected, and each
 * item's id is its position.
 */
package com.norvenia.photolab.adapters;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.adapters.viewholders.ConstructorVariantViewHolder;
import com.norvenia.photolab.controls.ForegroundImageView;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.CircleTransform;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;

public class ConstructorExtraPhotosAdapter extends GroupAdapter {

    public static final String TAG = UtilsCommon.getTag("ConstructorExtraPhotosAdapter");

    public final LayoutInflater inflater;
    /**
     * One listener instance is added to every image load.
     */
    public final GlideUtils.OvalOutlineOnLoadSetter<Bitmap> ovalOutlineSetter;
    public final RequestManager requestManager;

    public final OnItemClickListener listener;
    public ArrayList<Uri> uris;

    public ConstructorExtraPhotosAdapter(
            ActivityOrFragment aof,
            ArrayList<Uri> uris,
            OnItemClickListener listener
    ) {
        ovalOutlineSetter = new GlideUtils.OvalOutlineOnLoadSetter<>();
        requestManager = aof.getRequestManager();
        inflater = LayoutInflater.from(aof.requireContext());
        // Copied, so later changes to the caller's list do not change what is shown.
        this.uris = new ArrayList<>(uris);
        this.listener = listener;
        // Ids equal positions, so they stay tied to an item only while the list keeps its order.
        setHasStableIds(true);
    }

    @Override
    public final Object getItem(int position) {
        return Utils.isValidIndex(position, uris) ? uris.get(position) : null;
    }

    @Override
    public final int getItemCount() {
        return UtilsCommon.isEmpty(uris) ? 0 : uris.size();
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.item_constructor_variant;
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final boolean isItemSelectable(int position) {
        return false;
    }

    @Override
    public final void onBindViewHolder(
            RecyclerView.ViewHolder viewHolder,
            int position
    ) {
        ConstructorVariantViewHolder holder = (ConstructorVariantViewHolder) viewHolder;
        Uri uri = Utils.isValidIndex(position, uris) ? uris.get(position) : null;
        // Positions outside the list bind nothing and leave the holder untouched.
        if (uri == null) {
            return;
        }

        // Drop any outline provider left from a previous bind before loading the new image.
        ForegroundImageView image = holder.image;
        image.setOutlineProvider(null);

        // The RESOURCE strategy caches the decoded, circle-transformed result on disk, so
        // reloading the same URI skips decoding and cropping. The placeholder shows until the
        // bitmap arrives, and ovalOutlineSetter is added as a listener on the load.
        requestManager.asBitmap()
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .transform(new CircleTransform())
                .placeholder(R.drawable.circle_placeholder)
                .addListener(ovalOutlineSetter)
                .into(image);

        // Set on every bind and cleared again in onViewRecycled.
        holder.clickListener = listener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
    ) {
        return new ConstructorVariantViewHolder(inflater, parent);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        ConstructorVariantViewHolder holder = (ConstructorVariantViewHolder) viewHolder;
        super.onViewRecycled(holder);
        // Cancels any pending load into the image and clears it, so a reused holder never gets the
        // previous photo.
        requestManager.clear(holder.image);
        holder.clickListener = null;
    }
}
