/*
 * Provides a header for a grouped list, inflated from the pro_composition_header layout; the view
 * type is always that layout id. Binding sets no content and only adjusts layout params, so the
 * header looks the same at any position.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.informe.barbify.R;
import com.norvenia.photolab.adapters.groups.SingleGroupAdapter;
import com.norvenia.stickers.utils.UtilsCommon;

public class ProCompositionHeaderAdapter extends SingleGroupAdapter {

    public final static String TAG = UtilsCommon.getTag("ProCompositionHeaderAdapter");

    public final Context context;
    public final LayoutInflater inflater;

    public ProCompositionHeaderAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.pro_composition_header;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater, parent);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemHolder h = (ItemHolder) holder;
        // In a staggered grid the header is marked full-span so it runs across all columns instead
        // of filling one cell; other layout managers are left as they are.
        if (h.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams)
                    h.itemView.getLayoutParams();
            lp.setFullSpan(true);
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        public ItemHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.pro_composition_header, parent, false));
        }
    }
}
