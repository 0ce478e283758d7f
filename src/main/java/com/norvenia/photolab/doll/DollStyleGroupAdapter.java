/*
 * Binds the doll style list into a RecyclerView. Each DollStyleResources becomes a round preview
 * icon loaded with Glide. The item shows a pro badge in the free version, and the selected style
 * gets a highlighted background, a full-size icon and a +N count of its other variants. The owner
 * sets styles and selectedStyleId, and both are read at bind time. DiffUtilCallback compares an
 * old and a new list together with their selected ids. Clicks go from each ItemHolder to the
 * shared item listener, which is attached on bind and dropped on recycle.
 */
package com.norvenia.photolab.doll;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.informe.barbify.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.diffutil.GroupAdapterListUpdateCallback;
import com.norvenia.photolab.events.ProcessingResultEvent;
import com.norvenia.photolab.models.config.Settings;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.glide.CircleTransform;
import com.norvenia.photolab.utils.glide.GlideUtils;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

import unnamed.MultiCallback2;

public class DollStyleGroupAdapter extends GroupAdapter {

    public static final String TAG = UtilsCommon.getLogTag("DollStyleGroupAdapter");

    public final Context context;
    /**
     * May be null, which counts as zero items.
     */
    public List<DollStyleResources> styles;
    public final RequestManager glide;
    public final LayoutInflater inflater;
    public final OnItemClickListener itemClickListener;
    public final GroupAdapterListUpdateCallback listUpdateCallback;
    /**
     * -1 stands for no selection, as long as no style uses id -1.
     */
    public int selectedStyleId = -1;
    public final int imageSize;

    public DollStyleGroupAdapter(@NonNull DollActivity activity,
                                 @NonNull MultiCallback2 multiCallback) {
        context = activity;
        inflater = LayoutInflater.from(context);
        glide = activity.getRequestManager();
        imageSize = activity.getResources().getDimensionPixelSize(R.dimen.postprocessing_effect_side_size);

        // The MultiCallback2 serves as the click listener handed to each ready holder on bind.
        itemClickListener = multiCallback;

        listUpdateCallback = new GroupAdapterListUpdateCallback(this);
    }

    @Override
    public String getAdapterName() {
        return TAG;
    }

    @Override
    public boolean isItemSelectable(int position) {
        // Any index inside the current item count is selectable; getItem and onBindViewHolder use
        // this as their bounds check.
        return position >= 0 && position < getItemCount();
    }

    @Nullable
    @Override
    public Object getItem(int position) {
        return isItemSelectable(position) && styles != null
                ? styles.get(position)
                : null;
    }

    @Override
    public int getItemCount() {
        return UtilsCommon.isEmpty(styles) ? 0 : styles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, and the layout id doubles as its value.
        return R.layout.doll_style_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.doll_style_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder itemHolder = (ItemHolder) holder;

        if (!isItemSelectable(position)) {
            return;
        }

        final DollStyleResources item = styles.get(position);
        final ProcessingResultEvent event = item.event;

        // Items without a result yet are not bound; state left from a previous item is cleared.
        if (event == null) {
            itemHolder.itemView.setBackgroundResource(0);
            itemHolder.proBadge.setVisibility(View.GONE);
            itemHolder.countLabel.setVisibility(View.GONE);
            return;
        }

        final Settings.Doll.Style style = item.style;
        final int variantsCount = style.variants.size();
        // Example: a style with 4 variants shows "+3" when selected. With one variant, remaining
        // is 0 and the label stays hidden.
        final int remaining = variantsCount - 1;
        final boolean selected = selectedStyleId == style.id;
        final boolean pro = Utils.isFreeVersion(context) && style.isPro();
        itemHolder.proBadge.setVisibility(pro ? View.VISIBLE : View.GONE);
        // The background is reset to 0 for unselected items because reused holders may still carry
        // the selected drawable.
        itemHolder.itemView.setBackgroundResource(selected ? R.drawable.doll_style_list_item_selected : 0);
        if (selected) {
            // Drawable levels run from 0 to 10000, so 5000 puts the selected background at half
            // its level range.
            itemHolder.itemView.getBackground().setLevel(5000);
        }

        // Unselected icons shrink to about 78% on both axes; selected icons keep full size.
        float scale = selected ? 1f : 0.77777f;
        itemHolder.icon.setScaleX(scale);
        itemHolder.icon.setScaleY(!selected ? 0.77777f : 1f);

        itemHolder.countLabel.setVisibility(!selected || remaining <= 0 ? View.GONE : View.VISIBLE);
        // The text is set only when there are extra variants; the visibility line above already
        // hides the label for unselected items.
        if (remaining > 0) {
            itemHolder.countLabel.setText("+" + remaining);
        }

        // The event's signature is part of Glide's cache key, so a new render with the same
        // preview uri is not served from the old cached image. DATA caches the source bytes, and a
        // failed load shows no_photo_themed.
        com.norvenia.stickers.utils.GlideUtils.createBitmapRequest(glide, event.previewUri)
                .format(UtilsCommon.getDecodeFormat(context))
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .transform(new CircleTransform())
                .override(imageSize)
                .signature(new ObjectKey(event.signature))
                .error(R.drawable.no_photo_themed)
                .addListener(GlideUtils.ScaleTypeRequestListener.DEFAULT)
                .into(itemHolder.icon);

        // Set on each bind of a ready item; cleared in onViewRecycled and in recycle.
        itemHolder.itemClickListener = itemClickListener;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        ItemHolder itemHolder = (ItemHolder) holder;

        // Cancels any pending load into the icon so a late result cannot land in a holder reused
        // for another item.
        glide.clear(itemHolder.icon);
        itemHolder.itemClickListener = null;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
        public final ImageView icon;
        public final TextView countLabel;
        public final View proBadge;
        public OnItemClickListener itemClickListener;

        public ItemHolder(View v) {
            super(v);
            icon = (ImageView) v.findViewById(android.R.id.icon1);
            countLabel = (TextView) v.findViewById(android.R.id.text2);
            proBadge = v.findViewById(R.id.doll_pro);

            v.setOnClickListener(this);
        }

        @Override
        public void recycle() {
            itemClickListener = null;
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(this, v);
            }
        }
    }

    /**
     * Compares two snapshots of the list together with each one's selected style id. A change of
     * selection alone therefore marks the previously and newly selected rows as changed.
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
        public int getOldListSize() {
            return oldList == null ? 0 : oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList == null ? 0 : newList.size();
        }

        /**
         * Rows are the same style when their style ids match; a null entry on either side never
         * matches.
         */
        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            DollStyleResources oldItem = oldList.get(oldItemPosition);
            if (oldItem == null) {
                return false;
            }

            DollStyleResources newItem = newList.get(newItemPosition);
            if (newItem == null) {
                return false;
            }

            return UtilsCommon.isEqual(oldItem.style.id, newItem.style.id);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            DollStyleResources oldItem = oldList.get(oldItemPosition);
            DollStyleResources newItem = newList.get(newItemPosition);

            boolean oldIsSelected = oldItem.style.id == oldSelectedId;
            boolean newIsSelected = newItem.style.id == newSelectedId;

            // Contents match only when the row's selected state is unchanged and the events are
            // equal. Example: selection moving from style 3 to style 7 with the same events marks
            // those two rows changed and leaves the others alone.
            return oldIsSelected == newIsSelected && UtilsCommon.isEqual(oldItem.event, newItem.event);
        }
    }
}
