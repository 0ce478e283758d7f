/*
 * Shows tags as chips prefixed with "#", plus an icon-only chip for the shared moreTag marker. The
 * tags list and tagColor are public fields read on every bind. When tagColor is set, each holder
 * builds a tinted chip background and reuses it until the color changes. When tagColor is null,
 * the default light background resource is used. Taps on any chip go to the one listener along
 * with the holder and the view.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.adapters.groups.GroupAdapter;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.List;

public class TagChipAdapter extends GroupAdapter {

    public static final String TAG = UtilsCommon.getTag("TagChipAdapter");

    public final LayoutInflater inflater;
    public final OnItemClickListener itemClickListener;
    /**
     * Null counts as empty. Only the moreTag instance itself, placed in this list, binds as the
     * more chip.
     */
    public List<CompositionAPI.Tag> tags;
    /**
     * Null selects the default chip background; otherwise the text and the background are tinted
     * with this color.
     */
    public Integer tagColor;

    public TagChipAdapter(final ActivityOrFragment af, OnItemClickListener listener) {
        super();
        inflater = LayoutInflater.from(af.requireContext());
        itemClickListener = listener;
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {
        return tags == null ? 0 : tags.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when tags are inserted or removed before a row.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.tag_feed_chip_light;
    }

    @NonNull
    @Override
    public String getAdapterName() {
        return TAG;
    }

    @Override
    public boolean isItemSelectable(int position) {
        return true;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        TagHolder h = (TagHolder) holder;
        CompositionAPI.Tag tag = getItem(position);
        if (tag == null) {
            return;
        }

        if (tagColor != null) {
            h.textView.setTextColor(tagColor);
            // Rebuilt only when no drawable is cached or the color differs. For example, binding
            // twice with the same color reuses the first drawable, while switching colors builds a
            // new one.
            if (h.background == null || h.cachedColor == null || h.cachedColor != tagColor.intValue()) {
                h.cachedColor = tagColor;
                Context context = h.itemView.getContext();
                ColorStateList tint = ColorStateList.valueOf(tagColor);
                Drawable drawable = ContextCompat.getDrawable(context, R.drawable.tag_feed_chip_tint);
                DrawableCompat.setTintList(drawable, tint);
                h.background = drawable;
            }
            // Set on every bind because an earlier bind with a null tagColor may have replaced it
            // with the default resource.
            h.textView.setBackground(h.background);
        } else {
            h.textView.setBackgroundResource(R.drawable.tag_feed_chip_light);
        }

        // Identity comparison: only the moreTag instance gets the icon with empty text, not a tag
        // that merely has the same content.
        if (tag == moreTag) {
            h.textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_more_tags, 0, 0, 0);
            h.textView.setText("");
        } else {
            // Clearing the compound drawable removes the icon left by an earlier moreTag bind of
            // this holder.
            h.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            h.textView.setText("#" + tag.term);
        }

        h.clickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return new TagHolder(inflater.inflate(R.layout.tag_feed_chip_light, parent, false));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        TagHolder h = (TagHolder) holder;
        // Removes the more icon so the holder starts clean, while the tinted background and
        // cachedColor are kept for reuse.
        h.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        h.clickListener = null;
    }

    @Nullable
    @Override
    public CompositionAPI.Tag getItem(int position) {
        return Utils.isValidIndex(position, tags) ? tags.get(position) : null;
    }

    public static class TagHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener{

        public final TextView textView;
        public OnItemClickListener clickListener;
        /**
         * Tinted background built for cachedColor; it survives rebinds and recycling.
         */
        public Drawable background;
        public Integer cachedColor;

        public TagHolder(View itemView) {
            super(itemView);
            this.textView = (TextView) itemView;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(this, v);
            }
        }

        @Override
        public void recycle() {
            clickListener = null;
        }
    }

    // marker item shown as the "more tags" chip
    public static final CompositionAPI.Tag moreTag = new CompositionAPI.Tag();

}
