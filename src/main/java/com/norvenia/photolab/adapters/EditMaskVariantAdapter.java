/*
 * Shows a list of EditableMask entries as circular thumbnails of each mask's crop-and-rotate
 * input. Selection works by position: selectedId stores a position, setSelectedPosition refreshes
 * only the old and new positions, and the selected tile is drawn 1.15 times larger. The list is
 * held by reference, so the caller's changes show up here only after the caller notifies the
 * adapter. Clicks go to the CallbackDispatcher given at construction, through the holder's
 * listener field, which is set on bind and cleared on recycle.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.norvenia.photolab.fragments.CallbackDispatcher;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.EditableMask;
import com.norvenia.photolab.utils.glide.CircleTransform;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.ArrayList;
import java.util.List;

public class EditMaskVariantAdapter extends GroupAdapter {
    public static final String TAG = UtilsCommon.getTag("EditMaskVariantAdapter");

    public final OnItemClickListener clickListener;
    public final Context context;
    public final GlideUtils.OvalOutlineOnLoadSetter<Bitmap> outlineSetter = new GlideUtils.OvalOutlineOnLoadSetter<>();

    public final LayoutInflater inflater;

    public final List<EditableMask> masks;

    public long selectedId = -1;

    public final RequestManager requestManager;

    public EditMaskVariantAdapter(ActivityOrFragment activityOrFragment, ArrayList<EditableMask> masks, CallbackDispatcher clickListener) {
        super();
        this.requestManager = activityOrFragment.getRequestManager();
        this.context = activityOrFragment.requireContext();
        this.inflater = LayoutInflater.from(context);
        // The caller's list is kept as-is, not copied, so any change to it must be followed by a
        // notify call.
        this.masks = masks;
        this.clickListener = clickListener;
        setHasStableIds(true);
    }

    @Override
    public String getAdapterName() {
        return TAG;
    }

    @Override
    public Object getItem(int position) {
        return masks == null ? null : masks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they stay stable only while masks are not reordered.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_constructor_variant;
    }

    @Override
    public int getItemCount() {
        // An empty or null list gives 0 tiles.
        return UtilsCommon.isEmpty(masks) ? 0 : masks.size();
    }

    @Override
    public void setSelectedPosition(int position) {
        // For example, going from 0 to 2 refreshes items 0 and 2, and -1 only clears the previous
        // selection.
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
        // Cancels the Glide load and resets the selection scale, so a reused holder never starts
        // enlarged.
        this.requestManager.clear(holder1.image);
        holder1.image.setScaleX(1f);
        holder1.image.setScaleY(1f);
        holder1.clickListener = null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ConstructorVariantViewHolder vh = (ConstructorVariantViewHolder) holder;
        EditableMask m = masks == null ? null : masks.get(position);
        if (m == null) {
            return;
        }


        // Each mask's image comes from its own crop-and-rotate model, not from a shared input.
        CropNRotateModel mainInput = m.mCropNRotateModel;

        // Prefers the cached URI and falls back to the source URI when the cache is empty.
        Uri uri = UtilsCommon.isEmptyUri(mainInput.uriPair.cache) ? mainInput.uriPair.source.getUri() : mainInput.uriPair.cache;

        vh.image.setOutlineProvider(null);
        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) requestManager.asBitmap()
                .load(uri)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                .transform(new CircleTransform()))
                .placeholder(R.drawable.circle_placeholder))
                .addListener(outlineSetter)
                .into(vh.image);
        // Background and foreground are reset on every bind because masks have no error state,
        // unlike constructor variants.
        vh.image.setBackgroundResource(0);
        vh.image.setSupportForeground(ContextCompat.getDrawable(context, R.drawable.circle_selector));
        vh.image.clearAnimation();

        // The selected position is scaled to 1.15 times size, and every other position is reset to
        // 1.
        float scale = position == selectedId ? 1.15f : 1f;
        vh.image.setScaleX(scale);
        vh.image.setScaleY(scale);

        vh.clickListener = clickListener;
    }
}
