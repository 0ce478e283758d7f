/*
 * Shows a horizontal list of font samples, the text "Abc" in each font of an ordered resource
 * array, and reports the picked font id. FontListAdapter holds all of the state: the ids, the
 * selected position and the click listener, so the picker's setter stores the listener on the
 * adapter. A click moves the selection, redraws only the previous and clicked items, notifies the
 * listener and sends a "click_text_font" analytics event carrying the font id.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.stickers.R;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.AssetTypefaceManager;
import com.norvenia.stickers.utils.IStickerAnalyticsTracker;
import com.norvenia.stickers.utils.UtilsCommon;

public class ListFontPicker extends FrameLayout {
    public final FontListAdapter fontAdapter;
    public ListFontPicker(Context context, String fontId) {
        super(context);

        View.inflate(getContext(), R.layout.stckr_font_picker, this);

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        RecyclerView fontList = findViewById(android.R.id.list);
        fontList.setLayoutManager(layoutManager);
        fontList.setItemAnimator(new DefaultItemAnimator());
        fontAdapter = new FontListAdapter(getContext(), fontId);
        fontList.setAdapter(fontAdapter);
        // Starts at the item the adapter constructor selected, which is 0 when the given id is not
        // in the array.
        fontList.scrollToPosition(fontAdapter.selectedIndex);
    }

    public static class FontListAdapter extends RecyclerView.Adapter<FontListAdapter.ViewHolder> {
        public final Context context;
        public final LayoutInflater inflater;
        public final String[] fontIds;
        public final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UtilsCommon.shouldIgnoreClick(v))
                    return;

                if (FontListAdapter.this == null)
                    return;

                // Kept before the loop so the old selected item can be redrawn without its frame.
                int prevSelectedIndex = selectedIndex;
                // Position stored in the tag by onBindViewHolder.
                int clickedIndex = (int) v.getTag();

                String clickedFontId = fontIds[clickedIndex];
                // No break, so when an id appears more than once the last matching index is
                // selected.
                for (int i = 0; i < fontIds.length; ++i) {
                    String element = fontIds[i];
                    if (TextUtils.equals(element, clickedFontId)) {
                        selectedIndex = i;
                    }
                }

                // Only the two affected items are rebound, not the whole list.
                notifyItemChanged(prevSelectedIndex);
                notifyItemChanged(clickedIndex);
                if (fontListener != null) fontListener.onFontChanged(clickedFontId);

                //send analytics event
                final Context context = v.getContext();
                // Sent after the listener call, with the clicked id under "id".
                final IStickerAnalyticsTracker tracker = AnalyticsHelper.getTracker(context);
                final EventParams.Builder builder = EventParams.newBuilder();
                builder.putString("id", clickedFontId);
                tracker.trackEvent(context, "click_text_font", builder.build());
            }
        };
        public OnFontChangedListener fontListener;
        public int selectedIndex;

        public FontListAdapter(Context context, String fontId) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            fontIds = context.getResources().getStringArray(R.array.stckr_ordered_font_ids);

            // The last index whose id equals fontId wins; with no match selectedIndex keeps its
            // default 0.
            for (int i = 0; i < fontIds.length; ++i) {
                String id = fontIds[i];
                if (TextUtils.equals(id, fontId)) {
                    selectedIndex = i;
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String fontId = fontIds[position];
            // Each bind fetches the typeface by id, then TextStyle.adoptFontToPreview adjusts the
            // label for that font.
            Typeface typeface = AssetTypefaceManager.getTypeface(context, fontId);

            TextView icon = holder.label;
            icon.setTypeface(typeface);
            TextStyle.adoptFontToPreview(icon, fontId);
            icon.setText("Abc");

            holder.itemView.setTag(position);
            // Holders are reused, so unselected items must be set back to transparent explicitly.
            icon.setBackgroundResource(position != selectedIndex ? android.R.color.transparent :
                    R.drawable.stckr_edit_panel_bg_grid_item_selected);
            holder.itemView.setOnClickListener(clickListener);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as item ids.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return ViewHolder.layoutId;
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);

            // Undoes the background, tag and click listener set while binding.
            holder.label.setBackground(null);
            holder.itemView.setTag(null);
            holder.recycle();
        }

        @Override
        public int getItemCount() {
            return fontIds.length;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView {
            public final TextView label;
            public static final int layoutId = R.layout.stckr_popup_font_list_item;

            public ViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                super(inflater.inflate(layoutId, viewGroup, false));

                label = itemView.findViewById(android.R.id.text1);
            }

            @Override
            public void recycle() {
                itemView.setOnClickListener(null);
            }
        }
    }

    public interface OnFontChangedListener {
        void onFontChanged(String fontId);
    }

    public void setOnFontChangeListener(OnFontChangedListener listener) {
        // Stored on the adapter because its click handler is the one that calls it.
        fontAdapter.fontListener = listener;
    }
}
