/*
 * Adapter for an optional header row in a tab feed, showing one row only while header options with
 * text are set and none otherwise. Binding makes the row span every column of a staggered grid and
 * fills its text view with the localized header string. headerOptions is a public field, so the
 * count follows whatever value it holds when it is read.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.informe.barbify.R;
import com.norvenia.photolab.models.config.Content;
import com.norvenia.photolab.models.config.LocalizedString;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

public class TabFeedHeaderAdapter extends SingleGroupAdapter {

    public static final String TAG = UtilsCommon.getTag("TabFeedHeaderAdapter");

    public final Context context;
    public final LayoutInflater inflater;
    public Content.Screen.HeaderOptions headerOptions;

    public TabFeedHeaderAdapter(ActivityOrFragment activity) {
        // The context is fetched once and kept for inflation and string lookup.
        this.context = activity.requireContext();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getItemCount() {
        return (headerOptions != null && headerOptions.text != null) ? 1 : 0;
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.tab_feed_header;
    }

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        var vh = (ItemHolder) viewHolder;

        // This only applies under a StaggeredGridLayoutManager; other layout managers keep their
        // params unchanged.
        if (vh.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams layoutParams) {
            layoutParams.setFullSpan(true);
        }

        // The null check covers a bind that arrives after headerOptions was cleared, even though
        // the count is zero in that state.
        var text = headerOptions != null ? headerOptions.text : null;
        var textString = LocalizedString.getLocalized(context, text);
        vh.textView.setText(textString);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.tab_feed_header, parent, false));
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        public final TextView textView;

        public ItemHolder(View view) {
            super(view);
            // The header layout must contain a view with the id android.R.id.text1, which becomes
            // the text target.
            this.textView = view.findViewById(android.R.id.text1);
        }
    }
}
