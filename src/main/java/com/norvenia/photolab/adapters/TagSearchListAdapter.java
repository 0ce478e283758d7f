/*
 * Shows tag search results as rows, each with a hashtag name and a pluralised count of
 * compositions, and forwards row taps to the listener given at construction. The listener is
 * attached to each holder at bind time and detached when the holder is recycled, so a recycled row
 * fires no clicks.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.client.CompositionAPI;
import com.norvenia.photolab.fragments.CallbackDispatcher;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Collections;
import java.util.List;

public class TagSearchListAdapter extends RecyclerView.Adapter<TagSearchListAdapter.ViewHolder> {
    private static final String TAG = UtilsCommon.getTag("TagSearchListAdapter");

    public final LayoutInflater inflater;
    public final Context context;
    public final OnItemClickListener clickListener;

    /**
     * Starts empty, so the list shows nothing until a new list is assigned; the adapter sends no
     * change notice of its own when this field is replaced.
     */
    public List<CompositionAPI.Tag> tags = Collections.emptyList();

    public TagSearchListAdapter(ActivityOrFragment activityOrFragment, OnItemClickListener clickListener) {
        this.context = activityOrFragment.requireContext();
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
    }

    @Override
    public final int getItemCount() {
        return tags.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Only one row type exists, and its layout id doubles as the view type.
        return R.layout.item_search_tag;
    }

    @Override
    public final void onBindViewHolder(ViewHolder holder, int position) {
        CompositionAPI.Tag tag = Utils.isValidIndex(position, tags) ? tags.get(position) : null;
        // The term is shown with a leading '#', e.g. the term cats shows as #cats.
        holder.tagNameView.setText("#" + tag.term);
        // amountResults is passed twice: once to pick the plural form, and once as the format
        // argument that prints the number.
        String compositions = context.getResources().getQuantityString(R.plurals.mixes_composition, tag.amountResults, tag.amountResults);
        holder.compositionsCountView.setText(compositions);
        holder.clickListener = this.clickListener;
    }

    @Override
    public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater, parent);
    }

    @Override
    public final void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.recycle();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, RecycledView {

        public final TextView tagNameView;
        public final TextView compositionsCountView;

        /**
         * Set in onBindViewHolder and nulled in recycle; clicks are ignored while it is null.
         */
        public OnItemClickListener clickListener;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.item_search_tag, parent, false));
            tagNameView = itemView.findViewById(R.id.tag_name);
            compositionsCountView = itemView.findViewById(R.id.compositions_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public final void recycle() {
            clickListener = null;
        }

        @Override
        public void onClick(View v) {
            // Read into a local once, so the null check and the call see the same listener.
            OnItemClickListener clickListener = this.clickListener;
            if (clickListener != null) {
                clickListener.onItemClick(this, itemView);
            }
        }

    }
}
