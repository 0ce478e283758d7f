/*
 * Shows a horizontal list of 41 text style previews, the styles with ids 1 through 41 from
 * TextStyle, and reports the picked style. The picker builds the style array and the shared
 * itemClickListener, while StyleListAdapter only renders them and holds the selected position. A
 * click bounds-checks the tagged position, makes the style the default through
 * TextStyle.setDefaultTextStyle, rebinds the list, notifies the listener and sends a
 * "click_text_style" analytics event.
 */
package com.norvenia.stickers.controls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvenia.analytics.vmanalytics.EventParams;
import com.norvenia.stickers.R;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.models.TextStyle;
import com.norvenia.stickers.utils.AnalyticsHelper;
import com.norvenia.stickers.utils.IStickerAnalyticsTracker;
import com.norvenia.stickers.utils.UtilsCommon;
import com.norvenia.stickers.view.TextStylePreView;

public class ListTextStylePicker extends FrameLayout {
    public final TextStyle[] styles;
    public final StyleListAdapter adapter;
    public OnStyleChangedListener styleListener;
    public final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (UtilsCommon.shouldIgnoreClick(v) || ListTextStylePicker.this.adapter == null)
                return;

            // The tag is the position set in onBindViewHolder; selectedStyleId stays -1 only until
            // the style is looked up.
            int selectedIndex = (int) v.getTag(),
                    selectedStyleId = -1;
            // Out-of-range positions return before any selection change, listener call or event.
            if (selectedIndex < 0 || styles.length <= selectedIndex)
                return;
            TextStyle selectedStyle = styles[selectedIndex];
            selectedStyleId = TextStyle.getId(selectedStyle);
            TextStyle.setDefaultTextStyle(selectedStyleId);

            adapter.selectedIndex = selectedIndex;
            // Every item is rebound so the old frame disappears and the new one appears.
            adapter.notifyDataSetChanged();
            if (styleListener != null) styleListener.onStyleChanged(selectedStyle);

            //send analytics event
            final Context context = v.getContext();
            final IStickerAnalyticsTracker tracker = AnalyticsHelper.getTracker(context);
            final EventParams.Builder builder = EventParams.newBuilder();
            // The value sent is getId plus one; a style whose getId returns 4 is logged as 5.
            builder.putInt(selectedStyleId + 1, "id");
            tracker.trackEvent(context, "click_text_style", builder.build());
        }
    };

    public ListTextStylePicker(Context context, TextStyle textStyle) {
        super(context);

        // Reuses the font picker layout, which supplies the RecyclerView with id
        // android.R.id.list.
        View.inflate(getContext(), R.layout.stckr_font_picker, this);

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        RecyclerView fontList = (RecyclerView) findViewById(android.R.id.list);
        fontList.setLayoutManager(layoutManager);
        fontList.setItemAnimator(new DefaultItemAnimator());
        // Index i holds the style with id i + 1, so position 0 is id 1 and position 40 is id 41.
        styles = new TextStyle[41];
        for (int i = 0; i < styles.length; ++i) {
            styles[i] = TextStyle.getTextStyleById(i + 1);
        }
        int selectedIndex = 0;
        // The first style equal to the given one is selected; with no match the selection stays at
        // position 0.
        for (int i = 0; i < styles.length; ++i) {
            if (styles[i].equals(textStyle)) {
                selectedIndex = i;
                break;
            }
        }
        adapter = new StyleListAdapter(getContext(), styles, selectedIndex, itemClickListener);
        fontList.setAdapter(adapter);
        fontList.scrollToPosition(selectedIndex);
    }

    public static class StyleListAdapter extends RecyclerView.Adapter<StyleListAdapter.ViewHolder> {
        public final TextStyle[] styles;
        public final LayoutInflater inflater;
        public final View.OnClickListener clickListener;
        public int selectedIndex;

        public StyleListAdapter(Context context, TextStyle[] styles, int selectedIndex,
                                View.OnClickListener clickListener) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The array is shared with the picker, not copied, so both index the same styles.
            this.styles = styles;
            this.selectedIndex = selectedIndex;
            this.clickListener = clickListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(inflater, parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            TextStyle style = styles[position];

            TextStylePreView icon = holder.preview;
            icon.setTextStyle(style);
            icon.setText("Abc");

            holder.itemView.setTag(position);
            // Holders are reused, so unselected items must be set back to transparent explicitly.
            icon.setBackgroundResource(position != selectedIndex ? android.R.color.transparent :
                    R.drawable.stckr_edit_panel_bg_grid_item_selected);
            // Called after the style and text are applied, and takes the style itself rather than
            // a font id.
            TextStyle.adoptFontToPreview(icon, style);
            holder.itemView.setOnClickListener(clickListener);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return ViewHolder.layoutId;
        }

        @Override
        public void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);

            // Clears the background, tag and click listener set while binding.
            holder.preview.setBackground(null);
            holder.itemView.setTag(null);
            holder.recycle();
        }

        @Override
        public int getItemCount() {
            return styles.length;
        }

        public static class ViewHolder extends RecyclerView.ViewHolder implements RecycledView {
            public final TextStylePreView preview;
            public static final int layoutId = R.layout.stckr_popup_text_style_list_item;

            public ViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
                super(inflater.inflate(layoutId, viewGroup, false));

                preview = itemView.findViewById(android.R.id.text1);
            }

            @Override
            public void recycle() {
                itemView.setOnClickListener(null);
            }
        }
    }

    public interface OnStyleChangedListener {
        void onStyleChanged(TextStyle style);
    }

    public void setOnStyleChangedListener(OnStyleChangedListener listener) {
        // One listener only; a new one replaces the old, and null stops notifications.
        styleListener = listener;
    }
}
