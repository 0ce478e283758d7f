/*
 * Single header row naming the original author of a repost. The row exists only while user is set
 * and reports itself valid; the text is a localized HTML string filled with the user's short name.
 * Clicks on the text go to the item click listener, which is attached on bind and cleared when the
 * row is recycled.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.informe.barbify.R;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

public class RepostHeaderAdapter extends SingleGroupAdapter {
    public static final String TAG = UtilsCommon.getTag("RepostHeaderAdapter");

    @NonNull
    public final Context context;

    @NonNull
    public final LayoutInflater inflater;

    @Nullable
    public final OnItemClickListener itemClickListener;

    /**
     * Mutable; the row count follows it, so the list must be refreshed after it changes.
     */
    @Nullable
    public CompositionAPI.User user;

    public RepostHeaderAdapter(@NonNull final ActivityOrFragment f,
                               @NonNull final OnItemClickListener itemClickListener) {
        this.context = f.requireContext();
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final int getItemCount() {
        // Zero rows when there is no user or the user is invalid, which hides the header entirely.
        return user != null && user.isValid() ? 1 : 0;
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.repost_header;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.repost_header, parent, false);
        return new ItemHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder0, int position) {
        ItemHolder holder = (ItemHolder) holder0;

        // In a staggered grid the header spans all columns; other layout managers keep their own
        // params.
        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            lp.setFullSpan(true); // full span
        }

        Spanned spannedText = CompatibilityHelper.fromHtml(
                context.getString(
                        R.string.mixes_reposts_orig_auhtor,
                        user != null ? user.getShortPrintName() : null));

        holder.text.setText(spannedText);

        holder.itemClickListener = itemClickListener;
    }

    @Override
    public final void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        ItemHolder itemHolder = (ItemHolder) holder;
        super.onViewRecycled(itemHolder);

        itemHolder.itemClickListener = null;
    }

    public static class ItemHolder extends RecyclerView.ViewHolder implements RecycledView, View.OnClickListener {
        public final TextView text;

        @Nullable
        public OnItemClickListener itemClickListener;

        public ItemHolder(final View itemView) {
            super(itemView);

            text = (TextView) itemView.findViewById(android.R.id.text1);

            // Only the text view takes clicks, not the whole row.
            text.setOnClickListener(this);
        }

        @Override
        public final void recycle() {
            itemClickListener = null;
        }

        @Override
        public void onClick(final View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(this, view);
            }
        }
    }

}
