/*
 * Shows an array of PostprocessingTab entries as selectable text tabs and forwards taps to one
 * shared click listener. Each title can carry a green "+N" count of new effects, taken from the
 * tab's EffectListProps for `listMode`, with `textColor` used as bit flags to choose which
 * face-version counts are included. A pro marker shows for pro-only tabs in the free version, and
 * the checked state follows the adapter's selected position.
 */
package com.norvenia.photolab.adapters.groups;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.adapters.GroupRecyclerViewAdapter;
import com.norvenia.photolab.adapters.OnItemClickListener;
import com.norvenia.photolab.adapters.SelectableAdapter;
import com.norvenia.photolab.controls.statedview.StatedTextView;
import com.norvenia.photolab.models.config.EffectListProps;
import com.norvenia.photolab.models.config.PostprocessingTab;
import com.norvenia.photolab.utils.CompatibilityHelper;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.adapters.RecycledView;
import com.norvenia.stickers.utils.UtilsCommon;

public class PostprocessingTabGroup extends GroupAdapter {

    public static final String TAG = UtilsCommon.getTag("PostprocessingTabGroup");

    public final PostprocessingTab[] tabs;
    public final LayoutInflater inflater;
    public final Context context;
    public final OnItemClickListener clickListener;
    /**
     * Chooses which EffectListProps of a tab supply the new-effect counts and the pro-only flag.
     */
    public final int listMode;
    /**
     * Used as a bit mask in binding: bit value 2 adds the v3-face new count and bit value 1 adds
     * the v4-face new count.
     */
    public final int textColor;

    public PostprocessingTabGroup(ActivityOrFragment activity, PostprocessingTab[] tabs, OnItemClickListener clickListener, int listMode, int textColor) {
        this.context = activity.requireContext();
        this.tabs = tabs;
        this.clickListener = clickListener;
        this.inflater = LayoutInflater.from(context);
        this.textColor = textColor;
        this.listMode = listMode;
        setHasStableIds(true);
    }

    @Override
    public final int getItemCount() { return tabs.length; }

    @Override
    public final long getItemId(int position) {
        final PostprocessingTab tab = getItem(position);
        // Ids come from the tab's legacyId hash; a missing or empty legacyId gives NO_ID.
        return tab == null || TextUtils.isEmpty(tab.legacyId) ? RecyclerView.NO_ID : tab.legacyId.hashCode();
    }

    @Override
    public final int getItemViewType(int position) { return R.layout.postprocessing_tab_item; }

    @Override
    public final String getAdapterName() {return TAG;}

    @Nullable
    @Override
    public final PostprocessingTab getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        return isItemSelectable(position) ? tabs[position] : null;
    }

    @Override
    public final boolean isItemSelectable(int position) { return position >= 0 && position < getItemCount(); }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ItemHolder itemHolder = (ItemHolder) holder;
        if (!isItemSelectable(position)) {
            return;
        }

        final PostprocessingTab tab = getItem(position);
        // Props are used below without a null check, so this lookup must return an object for
        // every bound tab.
        final EffectListProps props = PostprocessingTab.getEffectListProps(tab, listMode);

        final String title;
        String titleHtml = null;
        if (tab != null && tab.title != null) {
            title = tab.title.getLocalized(context);
            titleHtml = title;
        } else {
            title = null;
        }
        // Example: with 1 no-face, 2 v3 and 4 v4 new effects, a mask of 3 counts 7, a mask of 2
        // counts 3, and a mask of 0 counts 1.
        int newEffectsCount = props.newNoFacesCount;
        if ((this.textColor & 2) != 0) {
            newEffectsCount += props.newV3FacesCount;
        }
        if ((this.textColor & 1) != 0) {
            newEffectsCount += props.newV4FacesCount;
        }
        if (!TextUtils.isEmpty(titleHtml)
                && newEffectsCount > 0) {
            // The title is parsed as HTML only in this branch. Example: "Hair" with 3 new gives
            // "Hair&nbsp<font color='#71b511'>+3</font>".
            titleHtml += "&nbsp<font color='#71b511'>+" + newEffectsCount + "</font>";
            itemHolder.titleText.setText(CompatibilityHelper.fromHtml(titleHtml));
        } else {
            // With no count, or no title, the text is set as is and may be null.
            itemHolder.titleText.setText(titleHtml);
        }

        final boolean showPro = tab != null && props.proOnly && Utils.isFreeVersion(context);
        // INVISIBLE rather than GONE keeps the tab the same size whether or not the pro marker
        // shows.
        itemHolder.subtitleText.setVisibility(showPro ? View.VISIBLE : View.INVISIBLE);

        if (selectable) {
            // Checked state is applied on bind so a reused holder reflects whether its new
            // position is the selected one.
            SelectableAdapter.setHolderChecked(itemHolder, position == selectedPosition);
        }

        // Cleared in recycle, so only bound holders forward clicks.
        itemHolder.clickListener = clickListener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(inflater.inflate(R.layout.postprocessing_tab_item, parent, false));
    }

    /**
     * Static because it needs nothing from the adapter; the listener comes in through its field.
     */
    public static class ItemHolder extends RecyclerView.ViewHolder implements RecycledView,
            View.OnClickListener, GroupRecyclerViewAdapter.CheckedItemHolder {
        public final StatedTextView titleText;
        public final TextView subtitleText;
        public OnItemClickListener clickListener;

        public ItemHolder(View view) {
            super(view);

            titleText = view.findViewById(android.R.id.text1);
            subtitleText = view.findViewById(android.R.id.text2);

            view.setOnClickListener(this);
        }

        @Override
        public final void setChecked(boolean checked) {
            titleText.setChecked(checked);
        }

        @Override
        public final void recycle() {
            clickListener = null;
        }

        @Override
        public void onClick(View view) {
            // Read once into a local, and nothing happens when no listener is bound.
            final OnItemClickListener listener = clickListener;
            if (listener != null) {
                listener.onItemClick(this, view);
            }
        }
    }

}
