/*
 * Common base for horizontal share lists: inflates one share_item layout per row and gives every
 * row the same width, computed once from the screen width. Subclasses supply the items and bind
 * their contents, calling bindItemWidth to apply the width and click listener; onViewRecycled
 * undoes both. Clicks on any row are debounced through one static timestamp.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.exceptions.NullContextException;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;

public abstract class ShareBaseAdapter extends GroupAdapter {

    @NonNull
    public final Context context;
    @NonNull
    public final LayoutInflater inflater;
    public final OnItemClickListener itemClickListener;

    public int itemWidth;

    public ShareBaseAdapter(final ActivityOrFragment context, final OnItemClickListener itemClickListener) {
        Context ctx = context.getContext();
        if(ctx == null) {
            // Fails at construction when the activity or fragment has no context, instead of later
            // at inflate time.
            throw new NullContextException();
        }
        this.context = ctx;
        this.inflater = LayoutInflater.from(this.context);
        this.itemClickListener = itemClickListener;

        // Computed once, so a later change in screen width is not reflected until a new adapter is
        // built.
        itemWidth = computeItemWidth(this.context);
    }

    // Item width chosen so that a part of the next item stays visible as a scroll hint
    public static int computeItemWidth(final Context context) {
        Resources res = context.getResources();

        int columns;

        int listWidth = res.getDisplayMetrics().widthPixels -
                        res.getDimensionPixelOffset(R.dimen.share_list_padding_horizontal);
        int minItemWidth = res.getDimensionPixelOffset(R.dimen.share_list_min_width);
        // With a list width of 1000 and a minimum width of 300 the ratio is 3.33; the 0.33
        // remainder exceeds 0.3, so 3 columns give 1000 / 3.6 = 277 px. At a ratio of 3.2 only 2
        // columns are used, giving 1000 / 2.6 = 384 px.
        float itemsRatio = (float) listWidth / minItemWidth;
        int fullColumns = (int) Math.floor(itemsRatio);
        if (itemsRatio - fullColumns > 0.3) {
            columns = fullColumns;
        } else {
            columns = fullColumns - 1;
        }

        // The extra 0.6 of a column is the part of the next item left showing at the edge.
        return (int) ((float) listWidth / (columns + 0.6f));
    }

    @Nullable
    @Override
    public Object getItem(final int position) {
        // Returns null unless a subclass overrides it.
        return null;
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.share_item;
    }

    @Override
    public final boolean isItemSelectable(int position) {
        return true;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShareItemViewHolder(inflater.inflate(R.layout.share_item, parent, false));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        onViewRecycled((ShareItemViewHolder) holder);
    }

    /**
     * Also attaches the click listener, so subclasses must call it on each bind for rows to
     * respond to clicks.
     */
    public void bindItemWidth(@NonNull final ShareItemViewHolder holder) {
        final ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null) {
            lp.width = itemWidth;
            holder.itemView.setLayoutParams(lp);
        }
        holder.itemClickListener = itemClickListener;
    }

    public void onViewRecycled(@NonNull final ShareItemViewHolder holder) {
        super.onViewRecycled(holder);

        final ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if (lp != null) {
            // Restores the default width so the view does not carry this adapter's width into
            // another use.
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(lp);
        }
        holder.itemClickListener = null;
    }

    public static class ShareItemViewHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
        public final ImageView icon;
        public final TextView label;

        public OnItemClickListener itemClickListener;

        public ShareItemViewHolder(View view) {
            super(view);

            icon = (ImageView) view.findViewById(android.R.id.icon);
            label = (TextView) view.findViewById(android.R.id.text1);

            view.setOnClickListener(this);
        }

        @Override
        public final void recycle() {
            itemClickListener = null;
        }

        /**
         * Static, so the one-second window is shared by every share row, not kept per holder.
         */
        public static volatile long lastClickTime;

        @Override
        public void onClick(View v) {
            // Ignore clicks that come within a second of the previous one
            long currentTime = System.currentTimeMillis();
            if(currentTime - lastClickTime < 1000) {
                return;
            }
            lastClickTime = currentTime;

            if (itemClickListener != null) {
                itemClickListener.onItemClick(this, v);
            }
        }
    }

}
