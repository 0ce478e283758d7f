/*
 * Shows neuro portrait effect templates as recycler items. It reuses the postprocessing effect
 * group's binding and adds a pro badge to each item. Each bind sets the badge from the
 * free-version check and the template's pro flag. Recycling hides the badge again and drops the
 * long-click listener, so a reused holder starts blank.
 */
package com.norvenia.photolab.adapters.groups;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.informe.barbify.R;
import com.norvenia.photolab.utils.Utils;
import com.norvenia.photolab.utils.lifecycle.ActivityOrFragment;
import com.norvenia.stickers.utils.UtilsCommon;

import java.util.Set;

public class NeuroPortraitEffectGroup extends PostprocessingEffectGroup {
    public static final String TAG = UtilsCommon.makeLogTag("NeuroPortraitEffectGroup");

    @Override
    public final String getAdapterName() {
        return TAG;
    }

    @Override
    public final int getItemViewType(int position) {
        return R.layout.neuro_portrait_effect_item;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent);
    }

    @Override
    public final void onBindViewHolder(ItemHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The badge shows only when both checks hold; a pro template in the paid version gets
        // GONE.
        boolean showBadge = Utils.isFreeVersion(context) && holder.template.isPro;
        holder.neuroProBadge.setVisibility(showBadge ? View.VISIBLE : View.GONE);
    }

    @Override
    public final ItemHolder createItemHolder(ViewGroup parent) {
        return new ItemHolder(inflater, R.layout.neuro_portrait_effect_item, parent);
    }

    @Override
    public final void onViewRecycled(ItemHolder holder) {
        super.onViewRecycled(holder);
        // Resetting here keeps a badge from an earlier pro template off the next item bound to
        // this holder.
        holder.neuroProBadge.setVisibility(View.GONE);
        holder.longClickListener = null;
    }

    public NeuroPortraitEffectGroup(ActivityOrFragment activity, Set<String> multiTemplateIds, OnItemLongClickListener longClickListener) {
        super(activity, multiTemplateIds, longClickListener);
    }

    /**
     * Passes null for the activity, the ids and the listener, so an instance made this way has
     * none of them.
     */
    protected NeuroPortraitEffectGroup() {
        super(null, null, null);
    }
}
